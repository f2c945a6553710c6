/*
 * Empty validation group that includes the SyslogChecks constraints through inheritance.
 */
package com.zenmetor.managed.app.api.dto.groups;

import com.zenmetor.managed.app.web.dto.groups.SyslogChecks;

public interface LogChecks extends SyslogChecks {
}
