/*
 * Request to issue a certificate. Every constraint here runs only when CertificateRequestChecks is
 * the validated group, and null fields are still serialized.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.managed.groups.CertificateRequestChecks;
import com.zenmetor.managed.validation.ValidHost;

import jakarta.validation.constraints.NotNull;

import java.util.List;

@JsonInclude(value = JsonInclude.Include.ALWAYS)
public class CertificateRequest implements Form {

  @JsonProperty
  @ValidHost(message = "Common Name must be a valid hostname or IPv4 address", groups = {CertificateRequestChecks.class})
  public String commonName;

  /**
   * The list itself must be present, though an empty list passes. Each entry must then pass
   * ValidHost on its own.
   */
  @JsonProperty
  @NotNull(message = "Subject Alternative Name list is required", groups = {CertificateRequestChecks.class})
  public List<@ValidHost(message = "Subject Alternative Name must be a valid hostname or IPv4 address", groups = {CertificateRequestChecks.class}) String> sans;

}
