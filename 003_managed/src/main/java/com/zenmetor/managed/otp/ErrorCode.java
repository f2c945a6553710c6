/*
 * Each constant carries a fixed English message, set once by the constructor and returned
 * unchanged by getMessage.
 */
package com.zenmetor.managed.otp;

/**
 * Why a hardware token could not be synchronized
 */
public enum ErrorCode {
  DRIFT_TOO_LARGE("The token's clock drift is too large."),
  INVALID_CODES("The codes are invalid."),
  NOT_CONSECUTIVE("The codes are not consecutive.");

  private final String message;

  ErrorCode(String message) {
    this.message = message;
  }

  /**
   * @return A message describing the error
   */
  public String getMessage() {
    return message;
  }
}
