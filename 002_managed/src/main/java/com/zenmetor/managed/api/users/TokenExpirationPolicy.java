/*
 * Lets a passive expiring map drop each token entry at that token's own expiry instant, given in
 * epoch milliseconds.
 */
package com.zenmetor.managed.api.users;

import org.apache.commons.collections4.map.PassiveExpiringMap.ExpirationPolicy;

class TokenExpirationPolicy implements ExpirationPolicy<String, ExpiringToken> {
    @Override
    public long expirationTime(String key, ExpiringToken value) {
        return value.expiresAt.toEpochMilli();
    }
}
