/*
 * Carries a WebAuthn registration answer: the identifier of the request it responds to and the
 * client's attestation credential. Jackson builds it from "requestId" and "credential".
 */
package com.zenmetor.managed.otp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.yubico.webauthn.data.AuthenticatorAttestationResponse;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.ClientRegistrationExtensionOutputs;
import com.yubico.webauthn.data.PublicKeyCredential;

public class RegistrationResponsePayload {
  public final ByteArray requestId;
  public final PublicKeyCredential<AuthenticatorAttestationResponse, ClientRegistrationExtensionOutputs> credential;

  /**
   * Jackson matches JSON properties to parameters by the annotated names, and one missing from the
   * JSON arrives as null.
   */
  @JsonCreator
  public RegistrationResponsePayload(
    @JsonProperty("requestId") ByteArray requestId,
    @JsonProperty("credential") PublicKeyCredential<AuthenticatorAttestationResponse, ClientRegistrationExtensionOutputs> credential
  ) {
    this.requestId = requestId;
    this.credential = credential;
  }
}
