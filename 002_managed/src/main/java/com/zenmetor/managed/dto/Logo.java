/*
 * Carries a logo value as one string field.
 */
package com.zenmetor.managed.dto;

public class Logo implements Form {

  public Logo() {
  }

  public String logo;

}
