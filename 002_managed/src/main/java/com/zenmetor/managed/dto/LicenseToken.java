/*
 * Carries a license token string, bound by the annotated single-argument constructor.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LicenseToken implements Form {

  public LicenseToken(@JsonProperty("licenseToken") String licenseToken) {
    this.licenseToken = licenseToken;
  }

  public String licenseToken;

}
