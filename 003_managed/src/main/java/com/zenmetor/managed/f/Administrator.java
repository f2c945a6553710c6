/*
 * Stores an administrator account's username, last login time, failed login count and optional
 * lock-until timestamp.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;

import java.time.Instant;

@Entity
public class Administrator extends ManagedEntity {

    public String username;

    public long tsLastLogin;

    public int failedLoginAttempts;
    /**
     * Boxed, so null can mean no lock is recorded, as distinct from any timestamp value.
     */
    public Long tsLockedUntil;

    public Administrator() {
    }
    
    public Administrator(String id, Instant tsCreated) {
        super(id, tsCreated);
    }

}
