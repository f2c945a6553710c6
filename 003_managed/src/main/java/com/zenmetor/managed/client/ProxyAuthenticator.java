/*
 * Answers the HTTP client's credential requests with the stored proxy username and password, only
 * when the requester is a proxy; server challenges get null.
 */
package com.zenmetor.managed.client;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class ProxyAuthenticator extends Authenticator {

	final String username;
	final String password;

	/**
	 * The ManagedClient argument is not kept.
	 */
	ProxyAuthenticator(ManagedClient managedClient, String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		if (getRequestorType() != RequestorType.PROXY) {
			return null;
		}
		return new PasswordAuthentication(username, password.toCharArray());
	}

}
