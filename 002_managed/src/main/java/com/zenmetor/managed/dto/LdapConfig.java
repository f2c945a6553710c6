/*
 * LDAP connection settings built by Jackson through the creator. bind is polymorphic, so its JSON
 * object must carry a type of ANONYMOUS or CREDENTIALS to pick the subclass.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LdapConfig implements Form {

  /**
   * The other fields are plain strings passed through as given, with no validation here.
   */
  public BindMethod bind;
  public String baseDn;
  public String usernameAttribute;
  public String nameAttribute;
  public String emailAttribute;
  public String filter;

  @JsonCreator
  public LdapConfig(@JsonProperty("bind") BindMethod bind, @JsonProperty("baseDn") String baseDn,
                    @JsonProperty("usernameAttribute") String usernameAttribute, @JsonProperty("nameAttribute") String nameAttribute,
                    @JsonProperty("emailAttribute") String emailAttribute, @JsonProperty("filter") String filter) {
    this.bind = bind;
    this.baseDn = baseDn;
    this.usernameAttribute = usernameAttribute;
    this.nameAttribute = nameAttribute;
    this.emailAttribute = emailAttribute;
    this.filter = filter;
  }
}
