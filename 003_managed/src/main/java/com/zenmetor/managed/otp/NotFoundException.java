/*
 * Checked exception whose only state is its constructor message string.
 */
package com.zenmetor.managed.otp;

public class NotFoundException extends Exception {
  public NotFoundException(final String message) {
    super(message);
  }
}
