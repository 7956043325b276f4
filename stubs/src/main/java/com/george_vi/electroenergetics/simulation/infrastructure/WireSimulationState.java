/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.simulation.infrastructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.george_vi.electroenergetics.foundation.nodes.AttachedNode;
import com.george_vi.electroenergetics.foundation.nodes.AttachedNodeGenerator;
import com.george_vi.electroenergetics.foundation.nodes.DirectionalNodeConnection;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNodeConnection;

import it.unimi.dsi.fastutil.objects.ObjectDoublePair;
import net.minecraft.core.SectionPos;

/**
 * The wires of a level, also filed by the section of each end, and the cuts on them. A cut is a node put into a
 * wire at a point (0 at node1, 1 at node2), owned by a handle (a module that cuts wires). The wires' simulated
 * pieces, the lazy connections (a pair of nodes with its resistance), are rebuilt by the assembler whenever the
 * wires or their cuts change.
 */
public class WireSimulationState {
    private final Map<InWorldNodeConnection, ConnectionEntry> connections = new LinkedHashMap<>();
    private final Map<Long, Map<InWorldNodeConnection, ConnectionEntry>> sections = new HashMap<>();
    private final List<Map<AttachedNode, CutWireEntry>> cutsByHandle = new ArrayList<>();
    private final List<ObjectDoublePair<DirectionalNodeConnection>> lazyConnections = new ArrayList<>();
    private final AttachedNodeGenerator nodes;
    WireAssemblerModule assembler;
    private boolean lazyStale = true;

    WireSimulationState(AttachedNodeGenerator nodes) { this.nodes = nodes; }

    /** A module's right to cut wires; its id numbers its cuts in the state. */
    public static class WireCutHandle {
        private final int id;
        private boolean valid = true;

        private WireCutHandle(int id) { this.id = id; }

        public boolean valid() { return valid; }
    }

    /** A cut: its node, where it sits on the wire, its owner, and the cut list of the wire it is on. */
    public record CutWireEntry(AttachedNode node, float point, WireCutHandle handle, List<CutWireEntry> originalList) {}

    public Set<Map.Entry<InWorldNodeConnection, ConnectionEntry>> getAllConnections() {
        return Collections.unmodifiableMap(connections).entrySet();
    }

    /** The wires with an end in the section ({@link SectionPos#asLong()}). */
    public Map<InWorldNodeConnection, ConnectionEntry> getConnectionsInSection(long section) {
        return Collections.unmodifiableMap(sections.getOrDefault(section, Map.of()));
    }

    public ConnectionEntry get(InWorldNodeConnection connection) { return connections.get(connection); }

    void put(InWorldNodeConnection connection, ConnectionEntry entry) {
        connections.put(connection, entry);
        sections.computeIfAbsent(section(connection, true), key -> new LinkedHashMap<>()).put(connection, entry);
        sections.computeIfAbsent(section(connection, false), key -> new LinkedHashMap<>()).put(connection, entry);
        lazyStale = true;
    }

    ConnectionEntry remove(InWorldNodeConnection connection) {
        ConnectionEntry entry = connections.remove(connection);
        for (long section : new long[]{section(connection, true), section(connection, false)}) {
            Map<InWorldNodeConnection, ConnectionEntry> filed = sections.get(section);
            if (filed != null && filed.remove(connection) != null && filed.isEmpty()) sections.remove(section);
        }
        if (entry != null) {
            for (CutWireEntry cut : entry.cuts) cutsByHandle.get(cut.handle().id).remove(cut.node());
            entry.cuts.clear();
            lazyStale = true;
        }
        return entry;
    }

    public WireCutHandle newCutHandle() {
        cutsByHandle.add(new LinkedHashMap<>());
        return new WireCutHandle(cutsByHandle.size() - 1);
    }

    /** Removes every cut of the handle; the handle cuts nothing after this. */
    public void releaseCutHandle(WireCutHandle handle) {
        for (AttachedNode node : List.copyOf(cutsByHandle.get(handle.id).keySet())) removeCut(handle, node);
        handle.valid = false;
    }

    /** The handle's cuts by node. */
    public Map<AttachedNode, CutWireEntry> getCuts(WireCutHandle handle) {
        return Collections.unmodifiableMap(cutsByHandle.get(handle.id));
    }

    /** Cuts the wire at the point (clamped to 0..1) with a new node. */
    public AttachedNode createCut(WireCutHandle handle, ConnectionEntry connection, float point) {
        if (!handle.valid) throw new IllegalStateException("Released cut handle " + handle.id);
        AttachedNode node = nodes.newNode();
        CutWireEntry cut = new CutWireEntry(node, clamp(point), handle, connection.cuts);
        connection.cuts.add(cut);
        connection.cuts.sort(Comparator.comparingDouble(CutWireEntry::point));
        cutsByHandle.get(handle.id).put(node, cut);
        reloadLazyConnections();
        return node;
    }

    public void removeCut(WireCutHandle handle, AttachedNode node) {
        CutWireEntry cut = cutsByHandle.get(handle.id).remove(node);
        if (cut == null) return;
        cut.originalList().remove(cut);
        reloadLazyConnections();
    }

    /** Moves the handle's cut along its wire. */
    public void relocateCut(WireCutHandle handle, AttachedNode node, float point) {
        CutWireEntry cut = cutsByHandle.get(handle.id).get(node);
        if (cut == null) return;
        CutWireEntry moved = new CutWireEntry(node, clamp(point), handle, cut.originalList());
        List<CutWireEntry> list = cut.originalList();
        list.set(list.indexOf(cut), moved);
        list.sort(Comparator.comparingDouble(CutWireEntry::point));
        cutsByHandle.get(handle.id).put(node, moved);
        reloadLazyConnections();
    }

    /** Rebuilds the wires' simulated pieces from the wires and their cuts. */
    public void reloadLazyConnections() {
        lazyConnections.clear();
        if (assembler != null) assembler.loadLazyConnections(lazyConnections);
        lazyStale = false;
    }

    /** The wires' simulated pieces, rebuilt first if the wires changed. */
    public List<ObjectDoublePair<DirectionalNodeConnection>> getLazyConnections() {
        if (lazyStale) reloadLazyConnections();
        return Collections.unmodifiableList(lazyConnections);
    }

    private static float clamp(float point) { return Float.isNaN(point) ? 0f : Math.max(0f, Math.min(1f, point)); }

    private static long section(InWorldNodeConnection connection, boolean first) {
        return SectionPos.of((first ? connection.node1() : connection.node2()).sourcePos()).asLong();
    }
}
