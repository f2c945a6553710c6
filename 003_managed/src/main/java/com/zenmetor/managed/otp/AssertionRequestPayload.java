/*
 * Immutable holder that pairs a username and a request id with a WebAuthn assertion request, so
 * Jackson can write it as JSON and rebuild it through the annotated constructor.
 */
package com.zenmetor.managed.otp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.yubico.webauthn.AssertionRequest;
import com.yubico.webauthn.data.ByteArray;

public class AssertionRequestPayload {
  public final String username;
  public final ByteArray requestId;
  public final AssertionRequest request;

  /**
   * Jackson matches each JSON property to a parameter by name, and no value is checked.
   */
  @JsonCreator
  public AssertionRequestPayload(
    @JsonProperty("username") String username,
    @JsonProperty("requestId") ByteArray requestId,
    @JsonProperty("request") AssertionRequest request
  ) {
    this.username = username;
    this.requestId = requestId;
    this.request = request;
  }
}
