/*
 * Holds endpoint pairs in the order they were added and drains them in slices limited by an entry
 * count and a time budget, both measured with a caller-supplied clock. Each entry gets an
 * increasing order number. When a priority predicate splits the queue into urgent and normal runs,
 * that number lets the leftover entries be merged back into their original order. During a drain,
 * the last traced component is remembered. An endpoint already inside it counts as covered instead
 * of being traced again, and an invalid or finished part drops it. The urgent streak carries over
 * from one drain to the next.
 */
package org.zalmeren.wwpg.experimental;

import java.util.ArrayDeque;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

/** Ordered queue of endpoint pairs that is drained in bounded restoration slices. */
public final class RestorationQueue<N, P> {
    /**
     * The order field comes from nextOrder and is read only when the urgent and normal runs are
     * merged back.
     */
    private record Entry<N, P>(N first, N second, P part, long order) {
    }

    /** Counts and timings for one drained restoration slice. */
    public record Slice(int processed, int traversed, int covered, int discarded, long elapsedNanos,
                        long longestEntryNanos, int prioritized) {
    }

    private final ArrayDeque<Entry<N, P>> entries = new ArrayDeque<>();
    private long nextOrder;
    /**
     * Counts consecutive urgent picks, capped at 3. It is kept across drain calls, so the
     * urgent/normal alternation continues into the next slice.
     */
    private int priorityStreak;

    public void add(final N first, final N second, final P part) {
        // Post-increment gives each entry a unique order that is larger than any earlier one.
        entries.addLast(new Entry<>(first, second, part, nextOrder++));
    }

    public int size() {
        return entries.size();
    }

    /** Visits both endpoints of every queued entry together with its part. */
    public void visitEndpoints(final BiConsumer<N, P> visitor) {
        for (final var entry : entries) {
            visitor.accept(entry.first, entry.part);
            visitor.accept(entry.second, entry.part);
        }
    }

    public Slice drain(final int maxEntries, final long budgetNanos, final LongSupplier clock,
            final Predicate<P> valid, final Function<N, Set<N>> trace, final Predicate<P> finish) {
        return drain(maxEntries, budgetNanos, clock, valid, trace, finish, null);
    }

    /**
     * Processes at least one entry, then stops at an entry boundary once the entry limit or the time budget is
     * reached. Remaining entries keep their original order.
     */
    public Slice drain(final int maxEntries, final long budgetNanos, final LongSupplier clock,
            final Predicate<P> valid, final Function<N, Set<N>> trace, final Predicate<P> finish,
            final Predicate<P> priority) {
        // A zero or negative limit would stop the loop before the first entry runs, so it is
        // rejected before anything is split or removed.
        if (maxEntries < 1 || budgetNanos < 1L) {
            throw new IllegalArgumentException("Positive restoration budget required");
        }
        final var start = clock.getAsLong();
        var longest = 0L;
        var processed = 0;
        var traversed = 0;
        var covered = 0;
        var discarded = 0;
        var prioritized = 0;
        ArrayDeque<Entry<N, P>> urgent = null;
        ArrayDeque<Entry<N, P>> normal = null;
        if (priority != null) {
            urgent = new ArrayDeque<>();
            normal = new ArrayDeque<>();
            // Iterating in deque order keeps each run sorted by order, which the merge below
            // depends on.
            for (final var entry : entries) {
                (priority.test(entry.part) ? urgent : normal).addLast(entry);
            }
            entries.clear();
        }
        var traversedComponent = Set.<N>of();
        try {
            // The processed == 0 short-circuit means the first entry always runs and the clock is
            // not checked for it. Example: budget 100, start 0, and the clock reads 120 after one
            // entry, so exactly one entry is processed.
            while ((priority == null ? !entries.isEmpty() : !urgent.isEmpty() || !normal.isEmpty())
                    && processed < maxEntries && (processed == 0 || clock.getAsLong() - start < budgetNanos)) {
                final Entry<N, P> entry;
                if (priority == null) {
                    entry = entries.removeFirst();
                } else if (!urgent.isEmpty() && (normal.isEmpty() || priorityStreak < 3)) {
                    entry = urgent.removeFirst();
                    prioritized++;
                    priorityStreak = Math.min(3, priorityStreak + 1);
                } else {
                    entry = normal.removeFirst();
                    priorityStreak = 0;
                }
                final var entryStart = clock.getAsLong();
                if (!valid.test(entry.part)) {
                    // An invalid part counts both endpoints as discarded. The cached component is
                    // cleared so the next entry does not rely on it.
                    discarded += 2;
                    traversedComponent = Set.of();
                } else {
                    // Only the most recent traced set is checked. If the second endpoint is
                    // traced, that new set replaces the first one's set.
                    if (traversedComponent.contains(entry.first)) {
                        covered++;
                    } else {
                        traversedComponent = trace.apply(entry.first);
                        traversed++;
                    }
                    if (traversedComponent.contains(entry.second)) {
                        covered++;
                    } else {
                        traversedComponent = trace.apply(entry.second);
                        traversed++;
                    }
                    // Once a part finishes, the next entry starts without a cached component.
                    if (finish.test(entry.part)) {
                        traversedComponent = Set.of();
                    }
                }
                // Per-entry time includes the validity, trace and finish callbacks.
                longest = Math.max(longest, clock.getAsLong() - entryStart);
                processed++;
            }
        } catch (final Throwable exception) {
            if (priority != null) {
                // A callback threw. The untaken entries are merged back before rethrowing so they
                // are not lost. The entry being processed was already removed and is not
                // re-queued.
                final var restored = new ArrayDeque<Entry<N, P>>(urgent.size() + normal.size() + entries.size());
                while (!urgent.isEmpty() || !normal.isEmpty()) {
                    // Takes whichever run has the lower head order. Each run is already sorted, so
                    // the result is in original order.
                    final var takeUrgent = normal.isEmpty()
                            || !urgent.isEmpty() && urgent.peekFirst().order < normal.peekFirst().order;
                    restored.addLast((takeUrgent ? urgent : normal).removeFirst());
                }
                // Anything added to entries while draining (the split had emptied it) goes after
                // the merged leftovers.
                restored.addAll(entries);
                entries.clear();
                entries.addAll(restored);
            }
            throw exception;
        }
        if (priority != null) {
            // Same merge as on failure, run after a normal finish.
            final var restored = new ArrayDeque<Entry<N, P>>(urgent.size() + normal.size() + entries.size());
            while (!urgent.isEmpty() || !normal.isEmpty()) {
                final var takeUrgent = normal.isEmpty()
                        || !urgent.isEmpty() && urgent.peekFirst().order < normal.peekFirst().order;
                restored.addLast((takeUrgent ? urgent : normal).removeFirst());
            }
            restored.addAll(entries);
            entries.clear();
            entries.addAll(restored);
        }
        // The elapsed time is read again here, so it also covers the final merge.
        return new Slice(processed, traversed, covered, discarded, clock.getAsLong() - start, longest, prioritized);
    }
}
