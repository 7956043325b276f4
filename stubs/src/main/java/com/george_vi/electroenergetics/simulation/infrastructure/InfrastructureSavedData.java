/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.simulation.infrastructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.george_vi.electroenergetics.CEEWireTypes;
import com.george_vi.electroenergetics.simulation.WireType;
import com.george_vi.electroenergetics.foundation.nodes.AttachedNodeGenerator;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNodeConnection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * A level's wiring: its nodes (device nodes and others, with a world position when one was given) and the wires
 * between them, saved with the level. The ticker builds the level's circuit from it and keeps the last results.
 */
public class InfrastructureSavedData extends SavedData {
    private static final String NAME = "electroenergetics_infrastructure";
    public final ServerLevel level;
    public final AttachedNodeGenerator attachedNodes = new AttachedNodeGenerator();
    public final WireSimulationState wireSimulationState = new WireSimulationState(attachedNodes);
    public final WireAssemblerModule wireAssembler = new WireAssemblerModule(this);
    public final CatenaryModule catenary;
    public final WireElectrocutionModule electrocution;
    public final WireLifetimeModule wireLifetime = new WireLifetimeModule(this);
    public final InfrastructureTicker ticker;
    private final Map<InWorldNode, InWorldNodeData> nodes = new LinkedHashMap<>();
    private final List<ItemStack> drops = new ArrayList<>();
    private long nextConnectionId = 1;

    InfrastructureSavedData(ServerLevel level) {
        this.level = level;
        wireSimulationState.assembler = wireAssembler;
        this.catenary = new CatenaryModule(level, this);
        this.electrocution = new WireElectrocutionModule(level, this);
        this.ticker = new InfrastructureTicker(this);
    }

