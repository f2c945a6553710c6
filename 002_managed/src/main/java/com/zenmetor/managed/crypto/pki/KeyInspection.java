/*
 * An immutable holder for a certificate chain, its private key, the alias it came from, the usage
 * it was checked for, and the aliases offered. Its getters return these as stored.
 */
package com.zenmetor.managed.crypto.pki;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/** A certificate chain and private key read by CertificateInspector, with the key store aliases it chose from. */
public class KeyInspection {
    private final List<X509Certificate> certificates;
    private final PrivateKey privateKey;
    private final String alias;
    private final KeyUsage keyUsage;
    private final List<String> aliases;

    /**
     * Fills aliases with an immutable empty list, so getAliases never returns null through this
     * constructor.
     */
    public KeyInspection(List<X509Certificate> certificates, PrivateKey privateKey, String alias, KeyUsage keyUsage) {
        this(certificates, privateKey, alias, keyUsage, List.of());
    }

    public KeyInspection(List<X509Certificate> certificates, PrivateKey privateKey, String alias, KeyUsage keyUsage, List<String> aliases) {
        this.certificates = certificates;
        this.privateKey = privateKey;
        this.alias = alias;
        this.keyUsage = keyUsage;
        this.aliases = aliases;
    }

    public List<X509Certificate> getCertificates() {
        return certificates;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Returns the same list as getCertificates. getInspectedPrivateKey and getKey likewise return
     * the same key as getPrivateKey.
     */
    public List<X509Certificate> getInspectedCertificates() {
        return certificates;
    }

    public PrivateKey getInspectedPrivateKey() {
        return privateKey;
    }

    public PrivateKey getKey() {
        return privateKey;
    }

    public String getAlias() {
        return alias;
    }

    public KeyUsage getKeyUsage() {
        return keyUsage;
    }

    public List<String> getAliases() {
        return aliases;
    }

    /**
     * Returns null when no private key is held. Otherwise it returns the key's algorithm name, for
     * example RSA or EC.
     */
    public String getKeyAlgorithm() {
        return privateKey != null ? privateKey.getAlgorithm() : null;
    }
}
