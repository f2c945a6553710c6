/*
 * Empty validation group that includes the FieldChecks constraints through inheritance.
 */
package com.zenmetor.managed.app.api.dto.groups;

import com.zenmetor.managed.dto.groups.FieldChecks;

public interface EnrollmentPortalConnectionChecks extends FieldChecks {
}
