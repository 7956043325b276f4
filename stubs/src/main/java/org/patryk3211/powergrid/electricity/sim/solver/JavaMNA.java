/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.solver;

import java.util.List;

import org.ejml.data.DMatrixRMaj;
import org.patryk3211.powergrid.config.CSolver;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.node.ICouplingNode;
import org.patryk3211.powergrid.electricity.sim.node.INode;

/** The solver in Java, on EJML. */
public class JavaMNA implements IMNA {
    /** Newton iterations in one step at most. */
    private static final int MAX_ITERATIONS = 64;
    /** Converged steps after a matrix build before the solution counts as settled. */
    private static final int WARM_UP_TICKS = 1;
    /** Newton changes of the matrix after which the scales are computed again. */
    private static final int SCALES_LIFETIME = 32;

    public final ElectricalNetwork network;
    private DynamicallyTypedMatrix jacobian;
    private DMatrixRMaj rhs = new DMatrixRMaj(0, 1);
    private DMatrixRMaj state = new DMatrixRMaj(0, 1);
    private double[] columnScales = new double[0];
    private double[] rowScales = new double[0];
    private int scalesAge;
    protected boolean converged;
    int warmUpTicks;

    public JavaMNA(ElectricalNetwork network) {
        this.network = network;
    }

    @Override public void allocate(int size) {
        if (jacobian != null && jacobian.getNumRows() == size)
            jacobian.denseZero();
        else {
            jacobian = new DynamicallyTypedMatrix(size, size, DynamicallyTypedMatrix.Solver.LU);
            rhs = new DMatrixRMaj(size, 1);
            state = new DMatrixRMaj(size, 1);
            columnScales = new double[size];
            rowScales = new double[size];
        }
        warmUpTicks = WARM_UP_TICKS;
    }

    @Override public void jacobianAdd(int row, int column, double value) {
        jacobian.add(row, column, value);
    }

    @Override public void finishJacobianWrite() {
        computeScales(jacobian);
    }

    /**
     * Scales each row and column i by the inverse square root of row i's norm, capped, so that the scaled
     * matrix has rows of similar size. Rows of coupling unknowns and empty rows stay unscaled.
     */
    private void computeScales(DynamicallyTypedMatrix work) {
        List<INode> nodes = network.getNodes();
        int size = work.getNumRows();
        for (int row = 0; row < size; row++) {
            double norm = 0;
            for (int column = 0; column < size; column++)
                norm += work.get(row, column) * work.get(row, column);
            rowScales[row] = columnScales[row] = nodes.get(row) instanceof ICouplingNode || norm == 0 ? 1
                : Math.sqrt(Math.min(1 / Math.sqrt(norm), 2_000));
        }
        scalesAge = 0;
    }

    @Override public void zeroRHS() {
        rhs.zero();
    }

    @Override public void rhsAdd(int row, double value) {
        rhs.add(row, 0, value);
    }

    @Override public void singleTick() {
        if (jacobian == null)
            throw new IllegalStateException("Solver stepped before its matrix was built");
        boolean settled = false;
        for (int iteration = 0; iteration < MAX_ITERATIONS && !settled; iteration++) {
            network.computeRHS();
            state = jacobian.solve(rhs, rowScales, columnScales);
            settled = network.updateSolverHooks(state::get, this::jacobianAdd);
            if (!settled && ++scalesAge > SCALES_LIFETIME)
                computeScales(jacobian);
        }
        if (settled && warmUpTicks > 0)
            warmUpTicks--;
        converged = settled && warmUpTicks == 0;
    }

    @Override public IMatrixAccess stateVector() {
        return state::get;
    }

    @Override public boolean isConverged() {
        return converged;
    }

    @Override public CSolver.SolverBackend type() {
        return CSolver.SolverBackend.JAVA;
    }
}
