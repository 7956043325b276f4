/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.variac;

import com.george_vi.electroenergetics.devices.device.SimulatedDevice;
import com.george_vi.electroenergetics.simulation.CircuitBuilder;
import com.george_vi.electroenergetics.simulation.SimulationResults;
import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * A variable autotransformer: input between nodes 0 and 1 (a {@link #INPUT_RESISTANCE} load), output between node 2
 * and node 1, a source of ratio × the input voltage of the tick before, behind {@link #OUTPUT_RESISTANCE}.
 */
public class VariacDevice extends SimulatedDevice {
    public static final double INPUT_RESISTANCE = 1000.0, OUTPUT_RESISTANCE = 0.1;
    private final ElectricalProperties input = new ElectricalProperties(INPUT_RESISTANCE, 0.0, 0.0);
    private final ElectricalProperties output = new ElectricalProperties(OUTPUT_RESISTANCE, 0.0, 0.0);
    private double ratio = 1.0, inputVoltage;

    public VariacDevice(BlockPos pos) { super(pos); }

    public void setRatio(double ratio) { this.ratio = Math.max(0, Math.min(1, ratio)); }

    public double getInputVoltage() { return inputVoltage; }

    @Override
    public void buildCircuit(CircuitBuilder builder) {
        output.voltageSource = ratio * inputVoltage;
        builder.addBranch(node(0), node(1), input, this);
        builder.addBranch(node(2), node(1), output, this);
    }

    @Override
    public void finishSimulation(SimulationResults results) { postTick(results); }

    /** Reads the input voltage (node 0 to node 1) of the solved tick. */
    public void postTick(SimulationResults results) {
        double volts = results.getVoltageAt(0, 1);
        inputVoltage = Double.isFinite(volts) ? volts : 0;
    }

    @Override
    public void write(CompoundTag tag) {
        tag.putDouble("Ratio", ratio);
        tag.putDouble("Input", inputVoltage);
    }

    @Override
    public void read(CompoundTag tag) {
        ratio = tag.getDouble("Ratio");
        inputVoltage = tag.getDouble("Input");
    }
}
