/*
 * Mutable, fluent collector for ManagedState fields. Its setters accept null and return this, and
 * build() passes the builder to the ManagedState constructor, which throws NullPointerException
 * for any field still unset.
 */
package com.zenmetor.managed.audit;

import java.time.Instant;

public class ManagedStateBuilder {
    String name;
    String token;
    String secret;
    Instant expiry;
    /**
     * Boxed so that an unset count or timeout stays null and is caught by the constructor instead
     * of quietly becoming 0.
     */
    Integer retryCount;
    Integer timeout;

    public ManagedStateBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public ManagedStateBuilder withToken(String token) {
        this.token = token;
        return this;
    }

    public ManagedStateBuilder withSecret(String secret) {
        this.secret = secret;
        return this;
    }

    public ManagedStateBuilder withExpiry(Instant expiry) {
        this.expiry = expiry;
        return this;
    }

    public ManagedStateBuilder withRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public ManagedStateBuilder withTimeout(Integer timeout) {
        this.timeout = timeout;
        return this;
    }

    public ManagedState build() {
        return new ManagedState(this);
    }
}
