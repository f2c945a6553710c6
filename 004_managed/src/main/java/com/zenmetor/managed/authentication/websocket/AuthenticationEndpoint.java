package com.zenmetor.managed.authentication.websocket;

import com.zenmetor.managed.audit.ApprovalService;
import com.zenmetor.managed.audit.LogStore;
import com.zenmetor.managed.cert.ServiceRegistry;

import jakarta.websocket.OnClose;
import jakarta.websocket.OnError;
import jakarta.websocket.OnMessage;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;
import jakarta.websocket.server.ServerEndpoint;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServerEndpoint(value = "/authentication-controller", decoders = MessageDecoder.class, encoders = MessageEncoder.class)
public class AuthenticationEndpoint {

	private static final Logger LOGGER;
	private static final String[] logMessages;
	
	// Decodes the log message templates from two packed tables of length-prefixed segments.
	static {
		String[] decoded = new String[4];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char segmentLength = '\n';
		int position = -1;
		int key = 95;
		boolean secondTable = false;
		while (true) {
			position++;
			String segment = packed.substring(position, position + segmentLength);
			decoded[count++] = decode(segment, key);
			if ((position += segmentLength) < packedLength) {
				segmentLength = packed.charAt(position);
				continue;
			}
			if (secondTable) {
				break;
			}
			secondTable = true;
			packed = "";
			packedLength = packed.length();
			segmentLength = '\u000f';
			position = -1;
			key = 28;
		}
		logMessages = decoded;
		LOGGER = LoggerFactory.getLogger(AuthenticationEndpoint.class);
	}

	private static String decode(String segment, int key) {
		char[] chars = segment.toCharArray();
		int index = 0;
		do {
			int mask;
			switch (index % 7) {
				case 0:
					mask = 74;
					break;
				case 1:
					mask = 60;
					break;
				case 2:
					mask = 92;
					break;
				case 3:
					mask = 121;
					break;
				case 4:
					mask = 76;
					break;
				case 5:
					mask = 27;
					break;
				default:
					mask = 82;
					break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}
	
	@OnOpen
	public void onOpen(Session session) {
		LOGGER.debug(logMessages[3], session);
	}

	@OnMessage
	@SneakyThrows
	public void onMessage(AuthenticationMessage msg, Session session) {
		LOGGER.debug(logMessages[2], session, msg);
		try (LogStore database = ServiceRegistry.getStore()) {
			database.open();

			ApprovalService sessionStore = ServiceRegistry.getService();

			if (msg instanceof ConnectMessage) {
				String apiKey = ((ConnectMessage) msg).apiKey;
				sessionStore.attachSession(session, apiKey);

			} else if (msg instanceof ApproveAuthentication) {
				String approveId = ((ApproveAuthentication) msg).id;
				sessionStore.completeApproval(approveId);

			} else if (msg instanceof DenyAuthentication) {
				String denyId = ((DenyAuthentication) msg).id;
				sessionStore.denyApproval(denyId);

			}
		}
	}

	@OnClose
	@SneakyThrows
	public void onClose(Session session) {
		LOGGER.debug(logMessages[0], session);
		try (LogStore database = ServiceRegistry.getStore()) {
			database.open();
			ServiceRegistry.getService().detachSession(session);
		}
	}

	@OnError
	@SneakyThrows
	public void onError(Session session, Throwable error) {
		LOGGER.debug(logMessages[1], session, error);
		try (LogStore database = ServiceRegistry.getStore()) {
			database.open();
			ServiceRegistry.getService().detachSession(session);
		}
	}
}
