/*
 * An empty marker type, usable as a validation group selector.
 */
package com.zenmetor.managed.app.web.dto.groups;

public interface SyslogChecks {
}
