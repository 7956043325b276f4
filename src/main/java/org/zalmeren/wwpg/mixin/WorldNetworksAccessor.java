/*
 * Exposes four private fields of WorldNetworks through generated Mixin accessors: the performance
 * counter, transmission line parts, the part-by-node map and the island discovery queue. Casting a
 * WorldNetworks instance to this interface reads them. Each getter returns the field's own object,
 * so changes made through a returned map or set act on WorldNetworks directly.
 */
package org.zalmeren.wwpg.mixin;

import java.util.Map;
import java.util.Set;

import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.PerformanceCounter;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLinePart;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = WorldNetworks.class, remap = false)
public interface WorldNetworksAccessor {
    @Accessor("perf")
    PerformanceCounter wwpg$performance();

    @Accessor("lineParts")
    Map<WorldNetworks.PartId, TransmissionLinePart> wwpg$lineParts();

    @Accessor("partNodeMap")
    Map<OwnedFloatingNode, Set<TransmissionLinePart>> wwpg$partNodeMap();

    @Accessor("islandDiscoveryQueue")
    Set<ElectricalNetwork> wwpg$islandQueue();
}
