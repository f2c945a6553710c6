/*
 * Groups the bind, base DN, username attribute and filter used for an LDAP search.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LdapSearch implements Form {

    /**
     * Declared as the base type, so the concrete bind is picked from the nested "type" property
     * when read.
     */
    public LdapBind bind;
    public String baseDn;
    public String usernameAttribute;
    public String filter;

    @JsonCreator
    public LdapSearch(@JsonProperty("bind") LdapBind bind,
                      @JsonProperty("baseDn") String baseDn,
                      @JsonProperty("usernameAttribute") String usernameAttribute,
                      @JsonProperty("filter") String filter) {
        this.bind = bind;
        this.baseDn = baseDn;
        this.usernameAttribute = usernameAttribute;
        this.filter = filter;
    }
}
