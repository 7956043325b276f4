/*
 * Mixin accessor interface that reads two private fields of PG's ElectricalNetwork: the solver
 * stored as "mna" and the wire set stored as "wires". remap = false keeps these names exactly as
 * written.
 */
package org.zalmeren.wwpg.mixin;

import java.util.Set;

import org.patryk3211.powergrid.electricity.sim.AbstractElectricWire;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.solver.IMNA;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read access to a PG network's solver and wires. */
@Mixin(value = ElectricalNetwork.class, remap = false)
public interface ElectricalNetworkAccessor {
    /** Null once the network has been cleaned up. */
    @Accessor("mna")
    IMNA wwpg$solver();

    /**
     * The accessor returns the field's value, so this is the network's own set and not a copy.
     */
    @Accessor("wires")
    Set<AbstractElectricWire> wwpg$wires();
}
