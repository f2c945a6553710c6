/*
 * Form holding the LDAP host, port and transport. In the LdapChecks group the host must be
 * non-null and a valid hostname or IPv4 address, and the port must pass ValidPort. The transport
 * is validated recursively.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.dto.groups.LdapChecks;
import com.zenmetor.managed.validation.ValidHost;
import com.zenmetor.managed.validation.ValidPort;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

public class LdapConnection implements Form {
    @NotNull(
            message = "Host is required",
            groups = LdapChecks.class
    )
    @ValidHost(
            message = "Host must be a valid hostname or IPv4 address",
            groups = LdapChecks.class
    )
    public String host;

    @ValidPort(
            message = "Port must be a valid number",
            groups = LdapChecks.class
    )
    public int port;

    @Valid
    public LdapTransport transport;
}
