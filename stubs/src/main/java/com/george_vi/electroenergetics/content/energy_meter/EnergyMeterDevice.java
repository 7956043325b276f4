/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.energy_meter;

import com.george_vi.electroenergetics.devices.device.SimulatedDevice;
import com.george_vi.electroenergetics.simulation.CircuitBuilder;
import com.george_vi.electroenergetics.simulation.SimulationResults;
import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;
import com.george_vi.electroenergetics.simulation.electrical_properties.MicroTickingElectricalProperties;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * An energy meter with one shunt per phase, from node 2k in to node 2k+1 out. Each tick it adds the energy that
 * went through: for each phase the current times the voltage of its input (to the circuit's reference).
 */
public class EnergyMeterDevice extends SimulatedDevice {
    public static final double SHUNT_RESISTANCE = 0.001;
    private final ElectricalProperties[] shunts;
    private double energy;

    public EnergyMeterDevice(BlockPos pos, int phases) {
        super(pos);
        shunts = new ElectricalProperties[phases];
        for (int k = 0; k < phases; k++) shunts[k] = new ElectricalProperties(SHUNT_RESISTANCE, 0.0, 0.0);
    }

    /** Joules since placed or reset. */
    public double getEnergy() { return energy; }

    public void reset() { energy = 0; }

    @Override
    public void buildCircuit(CircuitBuilder builder) {
        for (int k = 0; k < shunts.length; k++) builder.addBranch(node(2 * k), node(2 * k + 1), shunts[k], this);
    }

    @Override
    public void finishSimulation(SimulationResults results) {
        for (int k = 0; k < shunts.length; k++) {
            double power = results.getCurrentThrough(node(2 * k), node(2 * k + 1)) * results.getVoltageAt(node(2 * k));
            if (Double.isFinite(power)) energy += power * MicroTickingElectricalProperties.TICK_SECONDS;
        }
    }

    @Override public void write(CompoundTag tag) { tag.putDouble("Energy", energy); }

    @Override public void read(CompoundTag tag) { energy = tag.getDouble("Energy"); }
}
