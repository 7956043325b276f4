/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.transmission_distribution.transformer;

import com.george_vi.electroenergetics.devices.device.SimulatedDevice;
import com.george_vi.electroenergetics.simulation.CircuitBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** A transformer: primary between nodes 0 and 1, secondary between 2 and 3, secondary volts per primary volt {@link #ratio}. */
public class TransformerDevice extends SimulatedDevice {
    public static final double DEFAULT_RATIO = 0.5;
    public double ratio = DEFAULT_RATIO;
    public final TransformerElectricalProperties primary = new TransformerElectricalProperties(this, true);
    public final TransformerElectricalProperties secondary = new TransformerElectricalProperties(this, false);

    public TransformerDevice(BlockPos pos) { super(pos); }

    @Override
    public void buildCircuit(CircuitBuilder builder) {
        builder.addBranch(node(0), node(1), primary, this);
        builder.addBranch(node(2), node(3), secondary, this);
    }

    @Override public void write(CompoundTag tag) { tag.putDouble("Ratio", ratio); }

    @Override public void read(CompoundTag tag) { ratio = tag.getDouble("Ratio"); }
}
