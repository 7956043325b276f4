/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.connector;

import com.george_vi.electroenergetics.devices.device.SimulatedDevice;
import com.george_vi.electroenergetics.simulation.CircuitBuilder;

import net.minecraft.core.BlockPos;

/** Node 0 only joins the wires on it, so it adds no branch of its own. */
public class ConnectorDevice extends SimulatedDevice {
    public ConnectorDevice(BlockPos pos) { super(pos); }

    @Override
    public void buildCircuit(CircuitBuilder builder) {
    }
}
