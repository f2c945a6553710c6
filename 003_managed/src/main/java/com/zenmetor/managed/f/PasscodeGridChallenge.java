/*
 * Records a passcode grid challenge issued to a user for an application, against a given grid,
 * with its expiry.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import java.time.Instant;

@Entity
public class PasscodeGridChallenge extends ManagedEntity {

    /**
     * How many grid coordinates a challenge asks for; the challenge string's format is set by its
     * producer.
     */
    public static final int COORDINATES_COUNT = 3;

    @ManyToOne
    public User user;

    @ManyToOne
    public Application application;

    @ManyToOne
    public PasscodeGrid passcodeGrid;

    public String challenge;
    public Long tsExpired;

    public PasscodeGridChallenge() {
    }

    public PasscodeGridChallenge(String id, Instant tsCreated) {
        super(id, tsCreated);
    }

}
