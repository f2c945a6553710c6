/*
 * Builds a view of a passcode grid entity for a given clock and time zone. It copies the ids, the
 * serial number and the owner, formats the expiration and derives an expired flag. A stored
 * expiration of 0 means none: tsExpiration is then null, and isExpired is false.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.managed.f.PasscodeGrid;

import java.time.Instant;
import java.util.TimeZone;

public class PasscodeGridView implements Form {

    public String id;
    public String serialNumber;
    /**
     * JsonInclude with no arguments means ALWAYS, so a null expiration is still written as null.
     */
    @JsonInclude
    @JsonProperty("tsExpiration")
    public FormattedTimestamp tsExpiration;
    public boolean isExpired;
    public String userId;
    public String username;

    public static PasscodeGridView fromPasscodeGridEntity(
            PasscodeGrid grid,
            Instant now,
            TimeZone timeZone) {
        PasscodeGridView passcodeGrid = new PasscodeGridView();
        passcodeGrid.id = grid.id;
        passcodeGrid.serialNumber = grid.serialNumber;
        passcodeGrid.tsExpiration = grid.tsExpiration == 0L ? null : FormattedTimestamp.newInstance(Instant.ofEpochMilli(grid.tsExpiration), now, timeZone);
        // An entry is expired only when its non-zero expiry is at or before now. With now at 1000
        // ms, an expiry of 1000 is expired and an expiry of 1001 is not.
        passcodeGrid.isExpired = grid.tsExpiration == 0L || grid.tsExpiration > now.toEpochMilli() ? false : true;
        // grid.user must be non-null, or this line throws NullPointerException.
        passcodeGrid.userId = grid.user.id;
        passcodeGrid.username = grid.user.username;
        return passcodeGrid;
    }
}
