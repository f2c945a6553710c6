/*
 * Empty validation group; validating with it also runs every TypeNameGroup constraint, since
 * Jakarta groups inherit.
 */
package com.zenmetor.managed.api.model.dto.groups;

import com.zenmetor.managed.web.api.dto.groups.TypeNameGroup;

public interface ApplicationCreateGroup extends TypeNameGroup {
}
