/*
 * Pairs an LDAP search configuration with server connection details, both bound by Jackson through
 * the annotated constructor from the search and connection properties.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LdapSettingsDto implements Form {
  public LdapConfig search;
  public LdapServer connection;

  @JsonCreator
  public LdapSettingsDto(@JsonProperty("search") LdapConfig search,
      @JsonProperty("connection") LdapServer connection) {
    this.search = search;
    this.connection = connection;
  }
}
