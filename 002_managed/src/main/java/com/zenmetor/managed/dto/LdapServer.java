/*
 * LDAP server address with a transport whose JSON type property picks plain LDAP, StartTLS or
 * LDAPS.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LdapServer implements Form {

  public String host;
  public int port;
  public Transport transport;

  @JsonCreator
  public LdapServer(@JsonProperty("host") String host, @JsonProperty("port") int port, @JsonProperty("transport") Transport transport) {
    this.host = host;
    this.port = port;
    this.transport = transport;
  }

}
