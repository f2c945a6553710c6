/*
 * Extends the authentication request with a request token and an authentication user ID.
 */
package com.zenmetor.managed.api.payload;

public class ApprovalPollRequest extends AuthenticationRequest2 {
    
    public String requestToken;
    public String authenticationUserId;
    
}
