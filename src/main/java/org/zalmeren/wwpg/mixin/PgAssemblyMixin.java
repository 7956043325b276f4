/*
 * Brackets the network's conductance matrix build with a MatrixBuildScope tied to its solver. The
 * scope is flushed right before the build's own finishJacobianWrite call.
 */
package org.zalmeren.wwpg.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.zalmeren.wwpg.bridge.MatrixBuildScope;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.solver.IMNA;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ElectricalNetwork.class, remap = false)
public abstract class PgAssemblyMixin {
    @Shadow
    private IMNA mna;

    @WrapMethod(method = "populateConductanceMatrix")
    private void wwpg$fullBuild(final Operation<Void> build) {
        // With no solver there is nothing to tie a scope to, so the build runs unwrapped.
        if (this.mna == null) {
            build.call();
            return;
        }

        // Try-with-resources closes the scope even if the build throws.
        try (MatrixBuildScope ignored = MatrixBuildScope.begin(this.mna)) {
            build.call();
        }
    }

    @Redirect(
        method = "populateConductanceMatrix",
        at = @At(
            value = "INVOKE",
            target = "Lorg/patryk3211/powergrid/electricity/sim/solver/IMNA;finishJacobianWrite()V"
        )
    )
    private void wwpg$finish(final IMNA mna) {
        // The flush must come before finishJacobianWrite so that whatever the scope holds reaches
        // the solver before the write is finished.
        MatrixBuildScope.flush(mna);
        mna.finishJacobianWrite();
    }
}
