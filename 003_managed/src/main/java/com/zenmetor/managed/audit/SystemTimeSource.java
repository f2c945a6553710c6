/*
 * Answers time questions from the system clock and the JVM's default zone. The set of all
 * available zones is built once at construction and shared as an unmodifiable set, while the
 * default zone is read afresh on each call.
 */
package com.zenmetor.managed.audit;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

public class SystemTimeSource implements TimeSource {

    private final Set<TimeZone> zones = ZoneId.getAvailableZoneIds().stream()
            .map(TimeZone::getTimeZone)
            .collect(Collectors.toUnmodifiableSet());

    @Override
    public Instant now() {
        return Instant.now();
    }

    @Override
    public TimeZone defaultZone() {
        return TimeZone.getDefault();
    }

    @Override
    public Set<TimeZone> availableZones() {
        return zones;
    }
}
