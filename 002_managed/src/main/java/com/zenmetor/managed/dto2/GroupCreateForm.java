/*
 * Input for creating a group, checked only when the Exportable group is validated: a non-blank
 * name up to 40 characters, an optional description up to 256, and a class-level unique-name
 * check.
 */
package com.zenmetor.managed.dto2;

import com.zenmetor.managed.api.model.form.constraint.UniqueName;
import com.zenmetor.managed.dto.marker.Exportable;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

@UniqueName(groups = Exportable.class)
public class GroupCreateForm implements Model {

  @NotBlank(message = "Group name is required.", groups = Exportable.class)
  @Size(max = 40, message = "Group name cannot be longer than 40 characters.", groups = Exportable.class)
  public String name;

  @Size(max = 256, message = "Group description cannot be longer than 256 characters.", groups = Exportable.class)
  public String description;
}
