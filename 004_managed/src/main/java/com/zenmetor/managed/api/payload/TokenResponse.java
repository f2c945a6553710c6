/*
 * Payload carrying one response token, with a factory that sets it in one call.
 */
package com.zenmetor.managed.api.payload;

public class TokenResponse implements AuthenticationPayload {
    public String responseToken;

    /**
     * Stores the argument as given, so a null argument yields a response whose token is null.
     */
    public static TokenResponse from(String responseToken) {
        var response = new TokenResponse();
        response.responseToken = responseToken;
        return response;
    }
}
