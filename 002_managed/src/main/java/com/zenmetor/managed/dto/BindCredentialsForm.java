/*
 * Holds a bind DN and password on top of the fields inherited from BindConfig.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.web.api.dto.groups.BindCredentialsChecks;
import jakarta.validation.constraints.NotBlank;

public class BindCredentialsForm extends BindConfig {
    /**
     * Checked only when the BindCredentialsChecks group is active; password has no constraint.
     */
    @NotBlank(message = "Bind DN is required", groups = BindCredentialsChecks.class)
    public String dn;
    public String password;
}
