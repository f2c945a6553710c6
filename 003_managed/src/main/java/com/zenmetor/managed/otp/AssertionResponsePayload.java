/*
 * Carries a WebAuthn authentication answer: the identifier of the request it responds to and the
 * client's assertion credential. Jackson builds it from the JSON properties "requestId" and
 * "credential".
 */
package com.zenmetor.managed.otp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.yubico.webauthn.data.AuthenticatorAssertionResponse;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.ClientAssertionExtensionOutputs;
import com.yubico.webauthn.data.PublicKeyCredential;

public class AssertionResponsePayload {
  public final ByteArray requestId;
  public final PublicKeyCredential<AuthenticatorAssertionResponse, ClientAssertionExtensionOutputs> credential;

  /**
   * Jackson calls this constructor, and a property absent from the JSON arrives as null.
   */
  @JsonCreator
  public AssertionResponsePayload(
    @JsonProperty("requestId") ByteArray requestId,
    @JsonProperty("credential") PublicKeyCredential<AuthenticatorAssertionResponse, ClientAssertionExtensionOutputs> credential
  ) {
    this.requestId = requestId;
    this.credential = credential;
  }
}
