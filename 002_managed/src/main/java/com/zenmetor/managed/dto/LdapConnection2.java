/*
 * Holds the host, port and polymorphic transport of an LDAP connection.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LdapConnection2 {
    public String host;
    public int port;
    public LdapTransport2 transport;

    /**
     * port is a primitive int, so under Jackson defaults a missing "port" becomes 0.
     */
    @JsonCreator
    public LdapConnection2(@JsonProperty("host") String host,
                           @JsonProperty("port") int port,
                           @JsonProperty("transport") LdapTransport2 transport) {
        this.host = host;
        this.port = port;
        this.transport = transport;
    }
}
