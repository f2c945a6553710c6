/*
 * Pairs an X.509 certificate with its matching private key.
 */
package com.zenmetor.managed.cert;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public record CertificateKeyPair(X509Certificate certificate, PrivateKey privateKey) {
}
