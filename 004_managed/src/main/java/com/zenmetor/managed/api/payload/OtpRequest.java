/*
 * Pairs a session token with a one-time password value.
 */
package com.zenmetor.managed.api.payload;

public class OtpRequest implements AuthenticationPayload {
    public String sessionToken;
    public String otp;
}
