/*
 * Pairs the selected time zone with the list of choices. Both are stored as passed, not copied.
 */
package com.zenmetor.managed.dto;

import java.util.List;

public class TimeZoneSettings implements Form {
    public TimeZoneOption timeZone;
    public List<TimeZoneOption> availableTimeZones;

    public TimeZoneSettings(final TimeZoneOption timeZone, final List<TimeZoneOption> availableTimeZones) {
        this.timeZone = timeZone;
        this.availableTimeZones = availableTimeZones;
    }
}
