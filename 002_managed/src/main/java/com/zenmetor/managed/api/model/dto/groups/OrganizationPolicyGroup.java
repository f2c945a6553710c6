/*
 * Empty validation group that includes the PolicyValidationGroup constraints through inheritance.
 */
package com.zenmetor.managed.api.model.dto.groups;

import com.zenmetor.managed.app.api.dto.groups.PolicyValidationGroup;

public interface OrganizationPolicyGroup extends PolicyValidationGroup {
}
