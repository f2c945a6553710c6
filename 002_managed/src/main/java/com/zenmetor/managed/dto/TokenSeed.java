/*
 * Carries a token seed as a single string field.
 */
package com.zenmetor.managed.dto;

public class TokenSeed implements Form {

  public TokenSeed() {
  }

  public String seed;

}
