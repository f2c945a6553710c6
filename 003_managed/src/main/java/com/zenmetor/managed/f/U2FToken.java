/*
 * Persists a user's registered U2F credential as strings (user handle, credential id, COSE public
 * key, attestation object and client data) plus a long signature counter.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.OneToOne;

import java.time.Instant;

@Entity
public class U2FToken extends ManagedEntity {

    @OneToOne
    public User user;

    public String userHandle;
    public String credentialId;
    public String publicKeyCose;
    public String attestationObject;
    public String clientDataJSON;

    public long signatureCount;

    public U2FToken() { }

    public U2FToken(String id, Instant now) {
        super(id, now);
    }
    
}
