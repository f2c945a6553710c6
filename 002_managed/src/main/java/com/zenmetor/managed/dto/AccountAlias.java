/*
 * Carries one alias submitted from a form; both of its checks run only when the AliasChecks
 * validation group is requested.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.app.web.dto.groups.AliasChecks;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public class AccountAlias implements Form {
    @NotBlank(message = "Alias is required.", groups = AliasChecks.class)
    @Size(max = 40, message = "Alias cannot be longer than 40 characters.", groups = AliasChecks.class)
    public String alias;
}
