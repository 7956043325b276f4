/*
 * Keeps PowerGrid's electrical networks in step when a behaviour pauses, rebuilds or is removed.
 * For pause and rebuildCircuit on a server level, networks are gathered from the behaviour's
 * external nodes, internal nodes and internal wires. The original call then runs, and afterwards
 * each gathered network is scheduled for island discovery, even if the call throws. Removal clears
 * the terminals' PG nodes at the block position. A rebuild that keeps its nodes refreshes them.
 */
package org.zalmeren.wwpg.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;

import org.zalmeren.wwpg.wiring.Terminals;
import org.patryk3211.powergrid.electricity.GlobalElectricNetworks;
import org.patryk3211.powergrid.electricity.base.ElectricBehaviour;
import org.patryk3211.powergrid.electricity.sim.AbstractElectricWire;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.node.INode;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ElectricBehaviour.class, remap = false)
public abstract class PgBehaviourMixin {
    @Shadow
    private boolean paused;

    @Shadow
    @Final
    private List<INode> internalNodes;

    @Shadow
    @Final
    private List<OwnedFloatingNode> externalNodes;

    @Shadow
    @Final
    private List<AbstractElectricWire> internalWires;

    /**
     * A pause on a behaviour that is already paused, or that has no internals, goes straight to
     * the original without gathering.
     */
    @WrapMethod(method = "pause")
    private void wwpg$rediscoverDetachedInternals(final Operation<Void> original) {
        final var behaviour = (ElectricBehaviour) (Object) this;
        if (this.paused || !behaviour.hasInternals()) {
            original.call();
            return;
        }
        wwpg$rediscoverAfterDetach(() -> original.call());
    }

    /**
     * Every rebuild goes through the gathering path, whatever keepExternalNodes is.
     */
    @WrapMethod(method = "rebuildCircuit")
    private void wwpg$rediscoverRebuiltInternals(final boolean keepExternalNodes, final Operation<Void> original) {
        wwpg$rediscoverAfterDetach(() -> original.call(keepExternalNodes));
    }

    @Unique
    private void wwpg$rediscoverAfterDetach(final Runnable action) {
        final var behaviour = (ElectricBehaviour) (Object) this;
        // On a client or any non-server level there is nothing to schedule, so the action runs
        // alone.
        if (!(behaviour.getWorld() instanceof final ServerLevel level)) {
            action.run();
            return;
        }

        // An identity set schedules each network object once; three nodes on the same network give
        // one discovery call.
        final Set<ElectricalNetwork> networks = Collections.newSetFromMap(new IdentityHashMap<>());
        for (final var node : this.externalNodes) {
            if (node.getNetwork() != null) {
                networks.add(node.getNetwork());
            }
        }
        for (final var node : this.internalNodes) {
            if (node.getNetwork() != null) {
                networks.add(node.getNetwork());
            }
        }
        for (final var wire : this.internalWires) {
            if (wire.getNetwork() != null) {
                networks.add(wire.getNetwork());
            }
        }

        // The world's networks are looked up only when at least one network was found.
        final var worldNetworks = networks.isEmpty()
            ? null
            : GlobalElectricNetworks.getWorldNetworks((LevelAccessor) level);
        // Networks are read before the action runs, from the lists as they stand at that moment.
        try {
            action.run();
        } finally {
            if (worldNetworks != null) {
                networks.forEach(worldNetworks::scheduleIslandDiscovery);
            }
        }
    }

    /**
     * This runs at the head, before the original removal code.
     */
    @Inject(method = "remove", at = @At("HEAD"))
    private void wwpg$removeCeeWires(CallbackInfo ci) {
        final var behaviour = (ElectricBehaviour) (Object) this;
        final var world = behaviour.getWorld();
        if (world instanceof ServerLevel serverLevel) {
            Terminals.removePgNodes(serverLevel, behaviour.getPos());
        }
    }

    /**
     * The refresh happens only when the rebuild kept its nodes and only on a server level.
     */
    @Inject(method = "rebuildCircuit", at = @At("RETURN"))
    private void wwpg$refreshCeeTerminals(boolean keepNodes, CallbackInfo ci) {
        final var behaviour = (ElectricBehaviour) (Object) this;
        final var world = behaviour.getWorld();
        if (keepNodes && world instanceof ServerLevel serverLevel) {
            Terminals.refreshPgNodes(serverLevel, behaviour.getPos());
        }
    }
}
