/*
 * Adds calendar months to an Instant through a Calendar in the default time zone and locale. For a
 * Gregorian default, Calendar.add clamps the day, so January 31 plus one month lands on the last
 * day of February.
 */
package com.zenmetor.managed.otp;

import java.time.Instant;
import java.util.Calendar;
import java.util.Date;

public final class TimeUtils {
    private TimeUtils() {
        throw new AssertionError();
    }

    public static Instant addMonthsToInstant(Instant instant, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(instant.toEpochMilli()));
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime().toInstant();
    }
}
