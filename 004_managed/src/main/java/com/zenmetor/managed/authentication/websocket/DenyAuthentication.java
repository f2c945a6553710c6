/*
 * Carries the id of an authentication request that a client denies.
 */
package com.zenmetor.managed.authentication.websocket;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DenyAuthentication extends AuthenticationMessage {
	@JsonProperty("id")
	public String id;

	public DenyAuthentication() {
	}
}
