/*
 * Checks that TypesafeConfigSource.isEnabled reports a flag only when it is present and true, and
 * that RSA and ECDSA signature verification refuse an empty PublicKeyHolder.
 */
package com.zenmetor.managed.audit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.typesafe.config.ConfigFactory;

import java.security.Signature;

import org.junit.jupiter.api.Test;

class StartSettingsTest {

    @Test
    void anAbsentFeatureFlagIsNotEnabled() {
        ConfigSource flags = new TypesafeConfigSource(ConfigFactory.parseString("a = true, b = false"));
        assertTrue(flags.isEnabled("a"));
        assertFalse(flags.isEnabled("b"));
        assertFalse(flags.isEnabled("c"));
    }

    @Test
    void withNoLicenceKeyNoSignatureIsChecked() throws Exception {
        PublicKeyHolder noKey = new PublicKeyHolder(new byte[0]);
        for (String algorithm : new String[] {"SHA256withRSA", "SHA256withECDSA"}) {
            // initVerify takes a PublicKey, so PublicKeyHolder is one; any exception type counts
            // as refusal.
            assertThrows(Exception.class, () -> Signature.getInstance(algorithm).initVerify(noKey));
        }
    }
}
