package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import java.time.Instant;

@Entity
public class OAuthMFAJTI extends ManagedEntity {

    @ManyToOne
    public Application application;

    public String jti;

    public long tsExpiry;

    public OAuthMFAJTI() {
    }

    public OAuthMFAJTI(String id, Instant tsCreated) {
        super(id, tsCreated);
    }

}
