/*
 * Empty validation group that includes the UserGroupChecks constraints through inheritance.
 */
package com.zenmetor.managed.api.model.dto.groups;

import com.zenmetor.managed.app.web.dto.groups.UserGroupChecks;

public interface UpdateGroupValidationGroup extends UserGroupChecks {
}
