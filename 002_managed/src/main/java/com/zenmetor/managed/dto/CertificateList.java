/*
 * Wraps converted certificate details for JSON output, with nulls included.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

@JsonInclude(value = JsonInclude.Include.ALWAYS)
public class CertificateList implements Form {

  public List<CertificateInfo> certificates;

  /**
   * Each certificate is converted with the same now and time zone. The result is an unmodifiable
   * list, which is empty when the input is empty.
   */
  public static CertificateList fromX509Certificates(List<X509Certificate> certificates, Instant now, TimeZone timeZone) {
    final CertificateList dto = new CertificateList();
    dto.certificates = certificates.stream().map(c -> CertificateInfo.fromX509Certificate(c, now, timeZone)).toList();
    return dto;
  }

}
