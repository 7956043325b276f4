/*
 * Wraps singleTick of both MNA solvers. Any RuntimeException or Error from a step marks the solver
 * not converged before it is rethrown. The network's countUpdates flag is set to true after every
 * step, whether the step succeeded or failed.
 */
package org.zalmeren.wwpg.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.solver.JavaMNA;
import org.patryk3211.powergrid.electricity.sim.solver.NativeMNA;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = { NativeMNA.class, JavaMNA.class }, remap = false)
abstract class PgSolverFailureMixin {
    @Shadow(remap = false) protected boolean converged;
    @Shadow(remap = false) @Final public ElectricalNetwork network;

    @WrapMethod(method = "singleTick()V")
    private void wwpg$rejectFailedStep(Operation<Void> original) {
        try {
            original.call();
        } catch (RuntimeException | Error error) {
            // Without this, a step that threw midway could leave converged at the value from an
            // earlier successful step.
            converged = false;
            throw error;
        } finally {
            // Update counting is switched back on whether or not the step succeeded.
            network.countUpdates = true;
        }
    }

}
