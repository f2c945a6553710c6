/*
 * Single-method contract for handing a ClosableSink over to the broadcaster.
 */
package com.zenmetor.managed.service;

/** Keeps the open event streams alive with a periodic timestamp and shuts them down when the server stops. */
public interface SseBroadcaster {
    void register(ClosableSink sink);
}
