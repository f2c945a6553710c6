/*
 * Empty group that runs both the PortalChecks and the web LdapChecks constraints through
 * inheritance.
 */
package com.zenmetor.managed.app.api.dto.groups;

import com.zenmetor.managed.app.web.dto.groups.LdapChecks;
import com.zenmetor.managed.dto.groups.PortalChecks;

public interface EnrollmentPortalChecks extends PortalChecks, LdapChecks {
}
