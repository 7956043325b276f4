/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.devices.device;

import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.simulation.CircuitBuilder;
import com.george_vi.electroenergetics.simulation.SimulationResults;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** The electrical side of a placed device block: the branches it adds between its nodes, and its saved state. */
public abstract class SimulatedDevice {
    public final BlockPos pos;

    protected SimulatedDevice(BlockPos pos) { this.pos = pos.immutable(); }

    public InWorldNode node(int id) { return new InWorldNode(id, pos); }

    public abstract void buildCircuit(CircuitBuilder builder);

    /** Takes the solved tick. */
    public void finishSimulation(SimulationResults results) {
    }

    public void write(CompoundTag tag) {
    }

    public void read(CompoundTag tag) {
    }
}
