/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.config;

/** The solver settings. */
public final class CSolver {
    /** Solver steps per game tick. */
    public final IntValue multiTicks = new IntValue(4, 1, 64);

    /** Which solver a network uses. */
    public enum SolverBackend { JAVA, NATIVE }

    /** A whole-number setting within its bounds. */
    public static final class IntValue {
        private final int min, max;
        private int value;

        IntValue(int value, int min, int max) {
            this.min = min;
            this.max = max;
            set(value);
        }

        public int get() { return value; }

        public void set(int value) {
            if (value < min || value > max) throw new IllegalArgumentException(value + " is not within " + min + ".." + max);
            this.value = value;
        }
    }
}
