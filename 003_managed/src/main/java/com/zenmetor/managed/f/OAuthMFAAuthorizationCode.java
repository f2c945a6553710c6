/*
 * Stores an OAuth authorization code issued for an application, with the username, redirect URI,
 * nonce, auth method and expiry.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import java.time.Instant;

@Entity
public class OAuthMFAAuthorizationCode extends ManagedEntity {

    @ManyToOne
    public Application application;

    public String code;

    public String username;
    public String redirectUri;
    public String nonce;
    public String authMethod;

    /**
     * Epoch timestamp as a primitive long; 0 when unset.
     */
    public long tsExpiry;

    public OAuthMFAAuthorizationCode() {
    }

    public OAuthMFAAuthorizationCode(String id, Instant tsCreated) {
        super(id, tsCreated);
    }

}
