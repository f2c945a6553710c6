/*
 * Payload pairing an authentication token with a response token.
 */
package com.zenmetor.managed.api.payload;

public class TokenPair implements AuthenticationPayload {
    public String authenticationToken;
    public String responseToken;
}
