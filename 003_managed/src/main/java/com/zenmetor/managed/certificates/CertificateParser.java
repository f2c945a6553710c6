/*
 * Decodes one Base64 line back into an X.509 certificate, the inverse of CertificateFormatter's
 * output.
 */
package com.zenmetor.managed.certificates;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/** Reads the stored one-line form of a certificate (its DER encoding in Base64); see CertificateFormatter. */
public class CertificateParser {
    public X509Certificate parse(String line) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(line.trim())));
        } catch (CertificateException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
