/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.cut_off_switch;

import com.george_vi.electroenergetics.devices.device.TwoTerminalDevice;
import com.george_vi.electroenergetics.simulation.SimulationResults;
import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * A switch between nodes 0 and 1: {@link #CLOSED_RESISTANCE} when closed, {@link #OPEN_RESISTANCE} when open. A
 * momentary one ({@code holdTicks > 0}) opens again by itself that many ticks after it was closed.
 */
public class SwitchDevice extends TwoTerminalDevice {
    public static final double CLOSED_RESISTANCE = 0.001, OPEN_RESISTANCE = 1e9;
    private final int holdTicks;
    private boolean closed;
    private int heldFor;

    public SwitchDevice(BlockPos pos, boolean closed, int holdTicks) {
        super(pos, new ElectricalProperties(OPEN_RESISTANCE, 0.0, 0.0));
        this.holdTicks = holdTicks;
        setClosed(closed);
    }

    public boolean isClosed() { return closed; }

    public void setClosed(boolean closed) {
        this.closed = closed;
        heldFor = 0;
        properties.resistance = closed ? CLOSED_RESISTANCE : OPEN_RESISTANCE;
    }

    @Override
    public void finishSimulation(SimulationResults results) {
        if (holdTicks > 0 && closed && ++heldFor >= holdTicks) setClosed(false);
    }

    @Override public void write(CompoundTag tag) { tag.putBoolean("Closed", closed); }

    @Override public void read(CompoundTag tag) { setClosed(tag.getBoolean("Closed")); }
}
