/*
 * Message with no fields, so its JSON holds only the "NOT_ACTIVATED" type.
 */
package com.zenmetor.managed.authentication.websocket;

public class NotActivatedMessage extends AuthenticationMessage {

	public NotActivatedMessage() {
		
	}

}
