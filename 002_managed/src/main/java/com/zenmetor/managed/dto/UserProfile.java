/*
 * Holds a user's editable profile, checked under UserProfileChecks, with a class-level rule that
 * the aliases be unique.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.app.web.dto.groups.UserProfileChecks;
import com.zenmetor.managed.validation.UniqueAliases;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

@UniqueAliases(groups = UserProfileChecks.class)
public class UserProfile {

    @NotBlank(message = "Name is required.", groups = UserProfileChecks.class)
    @Size(max = 128, message = "Name cannot be longer than 128 characters", groups = UserProfileChecks.class)
    public String name;

    /**
     * Three rules apply at once, so one bad address can produce more than one message.
     */
    @NotBlank(message = "Email is required.", groups = UserProfileChecks.class)
    @Size(max = 128, message = "Email cannot be longer than 128 characters", groups = UserProfileChecks.class)
    @Email(message = "Email is invalid.", groups = UserProfileChecks.class)
    public String email;
    /**
     * min = 1 rejects an empty string, but Size treats null as valid, so an alias may be left out;
     * the message mentions only the upper limit.
     */
    @Size(min = 1, max = 128, message = "Alias cannot be longer than 128 characters", groups = UserProfileChecks.class)
    public String alias1;
    @Size(min = 1, max = 128, message = "Alias cannot be longer than 128 characters", groups = UserProfileChecks.class)
    public String alias2;
    @Size(min = 1, max = 128, message = "Alias cannot be longer than 128 characters", groups = UserProfileChecks.class)
    public String alias3;

}
