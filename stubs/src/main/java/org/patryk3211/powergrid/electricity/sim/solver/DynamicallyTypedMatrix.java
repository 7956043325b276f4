/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.solver;

import org.ejml.data.DMatrix;
import org.ejml.data.DMatrixRMaj;
import org.ejml.data.DMatrixSparseCSC;
import org.ejml.dense.row.factory.LinearSolverFactory_DDRM;
import org.ejml.interfaces.decomposition.LUDecomposition;
import org.ejml.interfaces.linsol.LinearSolver;
import org.ejml.sparse.FillReducing;
import org.ejml.sparse.csc.factory.LinearSolverFactory_DSCC;

/** A square system matrix, dense or sparse, that keeps its factorization until it changes. */
public class DynamicallyTypedMatrix {
    /** The factorization used to solve. */
    public enum Solver { LU, QR }

    private final Solver type;
    private DMatrix matrix;
    private boolean sparse;
    /** The last solution, reused as the output of the next solve. */
    private DMatrix resultMatrix;
    private LinearSolver<? extends DMatrix, DMatrixRMaj> solver;
    private boolean refactorize = true;

    public DynamicallyTypedMatrix(int rows, int cols, Solver type) {
        this.type = type;
        matrix = new DMatrixRMaj(rows, cols);
    }

    public void add(int row, int column, double value) {
        if (sparse) {
            DMatrixSparseCSC csc = (DMatrixSparseCSC) matrix;
            csc.set(row, column, csc.get(row, column) + value);
        } else
            ((DMatrixRMaj) matrix).add(row, column, value);
        refactorize = true;
    }

    public double get(int row, int column) {
        return matrix.get(row, column);
    }

    public int getNumRows() {
        return matrix.getNumRows();
    }

    /** Clears the matrix to a dense zero matrix of the same size. */
    void denseZero() {
        matrix = new DMatrixRMaj(matrix.getNumRows(), matrix.getNumCols());
        sparse = false;
        resultMatrix = null;
        solver = null;
        refactorize = true;
    }

    /** Smallest pivot of the scaled factorization, relative to the largest, below which the system is singular. */
    private static final double PIVOT_TOLERANCE = 1e-13;

    /**
     * Whether an LU factorization has no pivot that is zero, not finite, or negligible beside the largest. Each
     * pivot is judged by itself: a large system's product of pivots says nothing about its solvability.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean wellPosed(LinearSolver<? extends DMatrix, DMatrixRMaj> solver) {
        if (!(solver.getDecomposition() instanceof LUDecomposition lu)) return true;
        DMatrix upper = (DMatrix) lu.getUpper(null);
        int size = Math.min(upper.getNumRows(), upper.getNumCols());
        double largest = 0, smallest = Double.POSITIVE_INFINITY;
        for (int index = 0; index < size; index++) {
            double pivot = Math.abs(upper.get(index, index));
            if (!Double.isFinite(pivot)) return false;
            largest = Math.max(largest, pivot);
            smallest = Math.min(smallest, pivot);
        }
        return size == 0 || smallest > largest * PIVOT_TOLERANCE;
    }

    /**
     * Solves A x = b as (R A C) y = R b with x = C y, where R and C are the diagonal row and column scales.
     * The scaled matrix is factorized again only after the matrix changed.
     */
    @SuppressWarnings("unchecked")
    DMatrixRMaj solve(DMatrixRMaj rhs, double[] rowScales, double[] columnScales) {
        int size = matrix.getNumRows();
        // A network left with no unknowns (all its parts gone) has the empty solution.
        if (size == 0) return new DMatrixRMaj(0, 1);
        if (refactorize || solver == null) {
            DMatrix scaled;
            if (matrix instanceof DMatrixSparseCSC csc) {
                DMatrixSparseCSC copy = csc.copy();
                for (int column = 0; column < copy.numCols; column++)
                    for (int k = copy.col_idx[column]; k < copy.col_idx[column + 1]; k++)
                        copy.nz_values[k] *= rowScales[copy.nz_rows[k]] * columnScales[column];
                scaled = copy;
                if (solver == null)
                    solver = type == Solver.LU ? LinearSolverFactory_DSCC.lu(FillReducing.NONE)
                        : LinearSolverFactory_DSCC.qr(FillReducing.NONE);
            } else {
                DMatrixRMaj copy = ((DMatrixRMaj) matrix).copy();
                for (int row = 0; row < size; row++)
                    for (int column = 0; column < size; column++)
                        copy.unsafe_set(row, column, copy.unsafe_get(row, column) * rowScales[row] * columnScales[column]);
                scaled = copy;
                if (solver == null)
                    solver = type == Solver.LU ? LinearSolverFactory_DDRM.lu(size) : LinearSolverFactory_DDRM.qr(size, size);
            }
            if (!((LinearSolver<DMatrix, DMatrixRMaj>) solver).setA(scaled) || !wellPosed(solver))
                throw new ArithmeticException("Singular circuit matrix (" + size + "x" + size + ")");
            refactorize = false;
        }
        DMatrixRMaj scaledRhs = new DMatrixRMaj(size, 1);
        for (int row = 0; row < size; row++)
            scaledRhs.data[row] = rhs.data[row] * rowScales[row];
        if (!(resultMatrix instanceof DMatrixRMaj cached) || cached.numRows != size)
            resultMatrix = new DMatrixRMaj(size, 1);
        DMatrixRMaj result = (DMatrixRMaj) resultMatrix;
        solver.solve(scaledRhs, result);
        for (int row = 0; row < size; row++) {
            result.data[row] *= columnScales[row];
            if (!Double.isFinite(result.data[row]))
                throw new ArithmeticException("Circuit solution is not finite at row " + row);
        }
        return result;
    }
}
