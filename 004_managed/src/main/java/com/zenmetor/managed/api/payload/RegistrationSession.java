/*
 * Pairs a session token with a JSON-encoded registration response string.
 */
package com.zenmetor.managed.api.payload;

public class RegistrationSession implements AuthenticationPayload {
    
    public String sessionToken;
    public String registrationResponseJSON;
    
}
