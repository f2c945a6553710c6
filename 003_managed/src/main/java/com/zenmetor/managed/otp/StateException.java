/*
 * Checked exception holding only the message given at construction.
 */
package com.zenmetor.managed.otp;

public class StateException extends Exception {
  public StateException(final String message) {
    super(message);
  }
}
