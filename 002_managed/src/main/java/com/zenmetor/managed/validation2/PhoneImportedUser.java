/*
 * Adds a phone number to ImportedUser, checked by ValidPhoneNumber in the same ImportedUserChecks
 * group, so one group validation covers all four columns of a row.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.validation.ValidPhoneNumber;
import com.zenmetor.managed.groups.ImportedUserChecks;

public class PhoneImportedUser extends ImportedUser {

    @ValidPhoneNumber(groups = ImportedUserChecks.class)
    public String phoneNumber;

    public PhoneImportedUser(final String username, final String name, final String email, final String phoneNumber) {
        super(username, name, email);
        this.phoneNumber = phoneNumber;
    }
}
