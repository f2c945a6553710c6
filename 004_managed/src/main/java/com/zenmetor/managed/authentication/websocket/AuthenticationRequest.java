package com.zenmetor.managed.authentication.websocket;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AuthenticationRequest extends AuthenticationMessage {
	@JsonProperty("applicationId")
	public static String applicationId;

	@JsonProperty("requestToken")
	public static String requestToken;

	public AuthenticationRequest() {
	}
}
