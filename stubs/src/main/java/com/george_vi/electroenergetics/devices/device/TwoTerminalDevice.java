/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.devices.device;

import com.george_vi.electroenergetics.simulation.CircuitBuilder;
import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;

import net.minecraft.core.BlockPos;

/** A device with one branch, its properties from node 0 to node 1. */
public class TwoTerminalDevice extends SimulatedDevice {
    public final ElectricalProperties properties;

    public TwoTerminalDevice(BlockPos pos, ElectricalProperties properties) {
        super(pos);
        this.properties = properties;
    }

    @Override
    public void buildCircuit(CircuitBuilder builder) {
        builder.addBranch(node(0), node(1), properties, this);
    }
}
