/*
 * Records a token identifier (jti) seen for an application, with its expiry. A table constraint
 * lets each application hold a given jti only once.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.Instant;

/**
 * Inserting a second row with the same application and jti violates the unique constraint, so the
 * database rejects the insert.
 */
@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = {"application_id", "jti"}))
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
