/*
 * Supplies the current instant and the time zones; zoneById returns the zone whose ID matches
 * exactly and falls back to defaultZone when none does.
 */
package com.zenmetor.managed.audit;

import java.time.Instant;
import java.util.Set;
import java.util.TimeZone;

public interface TimeSource {

    public Instant now();

    public TimeZone defaultZone();
    public Set<TimeZone> availableZones();

    public default TimeZone zoneById(final String id) {
        return availableZones().stream()
                .filter(z -> z.getID().equals(id))
                .findFirst()
                .orElse(defaultZone());
    }
}
