/*
 * Empty validation group that includes the UserChecks constraints through inheritance.
 */
package com.zenmetor.managed.api.model.dto.groups;

import com.zenmetor.managed.web.api.dto.groups.UserChecks;

public interface CreateUserChecks extends UserChecks {
}
