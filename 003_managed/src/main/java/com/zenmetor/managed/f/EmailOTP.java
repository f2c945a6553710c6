/*
 * Records a one-time code emailed to a user for an application, with its expiry timestamp.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import java.time.Instant;

@Entity
public class EmailOTP extends ManagedEntity {

    /**
     * A cap on how many valid codes may exist; it is not enforced in this class.
     */
    public static final int MAX_VALID_OTP_COUNT = 5;

    @ManyToOne
    public User user;

    @ManyToOne
    public Application application;

    public String otp;

    /**
     * A primitive long, so an unset expiry reads as 0.
     */
    public long tsExpired;

    public EmailOTP() {
    }

    public EmailOTP(String id, Instant tsCreated) {
        super(id, tsCreated);
    }

}
