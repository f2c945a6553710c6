/*
 * Empty group of the same simple name that inherits the dto.groups EmailChecks constraints.
 */
package com.zenmetor.managed.app.api.dto.groups;

public interface EmailChecks extends com.zenmetor.managed.dto.groups.EmailChecks {
}
