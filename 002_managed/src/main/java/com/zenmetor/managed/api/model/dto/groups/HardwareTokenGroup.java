/*
 * Empty validation group that runs both HardwareTokenRequestGroup and AliasChecks constraints,
 * since it extends both.
 */
package com.zenmetor.managed.api.model.dto.groups;

import com.zenmetor.managed.app.web.dto.groups.AliasChecks;
import com.zenmetor.managed.web.api.dto.groups.HardwareTokenRequestGroup;

public interface HardwareTokenGroup extends HardwareTokenRequestGroup, AliasChecks {
}
