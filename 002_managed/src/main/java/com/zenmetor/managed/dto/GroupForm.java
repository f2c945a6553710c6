/*
 * Carries a group name and optional description, validated in the GroupChecks group by per-field
 * limits and a class-level check.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.web.api.dto.groups.GroupChecks;
import com.zenmetor.managed.validation.GroupFormValidation;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

@GroupFormValidation(groups = GroupChecks.class)
public class GroupForm implements Form {
    /**
     * Null, empty or whitespace-only names fail; up to 40 characters pass.
     */
    @NotBlank(message = "Group name is required.", groups =  GroupChecks.class)
    @Size(max = 40, message = "Group name cannot be longer than 40 characters.", groups =  GroupChecks.class)
    public String name;

    /**
     * With no NotBlank, a null or empty description passes; only lengths over 256 fail.
     */
    @Size(max = 256, message = "Group description cannot be longer than 256 characters.", groups =  GroupChecks.class)
    public String description;
}
