/*
 * Empty validation group that includes the UserProfileChecks constraints through inheritance.
 */
package com.zenmetor.managed.api.model.dto.groups;

import com.zenmetor.managed.app.web.dto.groups.UserProfileChecks;

public interface UpdateUserChecks extends UserProfileChecks {
}
