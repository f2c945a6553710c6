package com.zenmetor.managed.validation2;

import com.zenmetor.managed.groups.Marker22;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public class ImportedUser {

    @NotBlank(message = "Username is required.", groups = Marker22.class)
    @Size(max = 128, message = "Username cannot be longer than 128 characters.", groups = Marker22.class)
    public String username;

    @NotBlank(message = "Name is required.", groups = Marker22.class)
    @Size(max = 128, message = "Name cannot be longer than 128 characters.", groups = Marker22.class)
    public String name;

    @NotBlank(message = "Email is required.", groups = Marker22.class)
    @Size(max = 128, message = "Email cannot be longer than 128 characters.", groups = Marker22.class)
    @Email(message = "Email is invalid.", groups = Marker22.class)
    public String email;

    public ImportedUser(final String username, final String name, final String email) {
        this.username = username;
        this.name = name;
        this.email = email;
    }
}
