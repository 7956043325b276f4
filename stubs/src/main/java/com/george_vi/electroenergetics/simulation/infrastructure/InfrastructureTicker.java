/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.simulation.infrastructure;

import java.util.List;

import com.george_vi.electroenergetics.devices.device.DevicesSavedData;
import com.george_vi.electroenergetics.devices.device.SimulatedDevice;
import com.george_vi.electroenergetics.simulation.CircuitBuilder;
import com.george_vi.electroenergetics.simulation.SimulationResults;

/**
 * Builds a level's circuit each tick (its devices' branches, then the modules': catenary, electrocution, then the wires with the cuts made so far) and hands the
 * solved results back to the devices and modules. It does not solve: whoever solves the circuit calls
 * {@link #finishSimulation} with the results.
 */
public class InfrastructureTicker {
    private final InfrastructureSavedData infrastructure;
    public SimulationResults lastResults;

    InfrastructureTicker(InfrastructureSavedData infrastructure) { this.infrastructure = infrastructure; }

    public CircuitBuilder buildCircuit() {
        CircuitBuilder builder = new CircuitBuilder();
        for (SimulatedDevice device : DevicesSavedData.load(infrastructure.level).devices())
            device.buildCircuit(builder);
        infrastructure.catenary.buildCircuit(builder);
        infrastructure.electrocution.buildCircuit(builder);
        infrastructure.wireAssembler.buildCircuit(builder);
        return builder;
    }

    public void finishSimulation(SimulationResults results) {
        lastResults = results;
        DevicesSavedData devices = DevicesSavedData.load(infrastructure.level);
        for (SimulatedDevice device : List.copyOf(devices.devices())) device.finishSimulation(results);
        devices.setDirty();
        infrastructure.catenary.finishSimulation(results);
        infrastructure.electrocution.finishSimulation(results);
        infrastructure.wireLifetime.finishSimulation(results);
    }
}
