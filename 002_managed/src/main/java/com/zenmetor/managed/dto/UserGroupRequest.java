/*
 * Holds a user group's name and description; its checks run only under UserGroupChecks.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.app.web.dto.groups.UserGroupChecks;
import com.zenmetor.managed.validation.UniqueUsername;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/**
 * The class-level UniqueUsername rule is applied to the whole object, not to one field.
 */
@UniqueUsername(groups = UserGroupChecks.class)
public class UserGroupRequest implements Form {

    @NotBlank(message = "Group name is required.", groups = UserGroupChecks.class)
    @Size(max = 40, message = "Group name cannot be longer than 40 characters.", groups = UserGroupChecks.class)
    public String name;

    /**
     * Description has only a maximum, so it may be null or empty.
     */
    @Size(max = 256, message = "Group description cannot be longer than 256 characters.", groups = UserGroupChecks.class)
    public String description;

}
