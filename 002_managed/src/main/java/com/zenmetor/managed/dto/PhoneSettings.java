/*
 * Holds a phone's display name and number, checked under PhoneChecks by field rules and a
 * class-level rule.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.validation.ValidPhoneNumber;
import com.zenmetor.managed.app.web.dto.validation.ValidPhoneSettings;

import jakarta.validation.constraints.Size;

@ValidPhoneSettings(groups = com.zenmetor.managed.app.web.dto.groups.PhoneChecks.class)
public class PhoneSettings implements Form {
    /**
     * Only a maximum is set, so an empty or null name passes this rule.
     */
    @Size(max = 40, message = "Name cannot be longer than 40 characters.", groups = com.zenmetor.managed.app.web.dto.groups.PhoneChecks.class)
    public String name;

    @ValidPhoneNumber(groups = com.zenmetor.managed.app.web.dto.groups.PhoneChecks.class)
    public String number;
}
