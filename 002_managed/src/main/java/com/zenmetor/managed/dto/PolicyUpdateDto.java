/*
 * Policy settings form for updates; its checks, including the class-level ValidPolicyUpdate
 * constraint, run only when PolicyUpdateGroup is validated.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.app.api.dto.groups.PolicyUpdateGroup;
import com.zenmetor.managed.app.api.dto.validation.ValidPolicyUpdate;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

@ValidPolicyUpdate(groups = PolicyUpdateGroup.class)
public class PolicyUpdateDto extends PolicySettingsDto {
  /**
   * Must contain a non-whitespace character and be at most 40 characters long.
   */
  @NotBlank(message = "Policy name is required.", groups = PolicyUpdateGroup.class)
  @Size(max = 40, message = "Policy name cannot be longer than 40 characters.",
      groups = PolicyUpdateGroup.class)
  public String name;

  @Size(max = 255, message = "Policy description cannot be longer than 255 characters.",
      groups = PolicyUpdateGroup.class)
  public String description;

}
