/*
 * Holds LDAP directory lookup settings; the nested bind object is checked through Valid cascading.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.app.web.dto.groups.LdapChecks;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Pattern;

public class LdapDirectorySettings implements Form {

    @Valid
    public LdapBindSettings bind;
    public String baseDn;
    /**
     * Requires at least one non-whitespace character; a null value passes, because Pattern treats
     * null as valid.
     */
    @Pattern(regexp = ".*\\S+.*", message = "Username attribute must not be empty", groups = LdapChecks.class)
    public String usernameAttribute;
    public String nameAttribute;
    public String emailAttribute;
    public String filter;

}
