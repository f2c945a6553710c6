/*
 * Persists one user's enrollment in progress: an enrollment code with its attempt count, a seed,
 * flags for each completed method, and the pending passcode grid and authentication client
 * details.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.OneToOne;

import java.time.Instant;

@Entity
public class UserEnrollment extends ManagedEntity {

    public static final int OTP_SEED_SIZE = 20;
    public static final int ENROLLMENT_CODE_SIZE = 9;

    public String code;
    public String seed;
    public int numAttempts;
    @OneToOne
    public User user;

    public boolean hasEnrolledSoftwareToken;
    public boolean hasEnrolledPasscodeGrid;
    public boolean hasEnrolledU2FToken;
    public boolean hasEnrolledAuthenticationClient;
    public String passcodeGridSerialNumber;
    public String passcodeGridGrid;
    /**
     * Boxed Long, so unlike the int and boolean fields it can hold null.
     */
    public Long passcodeGridTsExpiration;
    public String passcodeGridChallenge;
    public String authenticationClientActivationCode;

    public UserEnrollment() { }

    public UserEnrollment(String id, Instant now) {
        super(id, now);
    }

}
