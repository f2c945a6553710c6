package com.zenmetor.managed.otp;

public class UserLimitException extends Exception {
  /**
   * Exception thrown when the user limit is reached.
   * @param message the exception message
   */
  public UserLimitException(final String message) {
    super(message);
  }
}
