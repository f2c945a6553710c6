/*
 * Payload of nonce, application id and username carried in login tokens; fields are set only by
 * the constructor.
 */
package com.zenmetor.managed.api.token;

public class LoginToken {

    private String nonce;
    private String applicationId;
    private String username;

    public LoginToken(final String nonce, final String applicationId, final String username) {
        this.nonce = nonce;
        this.applicationId = applicationId;
        this.username = username;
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
}
