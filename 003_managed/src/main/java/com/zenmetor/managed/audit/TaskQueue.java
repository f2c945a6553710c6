/*
 * Accepts ScheduledTask instances for later periodic polling.
 */
package com.zenmetor.managed.audit;

public interface TaskQueue {
    void schedule(ScheduledTask scheduledTask);
}
