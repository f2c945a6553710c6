/*
 * Holds one cached record: an application, a user name, a token and a display name, together with
 * a request status and an expiry instant. The status is the only value that changes after
 * construction, through setState. ExpiryPolicy reads getExpiresAt to decide when a
 * PassiveExpiringMap drops the entry.
 */
package com.zenmetor.managed.audit;

import com.zenmetor.managed.f.Application;

import java.time.Instant;
import java.util.Objects;

class CacheEntry {
  final Application application;
  final String username;
  final String token;
  final String displayName;
  RequestStatus state;
  private Instant expiresAt;

  CacheEntry(
      Application application,
      String username,
      String token,
      String displayName,
      RequestStatus state,
      Instant expiresAt) {
    this.application = application;
    this.username = username;
    this.token = token;
    this.displayName = displayName;
    this.state = state;
    // The expiry must be non-null because ExpiryPolicy turns it into epoch milliseconds. A null
    // here fails at construction rather than later inside the map.
    this.expiresAt = Objects.requireNonNull(expiresAt);
  }

  Application getApplication() {
    return application;
  }

  String getUsername() {
    return username;
  }

  String getToken() {
    return token;
  }

  String getDisplayName() {
    return displayName;
  }

  public RequestStatus getState() {
    return state;
  }

  public void setState(RequestStatus state) {
    this.state = state;
  }

  public Instant getExpiresAt() {
    return expiresAt;
  }
}
