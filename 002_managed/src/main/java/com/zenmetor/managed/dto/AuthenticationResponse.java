/*
 * Carries an authentication response as one unparsed JSON text field.
 */
package com.zenmetor.managed.dto;

public class AuthenticationResponse implements Form {

  public AuthenticationResponse() {}

  public String authenticationResponseJSON;

}
