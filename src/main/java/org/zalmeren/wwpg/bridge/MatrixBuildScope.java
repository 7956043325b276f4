/*
 * Batches matrix writes for one solver on a per-thread stack of scopes. begin pushes a scope,
 * refusing a solver that already has one anywhere on the stack, and close pops back to the parent.
 * While the top scope belongs to a solver, add and nativeAdd record values into SparseAssembly
 * objects instead of writing directly, and return false when they recorded nothing. flush takes
 * the scope off the thread and writes every collected assembly out in one pass.
 */
package org.zalmeren.wwpg.bridge;

import java.util.IdentityHashMap;
import java.util.Objects;

import org.zalmeren.wwpg.mixin.PgMatrixAccessor;
import org.ejml.data.DMatrix;
import org.ejml.data.DMatrixSparseCSC;
import org.patryk3211.powergrid.electricity.sim.solver.DynamicallyTypedMatrix;
import org.patryk3211.powergrid.electricity.sim.solver.IMNA;

/**
 * Collects sparse matrix contributions for one solver and assigns each
 * assembled matrix once on flush.
 */
public final class MatrixBuildScope implements AutoCloseable {
    /**
     * Top of this thread's scope stack; older scopes are reached through parent.
     */
    private static final ThreadLocal<MatrixBuildScope> ACTIVE = new ThreadLocal<>();

    private final IMNA owner;
    /**
     * Scope that was active when this one began, restored by close.
     */
    private final MatrixBuildScope parent;
    /**
     * Keyed by identity, so two matrix wrappers that compare equal still get separate assemblies.
     */
    private final IdentityHashMap<DynamicallyTypedMatrix, SparseAssembly> javaMatrices =
        new IdentityHashMap<>();
    private final SparseAssembly nativeMatrix = new SparseAssembly();
    /**
     * Set by the first non-zero nativeAdd; flush skips the Jacobian pass while it stays false.
     */
    private boolean nativeUsed;

    private MatrixBuildScope(IMNA owner, MatrixBuildScope parent) {
        this.owner = Objects.requireNonNull(owner, "solver");
        this.parent = parent;
    }

    public static MatrixBuildScope begin(IMNA owner) {
        // Walks the whole chain, not just the top, so a nested begin for the same solver fails
        // even with another solver's scope in between.
        for (MatrixBuildScope active = ACTIVE.get(); active != null; active = active.parent)
            if (active.owner == owner)
                throw new IllegalStateException("Recursive matrix assembly for the same solver");
        MatrixBuildScope scope = new MatrixBuildScope(owner, ACTIVE.get());
        ACTIVE.set(scope);
        return scope;
    }

    @Override public void close() {
        // Removing rather than setting null leaves no entry on the thread once the outermost scope
        // closes.
        if (parent == null)
            ACTIVE.remove();
        else
            ACTIVE.set(parent);
    }

    public static boolean add(IMNA owner, DynamicallyTypedMatrix target, int row, int column, double value) {
        MatrixBuildScope scope = ACTIVE.get();
        // Only the top scope counts: a scope for this solver further down the stack does not
        // capture writes.
        if (scope == null || scope.owner != owner)
            return false;
        DMatrix storage = ((PgMatrixAccessor)target).wwpg$matrix();
        // Storage that is not compressed sparse column is not recorded; false tells the caller
        // nothing was taken.
        if (!(storage instanceof DMatrixSparseCSC matrix))
            return false;
        if (row < 0 || column < 0 || row >= matrix.numRows || column >= matrix.numCols)
            throw new IllegalArgumentException("Matrix coordinate outside dimensions");
        // The first write to a matrix seeds its assembly from that matrix's current storage; later
        // writes to it only add.
        SparseAssembly assembly = scope.javaMatrices.computeIfAbsent(target, ignored -> {
            SparseAssembly seeded = new SparseAssembly();
            seeded.seed(matrix);
            return seeded;
        });
        assembly.add(row, column, value);
        return true;
    }

    public static boolean nativeAdd(IMNA owner, int row, int column, double value) {
        MatrixBuildScope scope = ACTIVE.get();
        if (scope == null || scope.owner != owner)
            return false;
        // Zero values are dropped but still return true.
        if (value != 0) {
            scope.nativeUsed = true;
            scope.nativeMatrix.add(row, column, value);
        }
        return true;
    }

    /** Writes the collected contributions into their matrices and clears the active scope. */
    public static void flush(IMNA solver) {
        // Does nothing unless the top scope belongs to this solver.
        MatrixBuildScope scope = ACTIVE.get();
        if (scope == null || scope.owner != solver)
            return;
        // The scope leaves the thread before writing, so any add or nativeAdd made during the
        // writes below finds no scope and returns false.
        ACTIVE.remove();
        scope.javaMatrices.forEach((target, assembly) -> {
            PgMatrixAccessor access = (PgMatrixAccessor)target;
            DMatrix previous = access.wwpg$matrix();
            // Replaces the storage with the assembled matrix at the old dimensions, then clears
            // the cached result matrix and solver and requests refactorization so the next solve
            // starts from the new values.
            access.wwpg$matrix(assembly.matrix(previous.getNumRows(), previous.getNumCols()));
            access.wwpg$resultMatrix(null);
            access.wwpg$solver(null);
            access.wwpg$refactorize(true);
        });
        if (scope.nativeUsed)
            scope.nativeMatrix.ordered((row, column, value, first) -> {
                // A zero total with a non-zero first value means the contributions cancelled;
                // adding first and then its negation still sends the position to jacobianAdd while
                // leaving a net change of zero.
                if (value == 0) {
                    solver.jacobianAdd(row, column, first);
                    solver.jacobianAdd(row, column, -first);
                } else
                    solver.jacobianAdd(row, column, value);
            });
    }
}
