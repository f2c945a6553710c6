/*
 * Message naming an application and a request token, both read from JSON under those property
 * names.
 */
package com.zenmetor.managed.authentication.websocket;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AuthenticationRequest extends AuthenticationMessage {
	@JsonProperty("applicationId")
	public String applicationId;

	@JsonProperty("requestToken")
	public String requestToken;

	public AuthenticationRequest() {
	}
}
