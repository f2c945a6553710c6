/*
 * Empty validation group that includes the GroupChecks constraints through inheritance.
 */
package com.zenmetor.managed.api.model.dto.groups;

import com.zenmetor.managed.web.api.dto.groups.GroupChecks;

public interface CreateGroupValidationGroup extends GroupChecks {
}
