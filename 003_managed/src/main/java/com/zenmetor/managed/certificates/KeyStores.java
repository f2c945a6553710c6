/*
 * Builds a key store of the platform's default type, backed by no file, that holds the given
 * certificates as trusted entries.
 */
package com.zenmetor.managed.certificates;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;

/** In-memory key stores. */
public final class KeyStores {
    private KeyStores() {
        throw new AssertionError();
    }

    /** An empty in-memory key store holding each certificate as a trusted entry. */
    public static KeyStore createKeyStore(List<Certificate> certificates) throws GeneralSecurityException, IOException {
        final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream and password initialises an empty store; without it,
        // setCertificateEntry throws KeyStoreException.
        keyStore.load(null, null);
        for (int i = 0; i < certificates.size(); i++) {
            // Aliases follow list order, for example trusted-0 and trusted-1, and an empty list
            // yields an empty store.
            keyStore.setCertificateEntry("trusted-" + i, certificates.get(i));
        }
        return keyStore;
    }
}
