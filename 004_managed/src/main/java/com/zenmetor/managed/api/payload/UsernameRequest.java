package com.zenmetor.managed.api.payload;

/**
 * Request payload carrying just a username.
 */
public class UsernameRequest implements AuthenticationPayload {
    
    public String username;
    
}
