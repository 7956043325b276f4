/*
 * Wraps three native MNA steps that can run out of memory: allocate, finishJacobianWrite and the
 * buffer flush inside jacobianAdd. After any such failure the solver state is discarded through
 * one shared helper. It clears the state buffer, marks the solver unconverged and flags the
 * network dirty. The out-of-memory error is then rethrown as a NativeMatrixAllocationError naming
 * the failed stage and the matrix size.
 */
package org.zalmeren.wwpg.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.nio.ByteBuffer;

import org.zalmeren.wwpg.bridge.NativeMatrixAllocationError;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.solver.NativeMNA;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = NativeMNA.class, remap = false)
abstract class PgNativeFailureMixin
{
    @Shadow protected boolean converged;
    @Shadow private ByteBuffer stateBuffer;
    @Shadow private int size;
    @Shadow @Final public ElectricalNetwork network;

    /**
     * Wraps the whole allocate call; unlike the two wrappers below, it also catches every
     * RuntimeException and other Error.
     */
    @WrapMethod(method = "allocate")
    private void wwpg$dropFailedAllocation(int size, Operation<Void> original)
    {
        // Here size is the parameter, the requested size, which shadows the size field the other
        // wrappers report.
        try { original.call(size); }
        catch (RuntimeException | Error failure) {
            // State is invalidated for every caught failure, before deciding how to rethrow it.
            wwpg$invalidateMatrix();
            if (failure instanceof OutOfMemoryError allocation)
                throw new NativeMatrixAllocationError("resize", size, allocation);
            // Failures that are not out-of-memory are rethrown unchanged after invalidation.
            throw failure;
        }
    }

    /**
     * Only OutOfMemoryError is caught here; other failures pass through without invalidating the
     * matrix.
     */
    @WrapMethod(method = "finishJacobianWrite()V")
    private void wwpg$finishJacobian(Operation<Void> original)
    {
        try { original.call(); }
        catch (OutOfMemoryError allocation) {
            wwpg$invalidateMatrix();
            throw new NativeMatrixAllocationError(
                    "finishJacobianWrite", size, allocation);
        }
    }

    /**
     * Wraps just the flush call inside jacobianAdd, so an out-of-memory failure while processing
     * buffered commands is tagged with that stage.
     */
    @WrapOperation(method = "jacobianAdd", at = @At(
            value = "INVOKE",
            target = "Lorg/patryk3211/powergrid/electricity/sim/solver/NativeMNA;processJacobianBuffer(JI)V"))
    private void wwpg$flushJacobian(
            long handle,
            int commands,
            Operation<Void> original)
    {
        try { original.call(handle, commands); }
        catch (OutOfMemoryError allocation) {
            wwpg$invalidateMatrix();
            throw new NativeMatrixAllocationError(
                    "processJacobianBuffer", size, allocation);
        }
    }

    /**
     * Shared by all three wrappers so every failure path leaves the same state.
     */
    @Unique
    private void wwpg$invalidateMatrix()
    {
        stateBuffer = null;
        converged = false;
        // Setting the network dirty means the network has to rebuild rather than reuse a matrix
        // whose native state is gone.
        network.setDirty();
    }
}
