/*
 * Fixes the timing of one solve as a game tick, the seconds per tick and the substep count, and
 * derives the substep length and start time from them.
 */
package org.zalmeren.wwpg.api;

/** Simulated time of one electrical solve snapshot. */
public record TickContext(long gameTime, double tickSeconds, int substeps) {
    public TickContext {
        if (gameTime < 0L) throw new IllegalArgumentException("gameTime must be nonnegative");
        ApiValidation.positive(tickSeconds, "tickSeconds");
        if (tickSeconds > 1.0) throw new IllegalArgumentException("tickSeconds must be at most 1 simulated second");
        if (substeps < 1 || substeps > 4096) throw new IllegalArgumentException("substeps must be 1..4096");
    }

    /**
     * With tickSeconds 0.05 and 4 substeps, each substep lasts 0.0125 s.
     */
    public double substepSeconds() { return tickSeconds / substeps; }
    /**
     * Game time 200 at 0.05 s per tick starts at 10 s of simulated time.
     */
    public double startTimeSeconds() { return gameTime * tickSeconds; }
}
