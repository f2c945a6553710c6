/*
 * Persists a user's software OTP token: its seed, sync state, last clock drift and last login
 * time. It is linked one-to-one to the user whose softwareToken field is mapped by this user
 * field.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.OneToOne;

import java.time.Instant;

@Entity
public class SoftwareToken extends ManagedEntity {

    public static final int SOFTWARE_TOKEN_DIGIT_COUNT = 6;
    public static final int SOFTWARE_TOKEN_TIME_STEPS = 30;

    public String seed;

    /**
     * Stored by constant name, so renaming a SyncState constant would no longer match existing
     * rows.
     */
    @Enumerated(EnumType.STRING)
    public SyncState syncState;

    public long lastClockDriftInSeconds;
    public long lastLoginTimeInSeconds;

    @OneToOne
    public User user;

    public SoftwareToken() { }

    public SoftwareToken(String id, Instant now) {
        super(id, now);
    }

    public enum SyncState {
        NEVER_USED,
        IN_SYNC,
        OUT_OF_SYNC
    }

}