    public static InfrastructureSavedData load(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new Factory<>(() -> new InfrastructureSavedData(level),
                (tag, registries) -> read(tag, level)), NAME);
    }

    public Set<InWorldNode> getNodes() { return Collections.unmodifiableSet(nodes.keySet()); }

    public boolean hasNode(InWorldNode node) { return nodes.containsKey(node); }

    public InWorldNodeData getNodeData(InWorldNode node) { return nodes.get(node); }

    /** Adds a node with no wires at the world position (null: its block's geometry), if it is not held yet. */
    public void addNode(InWorldNode node, Vec3 position) {
        if (nodes.containsKey(node)) return;
        nodes.put(node, new InWorldNodeData(node, position));
        setDirty();
    }

    /** Moves a held node; its wires stay as they are. */
    public void moveNode(InWorldNode node, Vec3 position) {
        InWorldNodeData data = nodes.get(node);
        if (data == null || position.equals(data.position)) return;
        data.position = position;
        setDirty();
    }

    /** Removes the node and its wires (without drops). */
    public void removeNode(InWorldNode node) {
        InWorldNodeData data = nodes.get(node);
        if (data == null) return;
        for (InWorldNodeConnection connection : getConnections(data)) removeConnectionNoDrops(connection);
        nodes.remove(node);
        setDirty();
    }

    public List<InWorldNodeConnection> getConnections(InWorldNode node) {
        InWorldNodeData data = nodes.get(node);
        return data == null ? List.of() : getConnections(data);
    }

    public List<InWorldNodeConnection> getConnections(InWorldNodeData data) {
        return data.adjacency.stream().map(other -> new InWorldNodeConnection(data.node, other)).toList();
    }

    public WireData getConnectionData(InWorldNodeConnection connection) {
        ConnectionEntry entry = wireSimulationState.get(connection);
        return entry == null ? null : entry.wireData;
    }

    public boolean isConnected(InWorldNode node1, InWorldNode node2) {
        return !node1.equals(node2) && wireSimulationState.get(new InWorldNodeConnection(node1, node2)) != null;
    }

    /** Wires two nodes, adding them if needed, and saves it. Returns the wire's number, or -1 when nothing was wired. */
    public long connect(InWorldNode node1, InWorldNode node2, WireData wireData) {
        long id = add(node1, node2, wireData);
        if (id >= 0) setDirty();
        return id;
    }

    /** Wires two nodes with a wire of the type as long as the distance between them. */
    public long connect(InWorldNode node1, InWorldNode node2, WireType wireType) {
        return connect(node1, node2, new WireData(wireType, node1.getPosition(level).distanceTo(node2.getPosition(level))));
    }

    /** The same without marking the data for saving, for wires rebuilt from what is already saved. */
    public long connectNoUpdate(InWorldNode node1, InWorldNode node2, WireData wireData) {
        return add(node1, node2, wireData);
    }

    /** Removes the wire; its data is given back so the caller can return the wire. Null when there was none. */
    public WireData removeConnection(InWorldNodeConnection connection) {
        return remove(connection);
    }

    public WireData removeConnectionNoDrops(InWorldNodeConnection connection) {
        return remove(connection);
    }

    /** Removes the wire where it lies; what it gives back ({@code wireType().getDrops()}) is kept in {@link #drops()}. */
    public WireData removeAndDropConnection(InWorldNodeConnection connection) {
        WireData data = removeConnection(connection);
        if (data != null) drops.add(new ItemStack(data.wireType().getDrops()));
        return data;
    }

    /** Items that removed wires dropped (this level holds no item entities), oldest first. */
    public List<ItemStack> drops() { return Collections.unmodifiableList(drops); }

    private long add(InWorldNode node1, InWorldNode node2, WireData wireData) {
        if (node1.equals(node2) || isConnected(node1, node2)) return -1;
        InWorldNodeConnection connection = new InWorldNodeConnection(node1, node2);
        nodes.computeIfAbsent(node1, node -> new InWorldNodeData(node, null)).adjacency.add(node2);
        nodes.computeIfAbsent(node2, node -> new InWorldNodeData(node, null)).adjacency.add(node1);
        wireSimulationState.put(connection, new ConnectionEntry(wireData));
        return nextConnectionId++;
    }

    private WireData remove(InWorldNodeConnection connection) {
        ConnectionEntry entry = wireSimulationState.remove(connection);
        if (entry == null) return null;
        InWorldNodeData first = nodes.get(connection.node1()), second = nodes.get(connection.node2());
        if (first != null) first.adjacency.remove(connection.node2());
        if (second != null) second.adjacency.remove(connection.node1());
        setDirty();
        return entry.wireData;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag savedNodes = new ListTag();
        for (InWorldNodeData data : nodes.values()) {
            CompoundTag node = writeNode(data.node);
            if (data.position != null) {
                node.putDouble("X", data.position.x);
                node.putDouble("Y", data.position.y);
                node.putDouble("Z", data.position.z);
            }
            savedNodes.add(node);
        }
        ListTag wires = new ListTag();
        for (var entry : wireSimulationState.getAllConnections()) {
            CompoundTag wire = new CompoundTag();
            wire.put("A", writeNode(entry.getKey().node1()));
            wire.put("B", writeNode(entry.getKey().node2()));
            WireData data = entry.getValue().wireData;
            wire.putString("Type", data.wireType().getId());
            wire.putDouble("Length", data.length);
            wire.putBoolean("Catenary", data instanceof CatenaryConnectionData);
            wires.add(wire);
        }
        tag.put("Nodes", savedNodes);
        tag.put("Wires", wires);
        tag.putLong("NextId", nextConnectionId);
        return tag;
    }

    private static InfrastructureSavedData read(CompoundTag tag, ServerLevel level) {
        InfrastructureSavedData data = new InfrastructureSavedData(level);
        for (Tag value : tag.getList("Nodes", Tag.TAG_COMPOUND)) {
            CompoundTag node = (CompoundTag) value;
            Vec3 position = node.contains("X")
                    ? new Vec3(node.getDouble("X"), node.getDouble("Y"), node.getDouble("Z")) : null;
            data.nodes.put(readNode(node), new InWorldNodeData(readNode(node), position));
        }
        for (Tag value : tag.getList("Wires", Tag.TAG_COMPOUND)) {
            CompoundTag wire = (CompoundTag) value;
            var type = CEEWireTypes.byId(wire.getString("Type"));
            double length = wire.getDouble("Length");
            data.add(readNode(wire.getCompound("A")), readNode(wire.getCompound("B")),
                    wire.getBoolean("Catenary") ? new CatenaryConnectionData(type, length) : new WireData(type, length));
        }
        data.nextConnectionId = Math.max(data.nextConnectionId, tag.getLong("NextId"));
        return data;
    }

    private static CompoundTag writeNode(InWorldNode node) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Id", node.id());
        BlockPos pos = node.sourcePos();
        tag.putIntArray("Pos", new int[]{pos.getX(), pos.getY(), pos.getZ()});
        return tag;
    }

    private static InWorldNode readNode(CompoundTag tag) {
        int[] pos = tag.getIntArray("Pos");
        return new InWorldNode(tag.getInt("Id"), new BlockPos(pos[0], pos[1], pos[2]));
    }
}
