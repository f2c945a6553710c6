/*
 * Outcome carrying an authentication request as a JSON string; the private constructor leaves the
 * static factory as the only way to create one, and the field is final.
 */
package com.zenmetor.managed.approval;

public class AuthenticationRequestOutcome implements Outcome {

    public final String authenticationRequestJSON;

    private AuthenticationRequestOutcome(String authenticationRequestJSON) {
        this.authenticationRequestJSON = authenticationRequestJSON;
    }

    public static AuthenticationRequestOutcome with(String authenticationRequestJSON) {
        AuthenticationRequestOutcome outcome = new AuthenticationRequestOutcome(authenticationRequestJSON);
        return outcome;
    }

}
