/*
 * Pairs LDAP search settings with connection settings, each validated in cascade.
 */
package com.zenmetor.managed.dto;

import jakarta.validation.Valid;

public class LdapConfig2 implements Form {
	@Valid
	public LdapDirectorySettings search;
	@Valid
	public LdapConnectionConfig connection;
}
