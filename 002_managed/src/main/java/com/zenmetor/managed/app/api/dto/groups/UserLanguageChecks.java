/*
 * Empty group of the same simple name that inherits the web UserLanguageChecks constraints.
 */
package com.zenmetor.managed.app.api.dto.groups;

public interface UserLanguageChecks extends com.zenmetor.managed.app.web.dto.groups.UserLanguageChecks {
}
