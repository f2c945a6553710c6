/*
 * Single callback that hands a server new KeyMaterial when the HTTPS TLS key pair changes.
 */
package com.zenmetor.managed.service;

import com.zenmetor.managed.certificates.KeyMaterial;

/** A server that serves HTTPS with the appliance's key pair. */
public interface ServerLifecycle {
    void httpsTlsKeyPairChange(KeyMaterial keyPair);
}
