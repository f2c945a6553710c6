/*
 * Persists a remembered device as a JPA entity, tying one user and one application through
 * one-to-one links to a stored device hash.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.OneToOne;

import java.time.Instant;

@Entity
public class RememberedDeviceSession extends ManagedEntity {

    @OneToOne
    public User user;

    @OneToOne
    public Application application;

    public String deviceHash;

    public RememberedDeviceSession() { }

    public RememberedDeviceSession(String id, Instant now) {
        super(id, now);
    }

}
