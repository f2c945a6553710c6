/*
 * Payload carrying only a session token.
 */
package com.zenmetor.managed.api.payload;

public class SessionTokenRequest implements AuthenticationPayload {
    public String sessionToken;
}
