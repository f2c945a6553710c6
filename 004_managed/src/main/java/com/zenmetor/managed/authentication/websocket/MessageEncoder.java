/*
 * Serializes any AuthenticationMessage to JSON text with a mapper built in init and cleared in
 * destroy. The base class annotations add the "type" name, so MessageDecoder can read the result
 * back.
 */
package com.zenmetor.managed.authentication.websocket;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.websocket.Encoder;
import jakarta.websocket.EndpointConfig;

public class MessageEncoder implements Encoder.Text<AuthenticationMessage> {
	private ObjectMapper objectMapper;

	@Override
	public void init(EndpointConfig config) {
		this.objectMapper = new ObjectMapper();
	}

	@Override
	public void destroy() {
		this.objectMapper = null;
	}

	@Override
	public String encode(AuthenticationMessage message) {
		String extraWarn;

		try {
			extraWarn = this.objectMapper.writeValueAsString(message);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}

		return extraWarn;
	}
}
