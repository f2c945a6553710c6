package com.zenmetor.managed.otp;

/**
 * Marker type that lets registration return either a success or a failure.
 */
public interface RegistrationOutcome {
}
