/*
 * A JAX-RS security context that carries only a username; it tracks no roles, transport security
 * or scheme.
 */
package com.zenmetor.managed.app.security;

import jakarta.ws.rs.core.SecurityContext;

import java.security.Principal;

public class UsernameSecurityContext implements SecurityContext {

	private final String username;

	public UsernameSecurityContext(final String username) {
		this.username = username;
	}

	@Override
	public Principal getUserPrincipal() {
		// The lambda implements getName, the only abstract method of Principal, so each call
		// builds a new principal that returns the stored username.
		return () -> username;
	}

	@Override
	public boolean isUserInRole(String role) {
		return false;
	}

	@Override
	public boolean isSecure() {
		return false;
	}

	@Override
	public String getAuthenticationScheme() {
		return null;
	}

}
