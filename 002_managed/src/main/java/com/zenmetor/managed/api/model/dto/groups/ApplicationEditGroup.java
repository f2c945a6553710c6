/*
 * Empty validation group that pulls in the NameChecks constraints by extending that group.
 */
package com.zenmetor.managed.api.model.dto.groups;

import com.zenmetor.managed.web.api.dto.groups.NameChecks;

public interface ApplicationEditGroup extends NameChecks {
}
