/*
 * Hooks the end of CEE's wire connect and remove methods on the infrastructure data. Each event is
 * forwarded to ApiCeeWireIdentities, together with the data's level and the affected nodes or
 * connection.
 */
package org.zalmeren.wwpg.mixin;

import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNodeConnection;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;
import com.george_vi.electroenergetics.simulation.infrastructure.WireData;

import org.zalmeren.wwpg.extension.ApiCeeWireIdentities;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports CEE wire connections and removals to the wire identity tracking;
 * removals only count when CEE actually removed a wire.
 */
@Mixin(value = InfrastructureSavedData.class, remap = false)
public abstract class CeeWireIdentityMixin {
    /**
     * The full descriptor picks the one connect overload that takes WireData and returns a long.
     * connectNoUpdate is named without a descriptor.
     */
    @Inject(
            method = {
                    "connect(Lcom/george_vi/electroenergetics/foundation/nodes/"
                            + "InWorldNode;Lcom/george_vi/electroenergetics/"
                            + "foundation/nodes/InWorldNode;"
                            + "Lcom/george_vi/electroenergetics/simulation/"
                            + "infrastructure/WireData;)J",
                    "connectNoUpdate"
            },
            at = @At("RETURN"))
    private void wwpg$newPhysicalWireIdentity(
            InWorldNode node1, InWorldNode node2, WireData wireData,
            CallbackInfoReturnable<Long> completed) {
        // Runs at RETURN, after CEE has made the connection, and reports it without looking at the
        // returned value.
        ApiCeeWireIdentities.connected(
                ((InfrastructureSavedData) (Object) this).level, node1, node2);
    }

    @Inject(
            method = {
                    "removeConnection",
                    "removeConnectionNoDrops"
            },
            at = @At("RETURN"))
    private void wwpg$retirePhysicalWireIdentity(
            InWorldNodeConnection connection,
            CallbackInfoReturnable<WireData> completed) {
        // A null WireData return means no connection was removed, so identity tracking is left
        // untouched. The dropping and non-dropping removal paths share this check.
        if (completed.getReturnValue() != null) {
            ApiCeeWireIdentities.removed(
                    ((InfrastructureSavedData) (Object) this).level,
                    connection);
        }
    }
}
