package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.managed.web.api.dto.groups.CertificateRequestGroup;
import com.zenmetor.managed.validation.ValidHost;

import jakarta.validation.constraints.NotNull;

import java.util.List;

@JsonInclude(value = JsonInclude.Include.ALWAYS)
public class CertificateRequest implements Form {

  @JsonProperty
  @ValidHost(message = "Common Name must be a valid hostname or IPv4 address", groups = {CertificateRequestGroup.class})
  public String commonName;

  @JsonProperty
  @NotNull(message = "Subject Alternative Name list is required", groups = {CertificateRequestGroup.class})
  public List<@ValidHost(message = "Subject Alternative Name must be a valid hostname or IPv4 address", groups = {CertificateRequestGroup.class}) String> sans;

}
