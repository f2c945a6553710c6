/*
 * Encodes a certificate as one Base64 line using the JDK's basic encoder, so the output never
 * contains line breaks.
 */
package com.zenmetor.managed.certificates;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Base64;

/** Writes a certificate in its stored one-line form (its DER encoding in Base64); see CertificateParser. */
public class CertificateFormatter {
    public String format(Certificate certificate) {
        try {
            return Base64.getEncoder().encodeToString(certificate.getEncoded());
        } catch (CertificateEncodingException e) {
            // Callers see only an unchecked IllegalArgumentException, with the encoding failure as
            // its cause.
            throw new IllegalArgumentException(e);
        }
    }
}
