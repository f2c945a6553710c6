/*
 * Builds a JSON view of one X.509 certificate. It formats the validity timestamps relative to now
 * and in the given time zone, and adds the PEM text.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenmetor.managed.certificates.PemWriter;

import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.TimeZone;

/**
 * ALWAYS makes Jackson write null fields too, so clients always see every key.
 */
@JsonInclude(value = JsonInclude.Include.ALWAYS)
public class CertificateInfo implements Form {

  public String subject;
  public String issuer;
  public String serialNumber;
  public FormattedTimestamp tsValidFrom;
  public FormattedTimestamp tsValidTo;
  public boolean expired;
  public String pem;
  public boolean hasKey;
  public TrustSettings usages;

  public static CertificateInfo fromX509Certificate(X509Certificate certificate, Instant now, TimeZone timeZone) {
    final CertificateInfo dto = new CertificateInfo();
    dto.subject = certificate.getSubjectX500Principal().getName();
    dto.issuer = certificate.getIssuerX500Principal().getName();
    // Lowercase hexadecimal with no leading zeros; for example, serial 255 gives ff.
    dto.serialNumber = certificate.getSerialNumber().toString(16);
    dto.tsValidFrom = FormattedTimestamp.newInstance(certificate.getNotBefore().toInstant(), now, timeZone);
    dto.tsValidTo = FormattedTimestamp.newInstance(certificate.getNotAfter().toInstant(), now, timeZone);
    // Counts as expired only strictly after notAfter. hasKey and usages are left at false and null
    // here.
    dto.expired = now.isAfter(certificate.getNotAfter().toInstant());
    dto.pem = new PemWriter().encodeCertificate(certificate);
    return dto;
  }
}
