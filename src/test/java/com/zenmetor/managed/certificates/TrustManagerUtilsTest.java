/*
 * Checks that TrustManagerUtils.createTrustManagerFactory trusts exactly the certificates given,
 * plus the JDK's default roots when the system store is requested. It uses throwaway self-signed
 * RSA certificates.
 */
package com.zenmetor.managed.certificates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class TrustManagerUtilsTest {

    private static X509Certificate selfSigned(String dn) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        var keys = generator.generateKeyPair();
        X500Name name = new X500Name(dn);
        long now = System.currentTimeMillis();
        // Validity starts a minute back and runs a day forward, so the certificate is already
        // valid when checked. The current millisecond serves as serial number.
        var builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60_000),
                new Date(now + 86_400_000), name, keys.getPublic());
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    private static X509TrustManager trustManager(boolean systemStore, List<X509Certificate> certificates) throws Exception {
        // Only the first trust manager of the factory is used, and the cast expects it to be an
        // X509TrustManager.
        return (X509TrustManager) TrustManagerUtils.createTrustManagerFactory(systemStore, certificates).getTrustManagers()[0];
    }

    @Test
    void aServerIsTrustedOnlyByTheCertificatesGivenAndTheSystemStoreWhenAsked() throws Exception {
        X509Certificate directory = selfSigned("CN=ldap.example.test");
        X509Certificate stranger = selfSigned("CN=stranger.example.test");

        X509TrustManager own = trustManager(false, List.of(directory));
        // A self-signed certificate is a complete chain of one, so presenting it alone is enough;
        // "RSA" is the auth type passed to the check.
        own.checkServerTrusted(new X509Certificate[] {directory}, "RSA");
        assertThrows(CertificateException.class, () -> own.checkServerTrusted(new X509Certificate[] {stranger}, "RSA"));
        // Exactly one accepted issuer shows that the system roots were left out.
        assertEquals(1, own.getAcceptedIssuers().length);

        X509TrustManager withSystem = trustManager(true, List.of(directory));
        withSystem.checkServerTrusted(new X509Certificate[] {directory}, "RSA");
        assertTrue(withSystem.getAcceptedIssuers().length > 1, "the JDK's roots come along");
    }
}
