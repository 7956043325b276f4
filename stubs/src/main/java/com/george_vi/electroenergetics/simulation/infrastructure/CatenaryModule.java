/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.simulation.infrastructure;

import com.george_vi.electroenergetics.content.railway_electrification.ElectricTrainData;
import com.george_vi.electroenergetics.content.railway_electrification.pantograph.TrainPantographEntry;
import com.george_vi.electroenergetics.simulation.CircuitBuilder;
import com.george_vi.electroenergetics.simulation.SimulationResults;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Trains on catenary spans. Each tick a pantograph in this level that touches a span (within {@link #REACH} of it)
 * cuts it at the nearest point and the train's load hangs from that cut; a new span means a new cut, the same span
 * moves the cut, no span removes it; pantographs in other dimensions are left to their modules. After the solve
 * each train keeps the highest voltage of its pantographs in this level (0 for a train with none here).
 */
public class CatenaryModule {
    public static final double REACH = 1.0;
    private final ServerLevel level;
    private final InfrastructureSavedData sd;
    private final WireSimulationState.WireCutHandle handle;

    CatenaryModule(ServerLevel level, InfrastructureSavedData sd) {
        this.level = level;
        this.sd = sd;
        this.handle = sd.wireSimulationState.newCutHandle();
    }

    private record Contact(ConnectionEntry connection, float point) {}

    public void buildCircuit(CircuitBuilder builder) {
        WireSimulationState state = sd.wireSimulationState;
        for (Train train : Create.RAILWAYS.trains.values()) {
            ElectricTrainData data = ElectricTrainData.of(train);
            double coefficient = Math.max(0.0, Math.min(1.0, data.lastVoltage / data.nominalVoltage));
            for (TrainPantographEntry pantograph : data.pantographs) {
                if (!level.dimension().equals(pantograph.dimension)) {
                    leave(pantograph);
                    continue;
                }
                Contact contact = contact(pantograph.position);
                if (pantograph.node == null) {
                    if (contact == null) continue;
                    pantograph.node = state.createCut(handle, contact.connection(), contact.point());
                    pantograph.onConnection = contact.connection();
                } else if (contact != null && contact.connection() != pantograph.onConnection) {
                    state.removeCut(handle, pantograph.node);
                    pantograph.node = state.createCut(handle, contact.connection(), contact.point());
                    pantograph.onConnection = contact.connection();
                } else if (contact != null) {
                    state.relocateCut(handle, pantograph.node, contact.point());
                } else {
                    state.removeCut(handle, pantograph.node);
                    pantograph.node = null;
                    pantograph.onConnection = null;
                    continue;
                }
                if (data.returnNode == null) continue;
                pantograph.load.currentSource = -coefficient * data.currentDemand;
                builder.addBranch(pantograph.node, data.returnNode, pantograph.load, null);
            }
        }
    }

    /** A pantograph gone to another dimension loses the cut it still has in this one. */
    private void leave(TrainPantographEntry pantograph) {
        if (pantograph.node == null || !sd.wireSimulationState.getCuts(handle).containsKey(pantograph.node)) return;
        sd.wireSimulationState.removeCut(handle, pantograph.node);
        pantograph.node = null;
        pantograph.onConnection = null;
    }

    /** The nearest catenary span point within reach of the position, or null. */
    private Contact contact(Vec3 position) {
        Contact best = null;
        double distance = REACH * REACH;
        for (var wire : sd.wireSimulationState.getAllConnections()) {
            if (!(wire.getValue().wireData instanceof CatenaryConnectionData)) continue;
            double t = wire.getKey().nearestPoint(level, position);
            double candidate = wire.getKey().pointAt(level, t).distanceToSqr(position);
            if (candidate <= distance) {
                best = new Contact(wire.getValue(), (float) t);
                distance = candidate;
            }
        }
        return best;
    }

    public void finishSimulation(SimulationResults results) {
        for (Train train : Create.RAILWAYS.trains.values()) {
            ElectricTrainData data = ElectricTrainData.of(train);
            double voltage = 0;
            for (TrainPantographEntry pantograph : data.pantographs) {
                if (pantograph.node == null || !level.dimension().equals(pantograph.dimension)) continue;
                double reading = data.returnNode == null ? results.getVoltageAt(pantograph.node)
                        : results.getVoltageAt(pantograph.node, data.returnNode);
                if (!(Math.abs(reading) <= Math.abs(voltage))) voltage = reading;
            }
            data.lastVoltage = voltage;
        }
    }
}
