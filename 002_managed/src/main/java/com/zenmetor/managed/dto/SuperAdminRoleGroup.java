/*
 * Holds the super administrator role group, which must be non-blank when LdapValidationGroup is
 * validated.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.web.api.dto.groups.LdapValidationGroup;

import jakarta.validation.constraints.NotBlank;

public class SuperAdminRoleGroup {

    @NotBlank(message = "Super Administrator Role Group is required", groups=LdapValidationGroup.class)
    public String superAdministrator;

}
