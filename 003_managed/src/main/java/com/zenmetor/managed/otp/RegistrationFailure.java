/*
 * Data-free outcome showing that a registration attempt was rejected.
 */
package com.zenmetor.managed.otp;

public class RegistrationFailure implements RegistrationOutcome {
  public RegistrationFailure() {}
}
