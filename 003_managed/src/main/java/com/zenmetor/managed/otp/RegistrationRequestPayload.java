/*
 * Carries the start of a WebAuthn registration: the username, the request identifier and the
 * credential creation options. Jackson builds it from the JSON properties of the same names.
 */
package com.zenmetor.managed.otp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.PublicKeyCredentialCreationOptions;

public class RegistrationRequestPayload {
  public final String username;
  public final ByteArray requestId;
  public final PublicKeyCredentialCreationOptions publicKeyCredentialCreationOptions;

  /**
   * Jackson calls this constructor, and any property missing from the JSON arrives as null.
   */
  @JsonCreator
  public RegistrationRequestPayload(
    @JsonProperty("username") String username,
    @JsonProperty("requestId") ByteArray requestId,
    @JsonProperty("publicKeyCredentialCreationOptions") PublicKeyCredentialCreationOptions publicKeyCredentialCreationOptions
  ) {
    this.username = username;
    this.requestId = requestId;
    this.publicKeyCredentialCreationOptions = publicKeyCredentialCreationOptions;
  }
}
