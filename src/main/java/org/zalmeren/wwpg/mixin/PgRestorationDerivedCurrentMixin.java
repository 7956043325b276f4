/*
 * Wraps the return value of current() on the listed wire classes, checked by name at load time.
 * When RestorationCoordinator reports no pauses at all, the original value passes straight
 * through. Otherwise the wire's own network is checked first, then the networks of node 1 and node
 * 2 in that order. Any hit replaces the value with 0.0.
 */
package org.zalmeren.wwpg.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import org.zalmeren.wwpg.bridge.RestorationCoordinator;
import org.patryk3211.powergrid.electricity.sim.AbstractElectricWire;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Reports zero current for these wires while their network, or the network of
 * either of their nodes, is paused by restoration.
 */
@Mixin(targets = {
        "org.patryk3211.powergrid.electricity.sim.SwitchedWire",
        "org.patryk3211.powergrid.electricity.sim.special.CapacitorWire",
        "org.patryk3211.powergrid.electricity.sim.special.CRSeriesWire",
        "org.patryk3211.powergrid.electricity.sim.special.InductorWire",
        "org.patryk3211.powergrid.electricity.sim.special.LRSeriesWire",
        "org.patryk3211.powergrid.electricity.sim.special.ElectronTubeWire",
        "org.patryk3211.powergrid.electricity.sim.special.NeonBulbWire",
        "org.patryk3211.powergrid.electricity.sim.special.PentodeWire",
        "org.patryk3211.powergrid.electricity.sim.special.PNJunctionWire",
        "org.patryk3211.powergrid.electricity.sim.special.PNJunctionWireSolar",
        "org.patryk3211.powergrid.electricity.sim.special.TransmissionLinePart"
    }, remap = false)
public abstract class PgRestorationDerivedCurrentMixin
{
    // Runs on every return from current, so every path out of the method is covered.
    @ModifyReturnValue(method = "current", at = @At("RETURN"))
    private double wwpg$clearCurrent(double original)
    {
        // Fast path when nothing is paused.
        if (!RestorationCoordinator.anyPaused()) return original;
        // The cast holds only because every listed target is treated as an AbstractElectricWire.
        AbstractElectricWire wire = (AbstractElectricWire) (Object) this;
        // Absent nodes are skipped rather than queried; for example a wire whose own network is
        // running but whose node 2 sits in a paused network still returns 0.0, and the check stops
        // there.
        if (RestorationCoordinator.paused(wire.getNetwork())
                || (wire.getNode1() != null
                    && RestorationCoordinator.paused(wire.getNode1().getNetwork()))
                || (wire.getNode2() != null
                    && RestorationCoordinator.paused(wire.getNode2().getNetwork())))
            return 0.0;
        return original;
    }
}
