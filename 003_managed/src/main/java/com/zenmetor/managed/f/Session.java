/*
 * Persists a login session for a username with its last-activity timestamp, alongside static
 * durations of one hour of inactivity and eight hours of lifespan.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;

import java.time.Duration;
import java.time.Instant;

@Entity
public class Session extends ManagedEntity {

    /**
     * Static but not final, so any code can reassign these durations for every session at once.
     */
    public static Duration INACTIVITY_DURATION = Duration.ofHours(1);
    public static Duration LIFESPAN_DURATION = Duration.ofHours(8);

    public String username;
    public long tsLastActive;

    public Session() { }

    public Session(String id, Instant now) {
        super(id, now);
    }

}
