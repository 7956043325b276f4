/*
 * Broadens the client terminal highlight check so that terminal highlighting happens for normal
 * wire items and also for a PG probe held in the local player's main hand. The probe check comes
 * from CeeTerminalPicking.
 */
package org.zalmeren.wwpg.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.zalmeren.wwpg.wiring.CeeTerminalPicking;
import org.patryk3211.powergrid.electricity.info.TerminalHandler;
import org.patryk3211.powergrid.electricity.wire.IWire;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = TerminalHandler.class, remap = false)
abstract class PgProbeHighlightMixin
{
    /**
     * require and allow both 2 mean exactly two isWire calls in tick must match; any other count
     * makes the mixin fail to apply.
     */
    @Redirect(
        method = "tick",
        at = @At(
            value = "INVOKE",
            target = "Lorg/patryk3211/powergrid/electricity/wire/IWire;isWire(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/item/Item;)Z"),
        require = 2,
        allow = 2)
    private static boolean wwpg$includeMainHandProbe(Level level, Item item)
    {
        // The player can be null, for instance before a world is joined; the probe test is then
        // skipped and only the wire check counts.
        LocalPlayer player = Minecraft.getInstance().player;
        return IWire.isWire(level, item)
            || (player != null && CeeTerminalPicking.isPgProbe(player.getMainHandItem()));
    }
}
