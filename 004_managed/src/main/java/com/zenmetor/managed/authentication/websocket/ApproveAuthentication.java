/*
 * Carries the id of an authentication request that a client approves, read from JSON.
 */
package com.zenmetor.managed.authentication.websocket;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ApproveAuthentication extends AuthenticationMessage {
	@JsonProperty("id")
	public String id;

	public ApproveAuthentication() {
	}
}
