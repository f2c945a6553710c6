/*
 * Accepts a string only if it is non-null and PemReader parses at least one certificate from it;
 * an IllegalArgumentException or CertificateException from parsing makes it invalid instead of
 * propagating.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.certificates.PemReader;
import com.zenmetor.managed.validation.ValidCertificate;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.security.cert.CertificateException;

public class CertificateValidator implements ConstraintValidator<ValidCertificate, String> {

  @Override
  public boolean isValid(String certificate, ConstraintValidatorContext context) {
    if (certificate == null) {
      return false;
    }

    try {
      return !new PemReader().parseCertificates(certificate).isEmpty();
    } catch (IllegalArgumentException | CertificateException ignore) {
      return false;
    }
  }

}
