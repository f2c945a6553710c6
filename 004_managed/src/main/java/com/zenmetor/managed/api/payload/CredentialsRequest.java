/*
 * Request payload pairing a username with an API key for authentication.
 */
package com.zenmetor.managed.api.payload;

public class CredentialsRequest implements AuthenticationPayload {
    
    public String username;
    public String apiKey;
    
}
