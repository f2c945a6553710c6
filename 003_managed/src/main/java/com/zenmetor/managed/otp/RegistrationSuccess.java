/*
 * Result of a successful registration: the newly created token and whether an earlier token for
 * the user was removed. It can only be built through the static factory.
 */
package com.zenmetor.managed.otp;

import com.zenmetor.managed.f.U2FToken;

public class RegistrationSuccess implements RegistrationOutcome {
  public final U2FToken createdU2FToken;
  public final boolean didRemoveOldToken;

  private RegistrationSuccess(U2FToken createdU2FToken, boolean didRemoveOldToken) {
    this.createdU2FToken = createdU2FToken;
    this.didRemoveOldToken = didRemoveOldToken;
  }

  public static RegistrationSuccess with(U2FToken createdU2FToken, boolean didRemoveOldToken) {
    return new RegistrationSuccess(createdU2FToken, didRemoveOldToken);
  }
}
