/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.patryk3211.powergrid.electricity.GlobalElectricNetworks;
import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.sim.AbstractElectricWire;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.node.INode;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLinePart;
import org.patryk3211.powergrid.electricity.wire.BaseWireEntity;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;

/**
 * The circuit of an electric block entity in its world's networks: a node per terminal (kept in
 * {@link WorldNetworks#globalExternalNodes}), the inner nodes and parts its entity builds, and the wires
 * attached to its terminals. It joins when its block entity is loaded, pauses (takes its inner parts out) when
 * it unloads, and leaves with its wires when the block is removed.
 */
public class ElectricBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<ElectricBehaviour> TYPE = new BehaviourType<>();

    private final IElectricEntity electric;
    /** Whether the block entity's circuit is built when it loads. */
    private final boolean buildOnLoad;
    private boolean paused;
    private boolean built;
    private int terminalCount;
    private final List<INode> internalNodes = new ArrayList<>();
    private final List<OwnedFloatingNode> externalNodes = new ArrayList<>();
    private final List<AbstractElectricWire> internalWires = new ArrayList<>();
    private final Map<BlockWireEndpoint, Set<BaseWireEntity>> connections = new LinkedHashMap<>();

    /** The entity builds the circuit if it is an {@link IElectricEntity}. */
    public ElectricBehaviour(SmartBlockEntity entity, boolean buildOnLoad) {
        super(entity);
        this.electric = entity instanceof IElectricEntity circuit ? circuit : null;
        this.buildOnLoad = buildOnLoad;
    }

    @Override public BehaviourType<?> getType() { return TYPE; }

    @Override public Level getWorld() { return blockEntity.getLevel(); }

    @Override public BlockPos getPos() { return blockEntity.getBlockPos(); }

    @Override public void initialize() {
        super.initialize();
        if (buildOnLoad) rebuildCircuit(true);
    }

    @Override public void unload() {
        pause();
        super.unload();
    }

    @Override public void destroy() {
        remove();
        super.destroy();
    }

    private WorldNetworks networks() {
        Level world = getWorld();
        return world == null ? null : GlobalElectricNetworks.getWorldNetworks(world);
    }

    public boolean hasTerminal(int terminal) {
        return terminal >= 0 && terminal < terminalCount();
    }

    private int terminalCount() {
        if (built) return terminalCount;
        IElectric owner = blockEntity instanceof IElectric entity ? entity
            : blockEntity.getBlockState().getBlock() instanceof IElectric block ? block : null;
        return owner == null ? 0 : owner.terminalCount();
    }

    /** The node of a terminal, made on first use; null for a terminal this block does not have. */
    public OwnedFloatingNode getTerminal(int terminal) {
        return hasTerminal(terminal) ? terminalNode(terminal) : null;
    }

    OwnedFloatingNode terminalNode(int terminal) {
        WorldNetworks networks = networks();
        if (networks == null) return null;
        OwnedFloatingNode node = networks.globalExternalNodes.computeIfAbsent(new BlockWireEndpoint(getPos(), terminal),
            OwnedFloatingNode::new);
        if (!externalNodes.contains(node)) externalNodes.add(node);
        return node;
    }

    void internalNode(INode node) { internalNodes.add(node); }

    void internalWire(AbstractElectricWire wire) { internalWires.add(wire); }

    public List<OwnedFloatingNode> getExternalNodes() { return externalNodes; }

    public List<INode> getInternalNodes() { return internalNodes; }

    public boolean hasInternals() { return !internalNodes.isEmpty() || !internalWires.isEmpty(); }

    public boolean isPaused() { return paused; }

    /** Puts a terminal's node into a network, merging the network it was in. */
    public void joinNetwork(ElectricalNetwork network, int terminal) {
        OwnedFloatingNode node = getTerminal(terminal);
        if (node == null || node.getNetwork() == network) return;
        if (node.getNetwork() == null) {
            network.addNode(node);
            return;
        }
        ElectricalNetwork other = node.getNetwork();
        network.merge(other);
        WorldNetworks networks = networks();
        if (networks != null) networks.subnetworks.remove(other);
    }

    /**
     * Builds the circuit again from the block entity and puts it into the networks of its terminals, which are
     * merged into one. Without keepExternalNodes, the terminals' nodes are made anew (wires drop theirs).
     */
    public void rebuildCircuit(boolean keepExternalNodes) {
        WorldNetworks networks = networks();
        if (networks == null || !(getWorld() instanceof ServerLevel)) return;
        detachInternals(networks);
        if (!keepExternalNodes) {
            for (OwnedFloatingNode node : List.copyOf(externalNodes)) networks.nodeHolderRemoved(node);
            externalNodes.clear();
        }
        IElectricEntity.CircuitBuilder builder = new IElectricEntity.CircuitBuilder(this);
        builder.setTerminalCount(terminalCount());
        if (electric != null) electric.buildCircuit(builder);
        terminalCount = builder.terminalCount;
        built = true;
        paused = false;
        List<OwnedFloatingNode> terminals = new ArrayList<>();
        for (int terminal = 0; terminal < terminalCount; terminal++) {
            terminals.add(terminalNode(terminal));
            // Wires made while this block entity was away (its chunk unloaded) are attached again.
            BlockWireEndpoint endpoint = new BlockWireEndpoint(getPos(), terminal);
            Collection<TransmissionLinePart> parts = networks.findConnectedWires(endpoint);
            if (parts != null)
                for (TransmissionLinePart part : parts)
                    if (part.owner != null) addConnection(endpoint, part.owner);
        }
        if (!hasInternals()) return;
        ElectricalNetwork network = null;
        for (OwnedFloatingNode node : terminals)
            if (node.getNetwork() != null) {
                network = node.getNetwork();
                break;
            }
        if (network == null) network = networks.newNetwork();
        for (OwnedFloatingNode node : terminals) {
            if (node.getNetwork() == null) network.addNode(node);
            else if (node.getNetwork() != network) network = networks.prepareForConnection(terminals.getFirst(), node);
        }
        for (INode node : internalNodes) network.addNode(node);
        for (AbstractElectricWire wire : internalWires) {
            network.addWire(wire);
            networks.globalGraph.connect(wire.getNode1(), wire.getNode2(), wire);
        }
    }

    /** Takes the inner nodes and parts out of their networks until the circuit is built again. */
    public void pause() {
        WorldNetworks networks = networks();
        if (networks != null) detachInternals(networks);
        paused = true;
    }

    private void detachInternals(WorldNetworks networks) {
        Set<ElectricalNetwork> touched = Collections.newSetFromMap(new IdentityHashMap<>());
        for (AbstractElectricWire wire : internalWires) {
            ElectricalNetwork network = wire.getNetwork();
            if (network == null) continue;
            touched.add(network);
            network.removeWire(wire);
            networks.globalGraph.disconnect(wire.getNode1(), wire.getNode2(), wire);
        }
        for (INode node : internalNodes) {
            if (node.getNetwork() != null) touched.add(node.getNetwork());
            node.remove();
        }
        internalWires.clear();
        internalNodes.clear();
        touched.forEach(networks::scheduleIslandDiscovery);
    }

    /** The block is gone: its wires are removed, and its circuit and terminals leave the networks. */
    public void remove() {
        breakConnections();
        WorldNetworks networks = networks();
        if (networks == null) return;
        detachInternals(networks);
        for (OwnedFloatingNode node : List.copyOf(externalNodes)) networks.nodeHolderRemoved(node);
        externalNodes.clear();
        built = false;
    }

    /** The wires attached to each terminal. */
    public Map<BlockWireEndpoint, Set<BaseWireEntity>> getConnections() { return connections; }

    public void addConnection(BlockWireEndpoint endpoint, BaseWireEntity wire) {
        connections.computeIfAbsent(endpoint, ignored -> new LinkedHashSet<>()).add(wire);
    }

    public void removeConnection(BlockWireEndpoint endpoint, BaseWireEntity wire) {
        Set<BaseWireEntity> wires = connections.get(endpoint);
        if (wires != null && wires.remove(wire) && wires.isEmpty()) connections.remove(endpoint);
    }

    /** Whether a wire joins these two terminals. */
    public boolean hasConnection(BlockWireEndpoint first, BlockWireEndpoint second) {
        for (BaseWireEntity wire : connections.getOrDefault(first, Set.of()))
            if (wire.getEndpoint1().equals(second) || wire.getEndpoint2().equals(second)) return true;
        return false;
    }

    /** Removes every wire attached to this block. */
    public void breakConnections() {
        List<BaseWireEntity> wires = new ArrayList<>();
        connections.values().forEach(wires::addAll);
        for (BaseWireEntity wire : wires) wire.kill();
        connections.clear();
    }

    /** The terminals moved: each attached wire is made again at its new length on its next tick. */
    public void refreshConnectionEntities() {
        Set<BaseWireEntity> wires = new LinkedHashSet<>();
        connections.values().forEach(wires::addAll);
        for (BaseWireEntity wire : wires) wire.redeferEndpoints();
    }

    protected static void writeToBuffer(FriendlyByteBuf buffer, double value, boolean forItem) {
        if (forItem) buffer.writeFloat((float) value);
        else buffer.writeDouble(value);
    }

    protected static double readFromBuffer(FriendlyByteBuf buffer, boolean forItem) {
        return forItem ? buffer.readFloat() : buffer.readDouble();
    }
}
