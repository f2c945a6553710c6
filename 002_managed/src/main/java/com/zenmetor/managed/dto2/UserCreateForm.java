/*
 * Input for creating a user, checked only under the Importable validation group: username, name
 * and email must each be non-blank and at most 128 characters, the email must also be well formed,
 * and a class-level UniqueUsername constraint applies as well.
 */
package com.zenmetor.managed.dto2;

import com.zenmetor.managed.api.model.form.constraint.UniqueUsername;
import com.zenmetor.managed.dto.marker.Importable;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

@UniqueUsername(groups = Importable.class)
public class UserCreateForm implements Model {

  @NotBlank(message = "Username is required.", groups = Importable.class)
  @Size(max = 128, message = "Username cannot be longer than 128 characters.", groups = Importable.class)
  public String username;

  @NotBlank(message = "Name is required.", groups = Importable.class)
  @Size(max = 128, message = "Name cannot be longer than 128 characters.", groups = Importable.class)
  public String name;

  @NotBlank(message = "Email is required.", groups = Importable.class)
  @Size(max = 128, message = "Email cannot be longer than 128 characters.", groups = Importable.class)
  @Email(message = "Email is invalid.", groups = Importable.class)
  public String email;
}
