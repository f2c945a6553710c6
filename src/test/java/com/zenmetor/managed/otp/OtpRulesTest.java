/*
 * Checks how GeoPolicyEvaluator picks a policy effect for an IP address from PolicySettings, and
 * that DatabaseCredentialRepository reports a credential as absent when the repository stores no
 * token for it.
 */
package com.zenmetor.managed.otp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yubico.webauthn.data.ByteArray;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.RangeFileEntityLookup;
import com.zenmetor.managed.audit.SystemTimeSource;
import com.zenmetor.managed.f.PolicySettings;
import com.zenmetor.managed.f.PolicySettings.PolicyEffect;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class OtpRulesTest {

    @Test
    void locationPolicyAppliesTheStatementThenTheFallbacks() {
        GeoPolicyEvaluator evaluator = GeoPolicyEvaluator.with(new RangeFileEntityLookup(), new SystemTimeSource());
        PolicySettings settings = new PolicySettings();
        settings.geoLocationEnabled = false;
        settings.geoLocationUnknownEffect = PolicyEffect.DENY;
        // With geolocation switched off the result is ENFORCE even though the unknown-location
        // effect is DENY, so the switch is checked before any location rule applies.
        assertEquals(PolicyEffect.ENFORCE, evaluator.getEffectForLocation("10.9.9.9", settings));

        settings.geoLocationEnabled = true;
        settings.geoLocationStatement = "{\"DE\": \"DENY\", \"JP\": \"ENFORCE\"}";
        settings.geoLocationNoStatementMatchEffect = PolicyEffect.ENFORCE;
        // The no-match effect is ENFORCE here, so a DENY can only come from the DE entry of the
        // statement.
        assertEquals(PolicyEffect.DENY, evaluator.getEffectForLocation("198.51.100.7", settings));
        assertEquals(PolicyEffect.ENFORCE, evaluator.getEffectForLocation("203.0.113.9", settings));

        settings.geoLocationNoStatementMatchEffect = PolicyEffect.DENY;
        assertEquals(PolicyEffect.DENY, evaluator.getEffectForLocation("192.0.2.1", settings), "US is not in the statement");
        settings.geoLocationUnknownEffect = PolicyEffect.ENFORCE;
        assertEquals(PolicyEffect.ENFORCE, evaluator.getEffectForLocation("10.9.9.9", settings), "no location known");
    }

    @Test
    void aCredentialWithNoStoredTokenIsNotFound() {
        // Every method of this proxy returns null, so the lookup must treat a missing token as not
        // found rather than fail.
        ManagedRepository noTokens = (ManagedRepository) Proxy.newProxyInstance(ManagedRepository.class.getClassLoader(),
                new Class<?>[] {ManagedRepository.class}, (proxy, method, args) -> null);
        ByteArray unknown = new ByteArray(new byte[] {1, 2, 3});
        assertTrue(new DatabaseCredentialRepository(noTokens).lookup(unknown, unknown).isEmpty());
    }
}
