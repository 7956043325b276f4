/*
 * Extends the electrical network's clear method. After the original body returns, the source and
 * ground-reference counters are reset to zero and the set of leaf inner hooks is emptied.
 */
package org.zalmeren.wwpg.mixin;

import java.util.Set;

import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.solver.ISolverHook;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ElectricalNetwork.class, remap = false)
public abstract class PgNetworkMembershipMixin
{
    @Shadow private int sourceCount;
    @Shadow private int groundReferenceCount;
    @Shadow @Final protected Set<ISolverHook> leafInnerHooks;

    /**
     * Runs at RETURN, so these resets come after whatever the original clear does and cannot be
     * overwritten by it.
     */
    @Inject(method = "clear", at = @At("RETURN"))
    private void wwpg$clearMembershipCounts(CallbackInfo ci)
    {
        sourceCount = 0;
        groundReferenceCount = 0;
        leafInnerHooks.clear();
    }
}
