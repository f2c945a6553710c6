/*
 * Carries one required name, validated under NameChecks by a class-level check and field limits.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.web.api.dto.groups.NameChecks;
import com.zenmetor.managed.validation.NameFormValidation;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

@NameFormValidation(groups = NameChecks.class)
public class NameForm implements Form {
    /**
     * NotBlank rejects null, empty and whitespace-only values; Size caps the name at 128
     * characters.
     */
    @NotBlank(message = "Name is required.", groups = NameChecks.class)
    @Size(max = 128, message = "Name cannot be longer than 128 characters", groups = NameChecks.class)
    public String name;
}
