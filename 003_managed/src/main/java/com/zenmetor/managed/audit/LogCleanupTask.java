/*
 * Prunes two log collections held in a LogStore according to the retention policy in the store's
 * Settings. A scheduler reaches it through isDueAt, which does the work and reports true. run asks
 * the ConfigSource whether cleanup is enabled and turns any failure into a warning, while invoke
 * does the pruning itself. Before pruning, invoke records the cleanup time for both collections,
 * then either deletes entries older than a cutoff or keeps only the newest N.
 */
package com.zenmetor.managed.audit;

import com.zenmetor.managed.f.Settings;

import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogCleanupTask implements Callback, Runnable, ScheduledTask {

    private final static Logger log = LoggerFactory.getLogger(LogCleanupTask.class);

    /**
     * Messages and option keys used by run, filled once by the static block through two chained
     * decode calls.
     */
    private static final String[] strings;

    static {
        final String[] decoded = new String[4];
        // The count returned by the first call is the starting slot for the second, so both
        // segments land in one array.
        final int count = decode(decoded, 0, "", (char) 20, 122);
        decode(decoded, count, "", (char) 31, 81);
        strings = decoded;
    }

    /**
     * Collaborators given at construction; the store is closed at the end of every invoke, and
     * prepare is called at the start of each one.
     */
    private final LogStore store;
    private final TimeSource clock;
    private final ConfigSource options;

    public LogCleanupTask(LogStore store, TimeSource clock, ConfigSource options) {
        this.store = store;
        this.clock = clock;
        this.options = options;
    }

    // Decodes a table of length-prefixed strings; each char is XOR-ed with the key and a rotating mask.
    private static int decode(final String[] out, int count, final String data, char length, final int key) {
        // Starting at -1 lets the loop's pos++ land on 0 for the first segment and later step over
        // each length char read at the bottom of the loop.
        int pos = -1;
        while (true) {
            pos++;
            final char[] chars = data.substring(pos, pos + length).toCharArray();
            int index = 0;
            do {
                chars[index] = (char) (chars[index] ^ (key ^ mask(index)));
                index++;
            } while (index < chars.length);
            out[count++] = new String(chars).intern();
            pos += length;
            if (pos >= data.length()) {
                return count;
            }
            length = data.charAt(pos);
        }
    }

    /**
     * Mask values cycle every 7 chars, so index 9 gets the same mask as index 2.
     */
    private static int mask(final int index) {
        switch (index % 7) {
        case 0:
            return 104;
        case 1:
            return 28;
        case 2:
            return 126;
        case 3:
            return 64;
        case 4:
            return 39;
        case 5:
            return 4;
        default:
            return 117;
        }
    }

    // TaskScheduler asks each pending task on every tick; the clean-up runs then and stays scheduled
    @Override
    public boolean isDueAt(final Instant now) {
        // The clean-up runs on the caller's thread before true is returned.
        this.run();
        return true;
    }

    @Override
    public void run() {
        try {
            // cleanup runs unless the option is present and switched off
            if (!this.options.containsKey(strings[0]) || this.options.isEnabled(strings[3])) {
                this.invoke();
            } else {
                log.debug(strings[1]);
            }
        } catch (final Exception e) {
            // Any exception, including one from invoke, is logged and not rethrown, so isDueAt
            // still returns true.
            log.warn(strings[2], e);
        }
    }

    @Override
    public void invoke() {
        // Try-with-resources closes the store when invoke finishes or throws.
        try (final LogStore store = this.store) {
            store.prepare();

            final Instant now = this.clock.now();
            // Both timestamps are recorded before any deletion, so they are updated even if a
            // later deletion step throws.
            store.markPrimaryCleanup(now);
            store.markSecondaryCleanup(now);
            final Settings settings = store.getSettings();

            int removeMinEntries = 0;
            int removeOlderThanDays = 0;
            final long now_ts = now.toEpochMilli();

            switch (settings.logRetentionPolicy) {
            case DAYS_30:
                removeOlderThanDays = 30;
                break;
            case DAYS_60:
                removeOlderThanDays = 60;
                break;
            case DAYS_90:
                removeOlderThanDays = 90;
                break;
            case ENTRIES_1000:
                removeMinEntries = 1000;
                break;
            case ENTRIES_5000:
                removeMinEntries = 5000;
                break;
            case ENTRIES_10000:
                removeMinEntries = 10000;
                break;
            case ENTRIES_50000:
                removeMinEntries = 50000;
                break;
            case ENTRIES_100000:
                removeMinEntries = 100000;
                break;
            // DAYS_1 falls through into default, which only breaks; a policy not listed here
            // leaves both limits at 0.
            case DAYS_1:
                removeOlderThanDays = 1;
            default:
                break;
            }

            // Only one mode applies: a nonzero day count wins, otherwise the entry count is used,
            // which is 0 for unlisted policies.
            if (removeOlderThanDays > 0) {
                // age-based retention
                final long min_ts = now_ts - TimeUnit.DAYS.toMillis(removeOlderThanDays);
                store.deletePrimaryBefore(min_ts);
                store.deleteSecondaryBefore(min_ts);
            } else {
                // entry-count based retention
                store.keepPrimaryLatest(removeMinEntries);
                store.keepSecondaryLatest(removeMinEntries);
            }
        }

    }

}
