/*
 * Implements WireTreeBatch.Access on WorldNetworks through generated bridge methods. It calls the
 * protected traceTree and the single-part makeTransmissionLine, and reads partNodeMap. traceTree
 * is cancelled at its head by PgWireTraceMixin, so wwpg$traceTree runs the non-recursive walk.
 */
package org.zalmeren.wwpg.mixin;

import java.util.Map;
import java.util.Set;

import org.zalmeren.wwpg.experimental.WireTreeBatch;
import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLinePart;
import org.patryk3211.powergrid.electricity.wire.IWireEndpoint;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = WorldNetworks.class, remap = false)
public interface PgWireTreeBatchAccess extends WireTreeBatch.Access {
    @Override
    @Invoker("traceTree")
    boolean wwpg$traceTree(IWireEndpoint endpoint, Set<IWireEndpoint> visited);

    /**
     * Returns the field's live map, so changes made through it affect WorldNetworks directly.
     */
    @Override
    @Accessor("partNodeMap")
    Map<OwnedFloatingNode, Set<TransmissionLinePart>> wwpg$partNodes();

    @Override
    @Invoker("makeTransmissionLine")
    boolean wwpg$makeLine(TransmissionLinePart part);
}
