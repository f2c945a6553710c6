/*
 * Input for updating a group, checked only under the Auditable validation group: name (up to 40
 * characters) and description (up to 256) must both be non-blank, and a class-level
 * ValidGroupUpdate rule also applies.
 */
package com.zenmetor.managed.dto2;

import com.zenmetor.managed.api.model.form.constraint.ValidGroupUpdate;
import com.zenmetor.managed.dto.marker.Auditable;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

@ValidGroupUpdate(groups = Auditable.class)
public class GroupUpdateForm implements Model {

  @NotBlank(message = "Group name is required.", groups = Auditable.class)
  @Size(max = 40, message = "Group name cannot be longer than 40 characters.", groups = Auditable.class)
  public String name;

  @NotBlank(message = "Group description is required.", groups = Auditable.class)
  @Size(max = 256, message = "Group description cannot be longer than 256 characters.", groups = Auditable.class)
  public String description;
}
