package com.zenmetor.managed.api.payload;

/**
 * Marker interface for request and response payloads.
 */
public interface AuthenticationPayload {
}
