/*
 * Turns incoming text frames into AuthenticationMessage subclasses with a Jackson mapper that is
 * created in init and dropped in destroy, so decode and willDecode work only between those two
 * calls.
 */
package com.zenmetor.managed.authentication.websocket;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.websocket.DecodeException;
import jakarta.websocket.Decoder;
import jakarta.websocket.EndpointConfig;

public class MessageDecoder implements Decoder.Text<AuthenticationMessage> {
	private ObjectMapper objectMapper;

	@Override
	public AuthenticationMessage decode(String json) throws DecodeException {

		try {
			return this.objectMapper.readValue(json, AuthenticationMessage.class);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean willDecode(String json) {

		// Parses the whole text only to test it, so an accepted frame is parsed twice: once here
		// and again in decode.
		try {
			this.objectMapper.readValue(json, AuthenticationMessage.class);
			return true;
		} catch (JsonProcessingException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void init(EndpointConfig config) {
		this.objectMapper = new ObjectMapper();
	}

	@Override
	public void destroy() {
		this.objectMapper = null;
	}
}
