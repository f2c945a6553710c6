package com.zenmetor.managed.certificates;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * A certificate chain with its private key, a list of names and a DN.
 */
public record KeyMaterial(
    List<X509Certificate> certificateChain,
    PrivateKey privateKey,
    List<String> dnNames,
    String certificateDN
) {}
