/*
 * Traces a list of roots in index order, counting how many roots needed a trace and how many were
 * already inside the last traced set. The afterRoot predicate receives each root's index, and when
 * it returns true the remembered set is cleared so the next root is traced anew.
 */
package org.zalmeren.wwpg.experimental;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntPredicate;

/** Traces roots in order, skipping roots already covered by the last traced component. */
public final class RestorationRoots {
    private RestorationRoots() {
    }

    public record Counts(int traversed, int covered) {
    }

    public static <N> Counts drain(final List<N> roots, final Function<N, Set<N>> trace) {
        // Never clears, so each root is compared only with the most recently traced set.
        return drain(roots, trace, ignored -> false);
    }

    /**
     * A boundary discards the current component before the next root.
     */
    public static <N> Counts drain(final List<N> roots, final Function<N, Set<N>> trace,
            final IntPredicate afterRoot) {
        var component = Set.<N>of();
        var traversed = 0;
        var covered = 0;
        for (var index = 0; index < roots.size(); index++) {
            final var root = roots.get(index);
            // Only the latest set is kept. Example: for roots A, B, A where B's trace lacks A, A
            // is traced twice and covered stays 0.
            if (component.contains(root)) {
                covered++;
            } else {
                component = trace.apply(root);
                traversed++;
            }
            if (afterRoot.test(index)) {
                component = Set.of();
            }
        }
        return new Counts(traversed, covered);
    }
}
