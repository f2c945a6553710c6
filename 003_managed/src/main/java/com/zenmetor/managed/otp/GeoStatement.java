/*
 * Parses a JSON object into a map from location name to PolicyEffect. Only entries whose value is
 * a string that PolicyEffect.fromString recognises are kept. Malformed JSON ends in
 * IllegalArgumentException.
 */
package com.zenmetor.managed.otp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenmetor.managed.f.PolicySettings.PolicyEffect;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A geolocation policy statement: a JSON object mapping a location name to its policy effect,
 * e.g. {"CA": "ENFORCE", "US": "DENY"}.
 */
public class GeoStatement {
    /**
     * Package-private and mutable, and filled only by the constructor.
     */
    Map<String, PolicyEffect> countryMap;

    private GeoStatement(String statementJsonString) {
        Map<?, ?> statementObject;
        try {
            statementObject = new ObjectMapper().readValue(statementJsonString, Map.class);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }

        countryMap = new HashMap<>();
        for (Map.Entry<?, ?> entry : statementObject.entrySet()) {
            // Entries without a known effect are skipped
            if (!(entry.getValue() instanceof String)) {
                continue;
            }
            PolicyEffect effect = PolicyEffect.fromString((String) entry.getValue());
            if (effect != null) {
                // JSON object keys are always strings, so this cast cannot fail. For example,
                // {"CA": "ENFORCE", "US": 5} keeps at most CA, since 5 is not a string.
                countryMap.put((String) entry.getKey(), effect);
            }
        }
    }

    public static GeoStatement fromString(String statementJsonString) {
        return new GeoStatement(statementJsonString);
    }
}
