/*
 * Carries a user's username, name and email, each required and capped at 128 characters, plus a
 * class-level check, all run in the UserChecks group.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.web.api.dto.groups.UserChecks;
import com.zenmetor.managed.validation.UserFormValidation;
import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

@UserFormValidation(groups = UserChecks.class)
public class UserForm implements Form {
    @NotBlank(message = "Username is required.", groups = UserChecks.class)
    @Size(max = 128, message = "Username cannot be longer than 128 characters.", groups = UserChecks.class)
    public String username;

    /**
     * Whitespace-only names fail NotBlank, so a name needs at least one visible character.
     */
    @NotBlank(message = "Name is required.", groups = UserChecks.class)
    @Size(max = 128, message = "Name cannot be longer than 128 characters.", groups = UserChecks.class)
    public String name;

    /**
     * Email must be non-blank, at most 128 characters and well-formed under Email; each failing
     * constraint adds its own message.
     */
    @NotBlank(message = "Email is required.", groups = UserChecks.class)
    @Size(max = 128, message = "Email cannot be longer than 128 characters.", groups = UserChecks.class)
    @Email(message = "Email is invalid.", groups = UserChecks.class)
    public String email;
}
