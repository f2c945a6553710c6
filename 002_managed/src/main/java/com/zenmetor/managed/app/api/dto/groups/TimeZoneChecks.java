/*
 * Empty validation group that includes the IdentifierChecks constraints through inheritance.
 */
package com.zenmetor.managed.app.api.dto.groups;

import com.zenmetor.managed.app.web.dto.groups.IdentifierChecks;

public interface TimeZoneChecks extends IdentifierChecks {
}
