/*
 * Policy settings form checked by the class-level TimeServiceValid constraint in
 * PolicyValidationGroup, adding no fields.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.app.api.dto.groups.PolicyValidationGroup;
import com.zenmetor.managed.validation.TimeServiceValid;

@TimeServiceValid(groups = PolicyValidationGroup.class)
public class PolicyValidationDto extends PolicySettingsDto {

}
