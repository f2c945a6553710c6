/*
 * Checked exception carrying just the message passed to its constructor.
 */
package com.zenmetor.managed.otp;

public class OperationException extends Exception {

  public OperationException(final String message) {
    super(message);
  }
}
