/*
 * Task that is polled with the current time. TaskScheduler keeps it queued while isDueAt returns
 * true.
 */
package com.zenmetor.managed.audit;

import java.time.Instant;

public interface ScheduledTask {
    boolean isDueAt(Instant now);
}
