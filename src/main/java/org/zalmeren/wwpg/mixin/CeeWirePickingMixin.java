/*
 * After the normal Entity.pick returns, a player holding a terminal tool gets a hit result from
 * CeeTerminalPicking.pick, which receives the normal result to start from. Fluid picks, non-player
 * entities and players without the tool keep the normal result.
 */
package org.zalmeren.wwpg.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;

import org.zalmeren.wwpg.wiring.CeeTerminalPicking;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the wire-terminal override to the result of the vanilla pick.
 */
@Mixin(Entity.class)
public abstract class CeeWirePickingMixin {
    /**
     * Unlike the mod-targeted mixins, this one keeps the default mapping lookup, because
     * Entity.pick is a game method.
     */
    @Inject(method = "pick", at = @At("RETURN"), cancellable = true)
    private void wwpg$exposedCeePins(
        double range, float partialTick, boolean fluids,
        CallbackInfoReturnable<HitResult> cir
    ) {
        // The pattern test binds player only when this entity is a Player; the tool check is then
        // done on that player.
        if (fluids || !((Object) this instanceof Player player)
                || !CeeTerminalPicking.holdsTerminalTool(player)) {
            return;
        }

        cir.setReturnValue(CeeTerminalPicking.pick(
            player, range, partialTick, cir.getReturnValue()));
    }
}
