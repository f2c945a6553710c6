/*
 * LDAP directory settings. The bind block is validated in cascade through @Valid, and under
 * LdapValidationGroup baseDn must be non-blank and usernameAttribute must contain a non-whitespace
 * character.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.web.api.dto.groups.LdapValidationGroup;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

public class LdapSettings implements Form {

    @Valid
    public BindConfig bind;

    @NotBlank(message = "Base DN is required", groups=LdapValidationGroup.class)
    public String baseDn;

    /**
     * Pattern treats null as valid, so a missing attribute passes; only whitespace-only text such
     * as three spaces fails.
     */
    @Pattern(regexp=".*\\S+.*", message = "Username attribute must not be empty", groups = LdapValidationGroup.class)
    public String usernameAttribute;

    public String filter;

}
