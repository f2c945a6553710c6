/*
 * Decides the time-of-day policy effect for PolicySettings from the current instant of a
 * TimeSource. With the time policy off it enforces. Otherwise it asks the weekly schedule about
 * the local weekday and second of day, and falls back to the no-match effect when the schedule
 * gives none.
 */
package com.zenmetor.managed.policy;

import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.f.PolicySettings;
import com.zenmetor.managed.f.PolicySettings.PolicyEffect;
import com.zenmetor.managed.otp.WeeklySchedule;

import java.time.ZonedDateTime;

public class TimePolicyEvaluator {

    private final TimeSource timeService;

    private TimePolicyEvaluator(final TimeSource timeService) {
        this.timeService = timeService;
    }

    public static TimePolicyEvaluator with(final TimeSource timeService) {
        return new TimePolicyEvaluator(timeService);
    }

    public PolicyEffect getTimeEffect(final PolicySettings settings) {
        if (!settings.timePolicyEnabled) {
            return PolicyEffect.ENFORCE;
        }

        // The instant is read in the configured zone, so at 14:30:00 local time the schedule,
        // parsed again on each call, is asked about second 52200 of that weekday.
        final ZonedDateTime now = timeService.now().atZone(timeService.zoneById(settings.timePolicyTimeZone).toZoneId());
        final PolicyEffect effect = WeeklySchedule.fromString(settings.timePolicyStatement)
                .effectAt(now.getDayOfWeek(), now.toLocalTime().toSecondOfDay());
        return effect != null ? effect : settings.timePolicyNoStatementMatchEffect;
    }
}
