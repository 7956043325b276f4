/*
 * Cancels WorldNetworks.traceTree at its head and returns the result of WireTreeTraversal.trace,
 * which walks an adapter over the world's wire state. In that graph, nodes are wire endpoints and
 * edges are transmission line parts. Entering an endpoint looks up its floating node in
 * globalExternalNodes and then that node's parts in partNodeMap. When parts are found, the
 * endpoint is migrated into the network as a side effect. The adapter also reports whether a part
 * already has a line, gives a part's far endpoint, checks an endpoint against the world, and
 * builds a line through makeTransmissionLine. WireTreeTraversal decides the order of these calls.
 */
package org.zalmeren.wwpg.mixin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zalmeren.wwpg.wiring.WireTreeTraversal;
import org.patryk3211.powergrid.PowerGrid;
import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLinePart;
import org.patryk3211.powergrid.electricity.wire.IWireEndpoint;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the recursive wire-tree traversal with an explicit graph walk that
 * receives the parts discovered at each endpoint.
 */
@Mixin(value = WorldNetworks.class, remap = false)
public abstract class PgWireTraceMixin {
    @Shadow public abstract void addAndMigrateNode(IWireEndpoint node);
    @Shadow protected abstract boolean makeTransmissionLine(TransmissionLinePart part);

    @Shadow @Final private Map<OwnedFloatingNode, Set<TransmissionLinePart>> partNodeMap;
    @Shadow @Final public Map<IWireEndpoint, OwnedFloatingNode> globalExternalNodes;

    @Inject(method = "traceTree", at = @At("HEAD"), cancellable = true)
    private void wwpg$traceWithoutRecursion(IWireEndpoint endpoint, Set<IWireEndpoint> visited,
            CallbackInfoReturnable<Boolean> cir) {
        WorldNetworks owner = (WorldNetworks) (Object) this;
        cir.setReturnValue(WireTreeTraversal.trace(endpoint, visited,
                new WireTreeTraversal.Graph<IWireEndpoint, TransmissionLinePart>() {
                    @Override
                    public List<TransmissionLinePart> enter(IWireEndpoint node) {
                        // An endpoint with no recorded parts returns null and is not migrated.
                        Set<TransmissionLinePart> parts = partNodeMap.get(globalExternalNodes.get(node));
                        if (parts == null) return null;
                        addAndMigrateNode(node);
                        // List.copyOf makes an immutable snapshot, so the list being walked does
                        // not change if the set is modified during the walk.
                        return List.copyOf(parts);
                    }

                    @Override
                    public boolean resolved(TransmissionLinePart part) {
                        // A part that already has a line counts as resolved.
                        return part.getLine() != null;
                    }

                    @Override
                    public IWireEndpoint other(TransmissionLinePart part, IWireEndpoint node) {
                        // Endpoints are compared with equals. A part whose two ends both equal
                        // node returns endpoint2, which is the same endpoint again.
                        if (part.getEndpoint1().equals(node)) return part.getEndpoint2();
                        if (part.getEndpoint2().equals(node)) return part.getEndpoint1();
                        // A part that does not touch node logs a warning and gives null instead of
                        // throwing.
                        PowerGrid.LOGGER.warn("WWPG: wire part was expected to contain endpoint {}", node);
                        return null;
                    }

                    @Override
                    public boolean valid(IWireEndpoint node) {
                        return node.isValid(owner.world);
                    }

                    @Override
                    public void resolve(TransmissionLinePart part) {
                        makeTransmissionLine(part);
                    }
                }));
    }
}
