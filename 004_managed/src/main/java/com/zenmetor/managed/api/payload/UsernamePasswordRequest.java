/*
 * Payload carrying a username and a password.
 */
package com.zenmetor.managed.api.payload;

public class UsernamePasswordRequest implements AuthenticationPayload {
    public String username;
    public String password;
}
