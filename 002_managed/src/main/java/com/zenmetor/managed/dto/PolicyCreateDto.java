/*
 * Policy settings form for creation; its checks, including the class-level ValidUniqueUsername
 * constraint, run only when PolicyCreateGroup is validated.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.app.api.dto.groups.PolicyCreateGroup;
import com.zenmetor.managed.validation.ValidUniqueUsername;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

@ValidUniqueUsername(groups = PolicyCreateGroup.class)
public class PolicyCreateDto extends PolicySettingsDto {
  /**
   * Must contain a non-whitespace character and be at most 40 characters long.
   */
  @NotBlank(message = "Policy name is required.", groups = PolicyCreateGroup.class)
  @Size(max = 40, message = "Policy name cannot be longer than 40 characters.",
      groups = PolicyCreateGroup.class)
  public String name;

  @Size(max = 255, message = "Policy description cannot be longer than 255 characters.",
      groups = PolicyCreateGroup.class)
  public String description;
}
