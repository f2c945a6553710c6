package com.zenmetor.managed.certificates;

import java.security.PrivateKey;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * A certificate chain with its private key, a list of names and a DN.
 */
public record KeyMaterial(
    List<X509Certificate> certificateChain,
    PrivateKey privateKey,
    List<String> dnNames,
    String certificateDN
) {
    /** The first certificate of the chain belongs to the key; the DNS names and the DN are read from it. */
    public KeyMaterial(List<X509Certificate> certificateChain, PrivateKey privateKey) {
        this(certificateChain, privateKey, dnsNames(certificateChain.getFirst()),
                certificateChain.getFirst().getSubjectX500Principal().getName());
    }

    public List<X509Certificate> getCertificateChain() {
        return certificateChain;
    }

    public List<X509Certificate> getCertificates() {
        return certificateChain;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    private static List<String> dnsNames(X509Certificate certificate) {
        try {
            final Collection<List<?>> names = certificate.getSubjectAlternativeNames();
            return names == null ? List.of() : names.stream()
                    .filter(name -> Objects.equals(name.get(0), 2))
                    .map(name -> (String) name.get(1))
                    .toList();
        } catch (CertificateParsingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
