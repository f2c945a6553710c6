/*
 * Login form whose username and password must both be non-blank when CredentialsGroup is
 * validated.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.web.api.dto.groups.CredentialsGroup;
import jakarta.validation.constraints.NotBlank;

public class Credentials implements Form {

  @NotBlank(message = "A username is required.", groups = {CredentialsGroup.class})
  public String username;

  @NotBlank(message = "A password is required.", groups = {CredentialsGroup.class})
  public String password;

}
