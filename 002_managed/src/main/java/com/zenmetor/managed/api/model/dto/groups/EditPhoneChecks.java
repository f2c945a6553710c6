/*
 * Empty validation group that includes the PhoneChecks constraints through inheritance.
 */
package com.zenmetor.managed.api.model.dto.groups;

import com.zenmetor.managed.app.web.dto.groups.PhoneChecks;

public interface EditPhoneChecks extends PhoneChecks {
}
