/*
 * Checked exception carrying the Phone it concerns, read back through getPhone, and no message.
 */
package com.zenmetor.managed.otp;

import com.zenmetor.managed.f.Phone;

public class PhoneException extends Exception {

  private final Phone phone;

  public PhoneException(final Phone phone) {
    this.phone = phone;
  }

  public Phone getPhone() {
    return this.phone;
  }
}
