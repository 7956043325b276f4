/*
 * Runs a caller-supplied poll over and over until a task limit is reached or a nanosecond budget
 * runs out, with time read from an injected clock, and calls an idle action after each poll that
 * reports no work. run stores the start time, the budget and the calling thread as owner.
 * allowsTime reads that shared state, so code running inside the window can check how much time is
 * left. It returns false on any other thread and after the window closes.
 */
package org.zalmeren.wwpg.experimental;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/** Small wall-clock window runner. */
public final class BoundedTaskWindow {
    public record Slice(int completed, int emptyPolls, long elapsedNanos, long longestPollNanos) {}

    private static final Slice EMPTY = new Slice(0, 0, 0L, 0L);
    private final LongSupplier clock;
    private volatile Thread owner;
    private long started;
    private long budget;

    public BoundedTaskWindow(LongSupplier clock) { this.clock = Objects.requireNonNull(clock); }

    /**
     * The elapsed time is compared as a difference, not against an absolute deadline; with
     * started=100 and budget=50, now=149 gives true and now=150 gives false.
     */
    public boolean allowsTime() { return owner == Thread.currentThread() && clock.getAsLong() - started < budget; }

    /** Runs while budget remains. Not reentrant and not safe for concurrent callers; one exclusive owner is enforced. */
    public Slice run(long budgetNanos, int maxTasks, BooleanSupplier poll, Runnable idle) {
        // A budget of zero or less, or a window already open (including a call made from inside
        // poll), returns the shared all-zero EMPTY slice without polling.
        if (budgetNanos <= 0L || owner != null) return EMPTY;
        if (maxTasks < 1) throw new IllegalArgumentException("Task limit must be positive");
        started = clock.getAsLong();
        budget = budgetNanos;
        // Owner is set only after started and budget are stored, so allowsTime becomes true only
        // for a fully set-up window.
        owner = Thread.currentThread();
        int completed = 0, empty = 0;
        long longest = 0L;
        try {
            while (completed < maxTasks && allowsTime()) {
                long before = clock.getAsLong();
                boolean ran = poll.getAsBoolean();
                // Each poll is timed on its own; longest keeps the maximum, whether or not the
                // poll ran a task.
                longest = Math.max(longest, clock.getAsLong() - before);
                if (ran) completed++;
                else {
                    empty++;
                    idle.run();
                }
            }
            return new Slice(completed, empty, clock.getAsLong() - started, longest);
        } finally {
            // Clearing owner in finally closes the window even when poll or idle throws, so later
            // runs are not rejected as already open.
            owner = null;
        }
    }
}
