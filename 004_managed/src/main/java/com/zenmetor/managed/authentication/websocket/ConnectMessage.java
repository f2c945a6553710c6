/*
 * Message carrying the API key that a client sends when it connects.
 */
package com.zenmetor.managed.authentication.websocket;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ConnectMessage extends AuthenticationMessage {
	@JsonProperty("apiKey")
	public String apiKey;

	public ConnectMessage() {
	}
}
