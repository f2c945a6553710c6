/*
 * Turns a TimeZone into a list entry, taking both its name and its offset at the given instant.
 */
package com.zenmetor.managed.dto;

import java.time.Instant;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One time zone as the time zone list shows it, with its offset at the given instant.
 */
public class TimeZoneOption implements Form {
    public String id;
    public String displayName;
    public int offsetMillis;

    public static TimeZoneOption fromTimeZone(final TimeZone timeZone, final Instant now) {
        final TimeZoneOption dto = new TimeZoneOption();
        dto.id = timeZone.getID();
        // Chooses the daylight or standard long English name depending on whether now falls in
        // daylight time, for example Central European Summer Time in July.
        dto.displayName = timeZone.getDisplayName(timeZone.inDaylightTime(java.util.Date.from(now)), TimeZone.LONG, Locale.ENGLISH);
        // The offset includes daylight saving. For example, Europe/Berlin gives 7200000 in July
        // and 3600000 in January.
        dto.offsetMillis = timeZone.getOffset(now.toEpochMilli());
        return dto;
    }
}
