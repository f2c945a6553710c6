/*
 * Gives PassiveExpiringMap each CacheEntry's own expiry instant in epoch milliseconds, so entries
 * expire individually rather than after one fixed duration.
 */
package com.zenmetor.managed.audit;

import org.apache.commons.collections4.map.PassiveExpiringMap.ExpirationPolicy;

final class ExpiryPolicy implements ExpirationPolicy<String, CacheEntry> {
  @Override
  public long expirationTime(String key, CacheEntry value) {
    return value.getExpiresAt().toEpochMilli();
  }
}
