/*
 * Replaces denseZero for sparse matrices. It zeroes the sparse matrix in place and drops the
 * cached result matrix and solver, then flags refactorization. Dense matrices fall through to the
 * original method unchanged.
 */
package org.zalmeren.wwpg.mixin;

import org.ejml.data.DMatrix;
import org.ejml.data.DMatrixRMaj;
import org.ejml.interfaces.linsol.LinearSolver;
import org.patryk3211.powergrid.electricity.sim.solver.DynamicallyTypedMatrix;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DynamicallyTypedMatrix.class, remap = false)
public abstract class PgSparseMatrixMixin {
	@Shadow private DMatrix matrix;
	@Shadow private boolean sparse;
	@Shadow private DMatrix resultMatrix;
	@Shadow private LinearSolver<? extends DMatrix, DMatrixRMaj> solver;
	@Shadow private boolean refactorize;

	@Inject(method = "denseZero", at = @At("HEAD"), cancellable = true)
	private void wwpg$clearSparseWithoutDenseAllocation(CallbackInfo ci) {
		if (!sparse) return;
		matrix.zero();
		// The cached result and solver are dropped and refactorize is set, so no factorization
		// built from the old, non-zero values is kept.
		resultMatrix = null;
		solver = null;
		refactorize = true;
		// Cancelling here skips the original body.
		ci.cancel();
	}
}
