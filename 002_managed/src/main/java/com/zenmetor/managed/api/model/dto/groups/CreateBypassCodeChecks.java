/*
 * Empty group that inherits, and so runs, the BypassCodeRequestGroup constraints.
 */
package com.zenmetor.managed.api.model.dto.groups;

import com.zenmetor.managed.web.api.dto.groups.BypassCodeRequestGroup;

public interface CreateBypassCodeChecks extends BypassCodeRequestGroup {
}
