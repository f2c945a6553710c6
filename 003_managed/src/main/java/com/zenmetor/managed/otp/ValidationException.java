/*
 * Checked exception storing only the message passed to its constructor.
 */
package com.zenmetor.managed.otp;

public class ValidationException extends Exception {
  public ValidationException(final String message) {
    super(message);
  }
}
