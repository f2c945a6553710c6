/*
 * Form with one email field: its blank, length (at most 128 characters) and address-format checks
 * run only when validation is invoked with the EmailChecks group.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.dto.groups.EmailChecks;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public class EmailForm implements Form {
    @NotBlank(message = "Email is required.", groups = EmailChecks.class)
    @Size(max = 128, message = "Email cannot be longer than 128 characters.", groups = EmailChecks.class)
    @Email(message = "Email is invalid.", groups = EmailChecks.class)
    public String email;
}
