/*
 * Holds one imported user's username, name and email under bean constraints: each must be
 * non-blank and at most 128 characters, and email must also be a well-formed address. Every
 * constraint belongs only to the ImportedUserChecks group, so they run only when that group is
 * requested, as CsvUserImportValidator does.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.groups.ImportedUserChecks;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public class ImportedUser {

    @NotBlank(message = "Username is required.", groups = ImportedUserChecks.class)
    @Size(max = 128, message = "Username cannot be longer than 128 characters.", groups = ImportedUserChecks.class)
    public String username;

    @NotBlank(message = "Name is required.", groups = ImportedUserChecks.class)
    @Size(max = 128, message = "Name cannot be longer than 128 characters.", groups = ImportedUserChecks.class)
    public String name;

    @NotBlank(message = "Email is required.", groups = ImportedUserChecks.class)
    @Size(max = 128, message = "Email cannot be longer than 128 characters.", groups = ImportedUserChecks.class)
    @Email(message = "Email is invalid.", groups = ImportedUserChecks.class)
    public String email;

    /**
     * Values are stored as given; trimming is left to the caller.
     */
    public ImportedUser(final String username, final String name, final String email) {
        this.username = username;
        this.name = name;
        this.email = email;
    }
}
