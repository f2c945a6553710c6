/*
 * Input for updating a user, validated only under the Versioned group: name and email must be
 * non-blank and at most 128 characters, and the email must be well formed; username is not part of
 * it.
 */
package com.zenmetor.managed.dto2;

import com.zenmetor.managed.dto.marker.Versioned;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public class UserUpdateForm implements Model {

  @NotBlank(message = "Name is required.", groups = Versioned.class)
  @Size(max = 128, message = "Name cannot be longer than 128 characters", groups = Versioned.class)
  public String name;

  @NotBlank(message = "Email is required.", groups = Versioned.class)
  @Size(max = 128, message = "Email cannot be longer than 128 characters", groups = Versioned.class)
  @Email(message = "Email is invalid.", groups = Versioned.class)
  public String email;
}
