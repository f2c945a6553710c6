/*
 * Four trust flags that are always serialized.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(value = JsonInclude.Include.ALWAYS)
public class TrustSettings implements Form {

  public boolean serverHttps;
  public boolean caAdministratorsLdap;
  public boolean caEnrollmentPortalLdap;
  public boolean caSmtp;

  /**
   * The no-argument form leaves every flag false.
   */
  public TrustSettings() {
  }

  /**
   * Jackson builds through this constructor. Under default settings, a flag missing from the JSON
   * arrives as false.
   */
  @JsonCreator
  public TrustSettings(@JsonProperty("serverHttps") boolean serverHttps,
                       @JsonProperty("caAdministratorsLdap") boolean caAdministratorsLdap,
                       @JsonProperty("caEnrollmentPortalLdap") boolean caEnrollmentPortalLdap,
                       @JsonProperty("caSmtp") boolean caSmtp) {
    this.serverHttps = serverHttps;
    this.caAdministratorsLdap = caAdministratorsLdap;
    this.caEnrollmentPortalLdap = caEnrollmentPortalLdap;
    this.caSmtp = caSmtp;
  }

}
