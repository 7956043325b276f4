/*
 * Redirects parts of the Java MNA solver to handle large systems with sparse storage. Each
 * Jacobian entry is first offered to MatrixBuildScope. Matrices above 6 by 6 get a
 * compressed-column sparse backing instead of a dense one. Scale computation on a sparse working
 * matrix is replaced wholesale. The shadowed scale arrays and age counter are filled directly, so
 * the solver's later steps see results in the fields they already read.
 */
package org.zalmeren.wwpg.mixin;

import java.util.List;

import org.zalmeren.wwpg.bridge.MatrixBuildScope;
import org.zalmeren.wwpg.bridge.SparseMatrixSupport;
import org.ejml.data.DMatrix;
import org.ejml.data.DMatrixSparseCSC;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.node.ICouplingNode;
import org.patryk3211.powergrid.electricity.sim.node.INode;
import org.patryk3211.powergrid.electricity.sim.solver.DynamicallyTypedMatrix;
import org.patryk3211.powergrid.electricity.sim.solver.JavaMNA;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = JavaMNA.class, remap = false)
public abstract class PgJavaMnaMixin
{
    /**
     * Read only to reach the node list, whose order matches matrix row and column indexes in the
     * scale predicate.
     */
    @Shadow @Final public ElectricalNetwork network;
    @Shadow private double[] columnScales;
    @Shadow private double[] rowScales;
    @Shadow private int scalesAge;

    @Redirect(method = "jacobianAdd", at = @At(
        value = "INVOKE",
        target = "Lorg/patryk3211/powergrid/electricity/sim/solver/DynamicallyTypedMatrix;add(IID)V"))
    private void wwpg$collectOwnedBuild(DynamicallyTypedMatrix matrix, int row, int column, double value)
    {
        // A false return means the scope did not take the entry, so it goes into the matrix as the
        // unmodified call would have.
        if (!MatrixBuildScope.add((JavaMNA) (Object) this, matrix, row, column, value))
            matrix.add(row, column, value);
    }

    /**
     * Replaces the constructor call inside allocate, so every matrix allocate builds passes
     * through this size check first.
     */
    @Redirect(method = "allocate", at = @At(
        value = "NEW",
        target = "org/patryk3211/powergrid/electricity/sim/solver/DynamicallyTypedMatrix"))
    private DynamicallyTypedMatrix wwpg$allocateSparse(int rows, int cols, DynamicallyTypedMatrix.Solver type)
    {
        // Small systems stay dense; larger ones get a sparse backing matrix.
        if (rows <= 6 && cols <= 6)
            return new DynamicallyTypedMatrix(rows, cols, type);

        // Built at 0x0 so the dense constructor allocates almost nothing before its backing matrix
        // is swapped out.
        DynamicallyTypedMatrix result = new DynamicallyTypedMatrix(0, 0, type);
        PgMatrixAccessor access = (PgMatrixAccessor) result;
        access.wwpg$matrix(new DMatrixSparseCSC(rows, cols));
        // Marks the wrapper as sparse so it matches the CSC backing matrix set just before.
        access.wwpg$sparse(true);
        return result;
    }

    /**
     * Runs before the original body and cancels it only for sparse work matrices; dense ones
     * return early and keep the original scaling.
     */
    @Inject(method = "computeScales", at = @At("HEAD"), cancellable = true)
    private void wwpg$sparseScales(DynamicallyTypedMatrix work, CallbackInfo ci)
    {
        DMatrix matrix = ((PgMatrixAccessor) work).wwpg$matrix();
        if (!(matrix instanceof DMatrixSparseCSC sparse))
            return;

        List<INode> nodes = network.getNodes();
        SparseMatrixSupport.scales(
            sparse,
            index -> nodes.get(index) instanceof ICouplingNode,
            columnScales,
            rowScales);
        // Sets the age counter to zero as a fresh result, then cancels so the original body never
        // runs on the sparse matrix.
        scalesAge = 0;
        ci.cancel();
    }
}
