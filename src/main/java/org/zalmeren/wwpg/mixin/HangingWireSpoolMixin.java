/*
 * Runs inside the hanging wire spool's useOn, just before CEE reads the infrastructure node set.
 * On the server it passes the selected node to Terminals.ensurePgNode. The hook does not cancel,
 * so CEE's method always continues afterwards.
 */
package org.zalmeren.wwpg.mixin;

import com.george_vi.electroenergetics.content.wire_spool.HangingWireSpoolItem;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;

import org.zalmeren.wwpg.wiring.Terminals;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Ensures the selected node exists as a PG node before CEE reads its node set. */
@Mixin(value = HangingWireSpoolItem.class, remap = false)
public abstract class HangingWireSpoolMixin {
    @Inject(
            method = "useOn",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/george_vi/electroenergetics/simulation/"
                            + "infrastructure/InfrastructureSavedData;"
                            + "getNodes()Ljava/util/Set;"))
    private void wwpg$registerSelectedPgEndpoint(
            UseOnContext context,
            CallbackInfoReturnable<InteractionResult> returned,
            @Local InWorldNode selected) {
        // On a client level nothing is registered, and CEE's code runs unchanged.
        if (context.getLevel() instanceof ServerLevel level) {
            Terminals.ensurePgNode(level, selected);
        }
    }
}
