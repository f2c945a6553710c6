/*
 * Declares a log store whose work is scoped to the calling thread. Callers bind an EntityManager
 * with open() or prepare(), run the clean-up members inside that scope, then call close() to
 * commit and release it. Extending AutoCloseable lets try-with-resources make sure close() runs.
 */
package com.zenmetor.managed.audit;

import jakarta.persistence.EntityManager;

import java.time.Instant;

/**
 * A ManagedRepository whose EntityManager is bound to the calling thread between open() (or
 * prepare()) and close(), plus the members the periodic log clean-up uses.
 */
public interface LogStore extends ManagedRepository, AutoCloseable {
    /** Binds an EntityManager to the calling thread. */
    void open();

    /** The EntityManager bound to the calling thread, or null. */
    EntityManager getEntityManager();

    /** Commits what is still active and releases the thread's EntityManager. */
    @Override
    void close();

    /** Opens and begins the transaction the clean-up runs in. */
    void prepare();

    /**
     * Takes an Instant, whereas the delete members below take a long timestamp.
     */
    void markPrimaryCleanup(Instant now);
    void markSecondaryCleanup(Instant now);

    /** Deletes user logs (primary) or admin logs (secondary) created before the timestamp. */
    void deletePrimaryBefore(long timestamp);
    void deleteSecondaryBefore(long timestamp);

    /** Keeps only the newest count user logs (primary) or admin logs (secondary). */
    void keepPrimaryLatest(int count);
    void keepSecondaryLatest(int count);
}
