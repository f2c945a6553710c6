/*
 * Status query payload that adds a request token and a user ID to the authentication request
 * fields.
 */
package com.zenmetor.managed.api.payload;

public class ApprovalStatusRequest extends AuthenticationRequest2 {
    
    public String requestToken;
    public String authenticationUserId;
    
}
