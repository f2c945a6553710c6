/*
 * Extends the authentication request with a request token, a user ID and a JSON-encoded
 * authentication response.
 */
package com.zenmetor.managed.api.payload;

public class ApprovalResponseRequest extends AuthenticationRequest2 {
    
    public String requestToken;
    public String authenticationUserId;
    public String authenticationResponseJSON;
    
}
