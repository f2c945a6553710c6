/*
 * Empty validation group whose use runs every NtpChecks constraint through group inheritance.
 */
package com.zenmetor.managed.api.model.dto.groups;

import com.zenmetor.managed.app.web.dto.groups.NtpChecks;

public interface BYODManaged extends NtpChecks {
}
