/*
 * Carries one user id string that refers to a user.
 */
package com.zenmetor.managed.dto;

public class UserRef implements Form {

  public UserRef() {
  }

  public String userId;

}
