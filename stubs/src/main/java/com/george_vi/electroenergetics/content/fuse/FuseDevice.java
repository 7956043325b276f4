/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.fuse;

import com.george_vi.electroenergetics.devices.device.TwoTerminalDevice;
import com.george_vi.electroenergetics.simulation.SimulationResults;
import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** A fuse: {@link #RESISTANCE} until a tick's current exceeds {@link #RATING}, then open ({@link #OPEN_RESISTANCE}). */
public class FuseDevice extends TwoTerminalDevice {
    public static final double RESISTANCE = 0.01, RATING = 10.0, OPEN_RESISTANCE = 1e9;
    private boolean blown;

    public FuseDevice(BlockPos pos) { super(pos, new ElectricalProperties(RESISTANCE, 0.0, 0.0)); }

    public boolean isBlown() { return blown; }

    @Override
    public void finishSimulation(SimulationResults results) {
        double current = results.getCurrentThrough(node(0), node(1));
        if (!blown && Double.isFinite(current) && Math.abs(current) > RATING) setBlown(true);
    }

    private void setBlown(boolean blown) {
        this.blown = blown;
        properties.resistance = blown ? OPEN_RESISTANCE : RESISTANCE;
    }

    @Override public void write(CompoundTag tag) { tag.putBoolean("Blown", blown); }

    @Override public void read(CompoundTag tag) { setBlown(tag.getBoolean("Blown")); }
}
