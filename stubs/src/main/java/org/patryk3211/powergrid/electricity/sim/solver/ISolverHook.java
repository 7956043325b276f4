/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.solver;

/** Takes part in the Newton iterations of a solve. */
public interface ISolverHook {
    /**
     * Reads the latest solution. A non-linear part linearizes again there and writes the change of its matrix
     * entries to jacobian. Returns true when its operating point did not move.
     */
    boolean update(IMatrixAccess state, IAdmittanceAdder jacobian);
}
