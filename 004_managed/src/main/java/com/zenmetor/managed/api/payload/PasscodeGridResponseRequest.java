/*
 * Pairs a session token with a response to a passcode grid challenge.
 */
package com.zenmetor.managed.api.payload;

public class PasscodeGridResponseRequest implements AuthenticationPayload {
    public String sessionToken;
    public String passcodeGridChallengeResponse;
}
