/*
 * Base type for every JSON message on the authentication socket. Jackson reads the "type" property
 * to pick one of the five listed subclasses, and it writes that property back out when a message
 * is encoded.
 */
package com.zenmetor.managed.authentication.websocket;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;

/**
 * Example: {"type":"DENY_AUTHENTICATION","id":"x"} becomes a DenyAuthentication whose id is x. A
 * missing or unlisted type name makes Jackson fail.
 */
@JsonTypeInfo(use = Id.NAME, property = "type")
@JsonSubTypes({ @Type(value = ApproveAuthentication.class, name = "APPROVE_AUTHENTICATION"),
	@Type(value = AuthenticationRequest.class, name = "AUTHENTICATION_REQUEST"),
	@Type(value = ConnectMessage.class, name = "CONNECT"),
	@Type(value = DenyAuthentication.class, name = "DENY_AUTHENTICATION"),
	@Type(value = NotActivatedMessage.class, name = "NOT_ACTIVATED") })
public abstract class AuthenticationMessage {
	static {
		if (getStrings() != null) {
			setStrings(new String[2]);
		}
	}
	
	private static String[] strings;

	public static void setStrings(String[] values) {
		strings = values;
	}
	
	public static String[] getStrings() {
		return strings;
	}
}
