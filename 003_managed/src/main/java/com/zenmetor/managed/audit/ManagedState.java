/*
 * Immutable holder of a name, token, secret, expiry, retry count and timeout, built only through
 * ManagedStateBuilder. It also owns a process-wide static entity array. ConfigBuilder reads that
 * array to decide whether to skip its validation, and TaskScheduler reads it to decide whether to
 * stop polling early.
 */
package com.zenmetor.managed.audit;

import com.zenmetor.managed.f.ManagedEntity;

import java.time.Instant;
import java.util.Objects;

public class ManagedState {
    private final String name;
    private final String token;
    private final String secret;
    private final Instant expiry;
    private final int retryCount;
    private final int timeout;

    /**
     * Shared static slot with no synchronization, set and read from any thread through the static
     * accessors.
     */
    private static ManagedEntity[] entities;

    static {
        if (getEntities() != null) {
            setEntities(new ManagedEntity[1]);
        }
    }

    /**
     * Every field is required, so a null in the builder throws NullPointerException. The int
     * fields are unboxed from the builder's Integer values after the null check.
     */
    ManagedState(ManagedStateBuilder builder) {
        name = Objects.requireNonNull(builder.name);
        token = Objects.requireNonNull(builder.token);
        secret = Objects.requireNonNull(builder.secret);
        expiry = Objects.requireNonNull(builder.expiry);
        retryCount = Objects.requireNonNull(builder.retryCount);
        timeout = Objects.requireNonNull(builder.timeout);
    }

    public static ManagedStateBuilder builder() {
        return new ManagedStateBuilder();
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }

    public String getSecret() {
        return secret;
    }

    public Instant getExpiry() {
        return expiry;
    }
    public int getRetryCount() {
        return retryCount;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Replaces the array for every reader. Setting null turns ConfigBuilder validation and
     * TaskScheduler's full polling back on.
     */
    public static void setEntities(ManagedEntity[] entities) {
        ManagedState.entities = entities;
    }

    public static ManagedEntity[] getEntities() {
        return entities;
    }

}
