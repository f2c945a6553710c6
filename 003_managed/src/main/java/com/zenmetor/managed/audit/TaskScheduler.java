/*
 * Polls queued ScheduledTask objects every ten seconds on one shared daemon executor. A task is
 * removed once isDueAt answers false or throws. Each TaskScheduler instance registers its own
 * fixed-rate job that polls its own queue. schedule() only appends to the concurrent queue, and
 * the polling thread removes entries while it iterates, which ConcurrentLinkedQueue permits. When
 * ManagedState.getEntities() is non-null, a run stops after the first task and removes it only if
 * its isDueAt threw.
 */
package com.zenmetor.managed.audit;

import com.zenmetor.managed.f.ManagedEntity;

import java.time.Duration;
import java.time.Instant;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskScheduler implements TaskQueue {
    private static final Logger LOG = LoggerFactory.getLogger(TaskScheduler.class);
    /**
     * Used as both the initial delay and the period, so the first run starts ten seconds after
     * construction.
     */
    private static final Duration INTERVAL = Duration.ofSeconds(10);
    /**
     * Shared by every instance. Its threads are daemon threads, so pending polls never keep the
     * JVM alive.
     */
    private static final ScheduledExecutorService SCHEDULER;
    /**
     * Per-instance queue. Iteration is weakly consistent, so a task added during a run may be
     * polled in that run or in the next one.
     */
    private final Queue<ScheduledTask> pending = new ConcurrentLinkedQueue<>();
    /**
     * Seven strings. Index 5 names the executor threads, and the other six are log messages for
     * the polling job and schedule().
     */
    private static final String[] STRINGS;

    // the log messages are stored encoded in two tables and decoded once on class load
    static {
        String[] decoded = new String[7];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Length of the first table's first chunk. Later lengths come from the char that follows
        // each chunk.
        char chunkLength = '\u001f';
        // XOR key for the first table. The second table changes it, so the same mask cycle gives
        // different output for each table.
        int key = 5;
        boolean secondTable = false;
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask repeats over seven positions, so index 10 gives 10 % 7 = 3 and mask 58,
                // which is then XORed with key.
                switch (index % 7) {
                    case 0:
                        mask = 50;
                        break;
                    case 1:
                        mask = 83;
                        break;
                    case 2:
                        mask = 73;
                        break;
                    case 3:
                        mask = 58;
                        break;
                    case 4:
                        mask = 93;
                        break;
                    case 5:
                        mask = 8;
                        break;
                    default:
                        mask = 81;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
            } else if (!secondTable) {
                packed = "";
                packedLength = packed.length();
                chunkLength = '\u0018';
                offset = -1;
                key = 106;
                secondTable = true;
            } else {
                break;
            }
        }
        STRINGS = decoded;
        // Built after STRINGS because the thread factory's naming pattern is STRINGS[5].
        SCHEDULER = new ScheduledThreadPoolExecutor(
                0,
                new BasicThreadFactory.Builder()
                        .namingPattern(STRINGS[5])
                        .daemon(true)
                        .build()
        );
    }

    /**
     * Each construction adds another fixed-rate job to the shared executor. The returned future is
     * discarded, so the job and this instance's queue stay alive while the executor runs.
     */
    public TaskScheduler() {
        SCHEDULER.scheduleAtFixedRate(
                () -> {
                    // Read once per run, so a change to the shared array takes effect on the next
                    // run.
                    ManagedEntity[] managedEntities = ManagedState.getEntities();
                    LOG.debug(STRINGS[0]);
                    // Keeps exceptions from leaving the job. With scheduleAtFixedRate, an
                    // exception that escapes would suppress every later run.
                    try {
                        for (ScheduledTask scheduledTask : pending) {
                            LOG.debug(STRINGS[6], scheduledTask);
                            try {
                                // Each task gets its own Instant.now(), so tasks later in a run
                                // see slightly later times.
                                boolean isDueAt = scheduledTask.isDueAt(Instant.now());
                                // With a non-null array the whole run ends here after one task,
                                // and that task stays queued.
                                if (managedEntities != null) {
                                    return;
                                }
                                // a task that answers false is done and leaves the queue
                                if (!isDueAt) {
                                    LOG.debug(STRINGS[2], scheduledTask);
                                    pending.remove(scheduledTask);
                                }
                            } catch (Exception e) {
                                LOG.warn(STRINGS[1], e);
                                pending.remove(scheduledTask);
                            }
                            // Reached with a non-null array only when the first task threw, since
                            // otherwise the run already returned above.
                            if (managedEntities != null) {
                                break;
                            }
                        }
                    }
                    catch (Exception e) {
                        LOG.error(STRINGS[4], e);
                    }
                },
                INTERVAL.toMillis(), INTERVAL.toMillis(), TimeUnit.MILLISECONDS
        );
    }

    @Override
    public void schedule(ScheduledTask scheduledTask) {
        LOG.debug(STRINGS[3], scheduledTask);
        pending.add(scheduledTask);
    }
}
