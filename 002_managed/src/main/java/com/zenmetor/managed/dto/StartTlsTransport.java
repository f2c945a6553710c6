/*
 * Transport for the LDAP_STARTTLS type name, with the same trust fields as LDAPS.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class StartTlsTransport extends Transport {

  /**
   * Boxed Boolean, so an absent value stays null rather than false.
   */
  public Boolean useSystemCertificates;
  public List<String> certificates;
  public List<CertificateInfo> certificateObjects;

  @JsonCreator
  public StartTlsTransport(@JsonProperty("useSystemCertificates") Boolean useSystemCertificates,
                           @JsonProperty("certificates") List<String> certificates,
                           @JsonProperty("certificateObjects") List<CertificateInfo> certificateObjects) {
    this.useSystemCertificates = useSystemCertificates;
    this.certificates = certificates;
    this.certificateObjects = certificateObjects;
  }

}
