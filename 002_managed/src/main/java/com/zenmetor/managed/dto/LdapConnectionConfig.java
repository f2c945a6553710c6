/*
 * Holds the LDAP host, port and transport, with host and port checked in the FieldChecks group.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.validation.ValidHost;
import com.zenmetor.managed.validation.ValidPort;
import com.zenmetor.managed.dto.groups.FieldChecks;

import jakarta.validation.Valid;

public class LdapConnectionConfig implements Form {
	@ValidHost(message = "Host must be a valid hostname or IPv4 address", groups = FieldChecks.class)
	public String host;
	@ValidPort(message = "Port must be a valid number", groups = FieldChecks.class)
	public int port;
	/**
	 * The runtime subtype of transport decides whether EnrollmentPortalConfig stores LDAP, LDAPS
	 * or STARTTLS.
	 */
	@Valid
	public LdapConnectionType transport;
}
