/*
 * Persists one SMS one-time code, linked many-to-one to a user, an application and a phone, with
 * an expiry timestamp.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import java.time.Instant;

@Entity
public class SmsOTP extends ManagedEntity {

    public static final int MAX_VALID_OTP_COUNT = 5;

    /**
     * ManyToOne lets several codes exist at once for the same user, application or phone.
     */
    @ManyToOne
    public User user;

    @ManyToOne
    public Application application;

    @ManyToOne
    public Phone phone;

    public String otp;

    public long tsExpired;

    public SmsOTP() { }

    public SmsOTP(String id, Instant now) {
        super(id, now);
    }

}
