/*
 * Wraps an authentication request carried as a single JSON-encoded string.
 */
package com.zenmetor.managed.api.payload;

public class AuthenticationRequestJson implements AuthenticationPayload {
    public String authenticationRequestJSON;
}
