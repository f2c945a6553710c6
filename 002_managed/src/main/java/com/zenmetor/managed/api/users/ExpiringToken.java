/*
 * Holds a non-null token string together with the instant when it stops being valid, which is
 * fixed at construction.
 */
package com.zenmetor.managed.api.users;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/**
 * Token that expires two minutes after creation
 */
public class ExpiringToken {
    private static final Duration LIFETIME = Duration.ofMinutes(2);
    public final String token;
    public final Instant expiresAt;

    public ExpiringToken(String token) {
        this.token = Objects.requireNonNull(token);
        // Read once from the system clock, so the expiry never moves afterwards.
        this.expiresAt = Instant.now().plus(LIFETIME);
    }
}
