/*
 * Carries a registration response as one unparsed JSON text field.
 */
package com.zenmetor.managed.dto;

public class RegistrationResponse implements Form {

  public RegistrationResponse() {
  }

  public String registrationResponseJSON;

}
