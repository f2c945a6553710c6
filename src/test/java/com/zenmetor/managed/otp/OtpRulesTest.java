package com.zenmetor.managed.otp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenmetor.managed.audit.RangeFileEntityLookup;
import com.zenmetor.managed.audit.SystemTimeSource;
import com.zenmetor.managed.f.PolicySettings;
import com.zenmetor.managed.f.PolicySettings.PolicyEffect;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class OtpRulesTest {

    @Test
    void hmacSha1MatchesTheHotpReferenceValues() throws Exception {
        byte[] secret = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
        // RFC 4226 appendix D: HMAC-SHA1 of the counters 0 and 1
        assertEquals("cc93cf18508d94934c64b65d8ba7667fb7cde4b0",
                HexFormat.of().formatHex(HmacUtils.hmacSha1(secret, new byte[8])));
        assertEquals("75a48a19d4cbe100644e8ac1397eea747a2d33ab",
                HexFormat.of().formatHex(HmacUtils.hmacSha1(secret, new byte[] {0, 0, 0, 0, 0, 0, 0, 1})));
    }

    @Test
    void locationPolicyAppliesTheStatementThenTheFallbacks() {
        GeoPolicyEvaluator evaluator = GeoPolicyEvaluator.with(new RangeFileEntityLookup(), new SystemTimeSource());
        PolicySettings settings = new PolicySettings();
        settings.geoLocationEnabled = false;
        settings.geoLocationUnknownEffect = PolicyEffect.DENY;
        assertEquals(PolicyEffect.ENFORCE, evaluator.getEffectForLocation("10.9.9.9", settings));

        settings.geoLocationEnabled = true;
        settings.geoLocationStatement = "{\"DE\": \"DENY\", \"JP\": \"ENFORCE\"}";
        settings.geoLocationNoStatementMatchEffect = PolicyEffect.ENFORCE;
        assertEquals(PolicyEffect.DENY, evaluator.getEffectForLocation("198.51.100.7", settings));
        assertEquals(PolicyEffect.ENFORCE, evaluator.getEffectForLocation("203.0.113.9", settings));

        settings.geoLocationNoStatementMatchEffect = PolicyEffect.DENY;
        assertEquals(PolicyEffect.DENY, evaluator.getEffectForLocation("192.0.2.1", settings), "US is not in the statement");
        settings.geoLocationUnknownEffect = PolicyEffect.ENFORCE;
        assertEquals(PolicyEffect.ENFORCE, evaluator.getEffectForLocation("10.9.9.9", settings), "no location known");
    }
}
