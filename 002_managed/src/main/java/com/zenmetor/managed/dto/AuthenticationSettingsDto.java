/*
 * Holds an on/off switch for each second-factor method, plus the passcode grid expiration kept as
 * text, and is built by Jackson through the annotated constructor rather than through setters.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AuthenticationSettingsDto implements Form {
  public boolean softwareTokenEnabled;
  public boolean passcodeGridEnabled;
  public String passcodeGridExpiration;
  public boolean u2fTokenEnabled;
  public boolean authenticationClientEnabled;

  /**
   * Jackson binds each argument by the property name given here; under its default settings a
   * missing boolean becomes false and a missing expiration becomes null.
   */
  @JsonCreator
  public AuthenticationSettingsDto(@JsonProperty("softwareTokenEnabled") boolean softwareTokenEnabled,
      @JsonProperty("passcodeGridEnabled") boolean passcodeGridEnabled,
      @JsonProperty("passcodeGridExpiration") String passcodeGridExpiration,
      @JsonProperty("u2fTokenEnabled") boolean u2fTokenEnabled,
      @JsonProperty("authenticationClientEnabled") boolean authenticationClientEnabled) {
    this.softwareTokenEnabled = softwareTokenEnabled;
    this.passcodeGridEnabled = passcodeGridEnabled;
    this.passcodeGridExpiration = passcodeGridExpiration;
    this.u2fTokenEnabled = u2fTokenEnabled;
    this.authenticationClientEnabled = authenticationClientEnabled;
  }

}
