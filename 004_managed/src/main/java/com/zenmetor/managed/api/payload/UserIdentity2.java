package com.zenmetor.managed.api.payload;

/**
 * User identification for a {@link AuthenticationRequest2}, the user can be identified by
 * an ID or by a user name.
 */
public class UserIdentity2 {
    
    public String id;
    public String username;
}
