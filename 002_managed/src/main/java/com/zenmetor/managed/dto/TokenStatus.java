/*
 * Pairs an optional hardware token view with a flag for whether users exist.
 */
package com.zenmetor.managed.dto;

public class TokenStatus {

  public TokenStatus() {
  }

  public HardwareTokenDto hardwareToken;
  public boolean usersExist;

}
