/*
 * Payload of nonce, application id, username and authentication method that
 * AuthenticationTokenCodec writes as JSON; each field is set only by the constructor and read
 * through a getter.
 */
package com.zenmetor.managed.api.token;

public class AuthenticationToken {

    private String nonce;
    private String applicationId;
    private String username;
    private String authenticationMethod;

    public AuthenticationToken(final String nonce, final String applicationId, final String username,
            final String authenticationMethod) {
        this.nonce = nonce;
        this.applicationId = applicationId;
        this.username = username;
        this.authenticationMethod = authenticationMethod;
    }

    public String getNonce() {
        return this.nonce;
    }

    public String getApplicationId() {
        return this.applicationId;
    }

    public String getUsername() {
        return this.username;
    }

    public String getAuthenticationMethod() {
        return this.authenticationMethod;
    }
}
