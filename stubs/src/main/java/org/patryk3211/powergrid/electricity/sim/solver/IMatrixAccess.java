/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.solver;

/** Read access to a solved vector, by row and column. */
@FunctionalInterface
public interface IMatrixAccess {
    double safe_get(int row, int column);
}
