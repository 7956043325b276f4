/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim;

/** Counts solver steps and the time they took. */
public class PerformanceCounter {
    private long steps;
    private long nanos;

    public void record(long elapsedNanos) {
        steps++;
        nanos += elapsedNanos;
    }

    public long steps() { return steps; }

    public long nanos() { return nanos; }
}
