/*
 * Builds a TrustManagerFactory over one key store that holds, if requested, the accepted issuers
 * of the platform's default X509 trust managers, followed by the caller's extra certificates; the
 * merged list goes to KeyStores.createKeyStore.
 */
package com.zenmetor.managed.certificates;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builds trust managers from the platform roots plus optional additional certificates.
 */
public final class TrustManagerUtils {
    /**
     * Throwing here means the class cannot be instantiated, even through reflection.
     */
    private TrustManagerUtils() {
        throw new AssertionError();
    }

    /**
     * Gathers accepted issuers from every default X509TrustManager and merges extra certificates.
     */
    public static TrustManagerFactory createTrustManagerFactory(boolean useDefaultTrustStore, List<? extends Certificate> additionalCertificates) throws GeneralSecurityException, IOException {
        List<Certificate> mergedTrust = new ArrayList<Certificate>();

        if (useDefaultTrustStore) {
            TrustManagerFactory defaultFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store.
            defaultFactory.init((KeyStore) null);
            for (TrustManager manager : defaultFactory.getTrustManagers()) {
                // Only X509TrustManager exposes accepted issuers, so other manager types are
                // skipped.
                if (manager instanceof X509TrustManager x509Manager) {
                    mergedTrust.addAll(Arrays.asList(x509Manager.getAcceptedIssuers()));
                }
            }
        }

        // Append additional certificates after the default roots
        mergedTrust.addAll(additionalCertificates);

        // additionalCertificates must be non-null, because addAll on null throws
        // NullPointerException.
        KeyStore extendedTrustStore = KeyStores.createKeyStore(mergedTrust);
        // This factory trusts only the merged store, so with useDefaultTrustStore false the
        // platform roots are not trusted.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(extendedTrustStore);
        return trustManagerFactory;
    }
}
