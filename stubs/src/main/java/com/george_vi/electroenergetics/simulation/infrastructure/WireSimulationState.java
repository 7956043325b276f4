/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.simulation.infrastructure;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.george_vi.electroenergetics.foundation.nodes.InWorldNodeConnection;

import net.minecraft.core.SectionPos;

/** The wires of a level, also filed by the section of each end. */
public class WireSimulationState {
    private final Map<InWorldNodeConnection, ConnectionEntry> connections = new LinkedHashMap<>();
    private final Map<Long, Map<InWorldNodeConnection, ConnectionEntry>> sections = new HashMap<>();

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
    }

    ConnectionEntry remove(InWorldNodeConnection connection) {
        ConnectionEntry entry = connections.remove(connection);
        for (long section : new long[]{section(connection, true), section(connection, false)}) {
            Map<InWorldNodeConnection, ConnectionEntry> filed = sections.get(section);
            if (filed != null && filed.remove(connection) != null && filed.isEmpty()) sections.remove(section);
        }
        return entry;
    }

    private static long section(InWorldNodeConnection connection, boolean first) {
        return SectionPos.of((first ? connection.node1() : connection.node2()).sourcePos()).asLong();
    }
}
