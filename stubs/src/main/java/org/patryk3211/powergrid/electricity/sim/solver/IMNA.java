/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.solver;

import org.patryk3211.powergrid.config.CSolver;

/** A modified-nodal-analysis solver: one unknown per node of its network, Newton steps for non-linear parts. */
public interface IMNA {
    /** Makes room for a system of size unknowns and clears the matrix. */
    void allocate(int size);

    void jacobianAdd(int row, int column, double value);

    /** Ends a matrix build. */
    void finishJacobianWrite();

    void zeroRHS();

    void rhsAdd(int row, double value);

    /** Solves the system once, with Newton steps while non-linear parts move. */
    void singleTick();

    IMatrixAccess stateVector();

    boolean isConverged();

    CSolver.SolverBackend type();
}
