/*
 * The heartbeat drops a sink once isOpen or sendTimestamp returns false.
 */
package com.zenmetor.managed.service;

import java.time.Instant;

/** An open event stream the SseBroadcaster keeps alive and shuts down. */
public interface ClosableSink {
    boolean sendTimestamp(Instant now);

    boolean isOpen();

    void shutdown();
}
