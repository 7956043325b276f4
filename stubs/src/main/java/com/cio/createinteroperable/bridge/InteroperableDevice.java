/* Stand-in for Create Interoperable (CIO), which cannot be had here: only what WWPG calls, written from its callers. */
package com.cio.createinteroperable.bridge;

import com.george_vi.electroenergetics.devices.device.TwoTerminalDevice;
import com.george_vi.electroenergetics.simulation.SimulationResults;
import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;

import net.minecraft.core.BlockPos;

/** A grid coupler's CEE side: a {@link #RESISTANCE} load between nodes 0 and 1; it keeps the current it drew. */
public class InteroperableDevice extends TwoTerminalDevice {
    public static final double RESISTANCE = 10.0;
    private double current;

    public InteroperableDevice(BlockPos pos) { super(pos, new ElectricalProperties(RESISTANCE, 0.0, 0.0)); }

    public double getCurrent() { return current; }

    @Override
    public void finishSimulation(SimulationResults results) {
        double drawn = results.getCurrentThrough(node(0), node(1));
        current = Double.isFinite(drawn) ? drawn : 0;
    }
}
