package com.zenmetor.managed.otp;

/**
 * Time values passed in when starting verifications.
 */
public class ClockWindow {

  // Login time, in time steps.
  public long loginTimeSteps;

  // The current time in seconds.
  public long currentTimeInSeconds;
}
