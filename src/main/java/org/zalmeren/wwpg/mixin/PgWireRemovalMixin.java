/*
 * Gates wire construction in makeWire on the server. Calls made off the server thread are
 * re-deferred. A wire whose UUID is recorded in the level's RemovedWires is killed instead of
 * built. A wire with a block endpoint on a blocked API terminal is re-deferred. The original
 * makeWire proceeds only when none of these applies, and client-side calls are untouched.
 */
package org.zalmeren.wwpg.mixin;

import net.minecraft.server.level.ServerLevel;

import org.zalmeren.wwpg.extension.ApiTerminals;
import org.zalmeren.wwpg.wiring.RemovedWires;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.patryk3211.powergrid.electricity.wire.WireEntity;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = WireEntity.class, remap = false)
public abstract class PgWireRemovalMixin {
    @Inject(method = "makeWire", at = @At("HEAD"), cancellable = true)
    private void wwpg$discardDeletedWire(CallbackInfo ci) {
        WireEntity wire = (WireEntity) (Object) this;
        if (!(wire.level() instanceof ServerLevel level)) return;
        if (!level.getServer().isSameThread()) {
            // Called off the server thread: re-arm endpoint resolution and retry later.
            wire.redeferEndpoints();
            ci.cancel();
            return;
        }
        // The removed-wire check comes before the terminal check, so a deleted wire is discarded
        // even while its terminal is still loading.
        if (RemovedWires.get(level).contains(wire.getUUID())) {
            wire.kill();
            ci.cancel();
            return;
        }
        // && binds tighter than ||, so each endpoint's type and terminal state are tested as a
        // pair. A non-block endpoint never blocks.
        if (wire.getEndpoint1() instanceof BlockWireEndpoint endpoint && ApiTerminals.blockedWireEndpoint(level, endpoint.getPos()) || wire.getEndpoint2() instanceof BlockWireEndpoint other && ApiTerminals.blockedWireEndpoint(level, other.getPos())) {
            // An endpoint's terminal is not ready yet; defer the wire again.
            wire.redeferEndpoints();
            ci.cancel();
        }
    }
}
