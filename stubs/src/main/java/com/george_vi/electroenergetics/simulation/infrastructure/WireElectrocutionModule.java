/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.simulation.infrastructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.george_vi.electroenergetics.foundation.nodes.AttachedNode;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNodeConnection;
import com.george_vi.electroenergetics.simulation.CircuitBuilder;
import com.george_vi.electroenergetics.simulation.SimulationResults;
import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Entities touching wires. Each tick an entity within {@link #REACH} of wires is cut into each of them at the
 * nearest point, its body a node joined to every contact by half its {@link #BODY_RESISTANCE}, so current flows
 * through it between wires at different voltages. After the solve each entry keeps the highest voltage to ground
 * of the wires it touches (its hazard) and the highest current through a limb; those stay readable until the next
 * solve, also while the circuit is built again.
 */
public class WireElectrocutionModule {
    public static final double REACH = 0.5, BODY_RESISTANCE = 1000.0;
    private final Map<Entity, ElectrocutionEntry> electrocutions = new HashMap<>();
    private final ServerLevel level;
    private final InfrastructureSavedData sd;
    private final WireSimulationState.WireCutHandle handle;

    WireElectrocutionModule(ServerLevel level, InfrastructureSavedData sd) {
        this.level = level;
        this.sd = sd;
        this.handle = sd.wireSimulationState.newCutHandle();
    }

    static final class ElectrocutionEntry {
        final AttachedNode centralNode;
        final List<AttachedNode> contacts = new ArrayList<>();
        final List<InWorldNodeConnection> wires = new ArrayList<>();
        final List<ElectricalProperties> limbs = new ArrayList<>();
        double hazard, current;

        ElectrocutionEntry(AttachedNode centralNode) { this.centralNode = centralNode; }
    }

    public void buildCircuit(CircuitBuilder builder) {
        for (Entity entity : List.copyOf(electrocutions.keySet()))
            if (!entity.isAlive() || entity.level() != level) release(electrocutions.remove(entity));
        for (Entity entity : level.getAllEntities())
            if (entity.isAlive()) computeElectrocutionFor(entity, builder);
    }

    private void computeElectrocutionFor(Entity entity, CircuitBuilder builder) {
        List<InWorldNodeConnection> touched = new ArrayList<>();
        List<Float> points = new ArrayList<>();
        Vec3 position = entity.position();
        for (var wire : sd.wireSimulationState.getAllConnections()) {
            if (wire.getValue().wireData.wireType().isBundled()) continue;
            double t = wire.getKey().nearestPoint(level, position);
            if (wire.getKey().pointAt(level, t).distanceToSqr(position) > REACH * REACH) continue;
            touched.add(wire.getKey());
            points.add((float) t);
        }
        if (touched.isEmpty() && !electrocutions.containsKey(entity)) return;
        AttachedNode body = sd.attachedNodes.newNode();
        ElectrocutionEntry previous = electrocutions.remove(entity);
        release(previous);
        if (touched.isEmpty()) return;
        ElectrocutionEntry entry = new ElectrocutionEntry(body);
        if (previous != null) {
            entry.hazard = previous.hazard;
            entry.current = previous.current;
        }
        for (int i = 0; i < touched.size(); i++) {
            AttachedNode contact = sd.wireSimulationState.createCut(handle, sd.wireSimulationState.get(touched.get(i)), points.get(i));
            ElectricalProperties limb = new ElectricalProperties(BODY_RESISTANCE / 2, 0.0, 0.0);
            entry.contacts.add(contact);
            entry.wires.add(touched.get(i));
            entry.limbs.add(limb);
            builder.addBranch(contact, body, limb, null);
        }
        electrocutions.put(entity, entry);
    }

    private void release(ElectrocutionEntry entry) {
        if (entry != null) for (AttachedNode contact : entry.contacts) sd.wireSimulationState.removeCut(handle, contact);
    }

    public void finishSimulation(SimulationResults results) {
        for (ElectrocutionEntry entry : electrocutions.values()) {
            entry.hazard = 0;
            entry.current = 0;
            for (int i = 0; i < entry.contacts.size(); i++) {
                InWorldNodeConnection wire = entry.wires.get(i);
                ConnectionEntry connection = sd.wireSimulationState.get(wire);
                if (connection != null)
                    entry.hazard = Math.max(entry.hazard, connection.getWireVoltageToGround(results, wire.node1(), wire.node2()));
                entry.current = Math.max(entry.current, Math.abs(results.getCurrentThrough(entry.contacts.get(i), entry.centralNode)));
            }
        }
    }

    /** The hazard voltage of the wires the entity touched last tick; 0 when it touched none. */
    public double getHazard(Entity entity) {
        ElectrocutionEntry entry = electrocutions.get(entity);
        return entry == null ? 0 : entry.hazard;
    }

    /** The highest current through the entity's body last tick. */
    public double getShockCurrent(Entity entity) {
        ElectrocutionEntry entry = electrocutions.get(entity);
        return entry == null ? 0 : entry.current;
    }
}
