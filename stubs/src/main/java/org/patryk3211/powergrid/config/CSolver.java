/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.config;

/** The solver settings. */
public final class CSolver {
    /** Which solver a network uses. */
    public enum SolverBackend { JAVA, NATIVE }

    private CSolver() {}
}
