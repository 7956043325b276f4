/*
 * Provides a short path for the network's right-hand-side assembly. It is taken only when the
 * network has no leaf nodes. The solver's right-hand side is zeroed, and every static residual
 * adds its terms straight into it through one shared adder. Otherwise the original computeRHS runs
 * unchanged.
 */
package org.zalmeren.wwpg.mixin;

import java.util.Map;
import java.util.Set;

import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;
import org.patryk3211.powergrid.electricity.sim.solver.IMNA;
import org.patryk3211.powergrid.electricity.sim.solver.IResidualAdder;
import org.patryk3211.powergrid.electricity.sim.solver.IStaticResidual;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ElectricalNetwork.class, remap = false)
public abstract class PgResidualAssemblyMixin
{
    @Shadow private IMNA mna;
    @Shadow @Final protected Set<IStaticResidual> residuals;
    @Shadow @Final protected Map<IElectricNode, IElectricNode> leafNodes;

    @Inject(method = "computeRHS", at = @At("HEAD"), cancellable = true)
    private void wwpg$assembleWithoutLeafChecks(CallbackInfo ci)
    {
        // Any leaf node present sends assembly through the original method.
        if (!leafNodes.isEmpty()) return;

        // Zeroing first matters because residuals add into existing entries; stale values would
        // otherwise carry over.
        mna.zeroRHS();
        // One method reference to the solver's rhsAdd is built once and reused for all residuals.
        IResidualAdder add = mna::rhsAdd;
        for (IStaticResidual residual : residuals)
            residual.addStaticResidual(add);
        // Cancelling stops the original computeRHS from assembling the right-hand side a second
        // time.
        ci.cancel();
    }
}
