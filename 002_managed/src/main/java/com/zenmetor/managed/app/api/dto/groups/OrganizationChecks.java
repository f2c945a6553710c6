/*
 * Empty validation group that includes the BrandingChecks constraints through inheritance.
 */
package com.zenmetor.managed.app.api.dto.groups;

import com.zenmetor.managed.app.web.dto.groups.BrandingChecks;

public interface OrganizationChecks extends BrandingChecks {
}
