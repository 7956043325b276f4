/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.febridge;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.patryk3211.powergrid.electricity.base.ElectricBlockEntity;
import org.patryk3211.powergrid.electricity.sim.ElectricWire;

/** The inverter's circuit, a load; each level tick it stores the energy (1 FE per joule) the last solve drew. */
public class FEInverterBlockEntity extends ElectricBlockEntity {
    private static final double TICK_SECONDS = 0.05;
    private final double resistance = 10;
    private double storedEnergy;
    private ElectricWire load;

    public FEInverterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Stored FE. */
    public double getStoredEnergy() { return storedEnergy; }

    @Override public void buildCircuit(CircuitBuilder builder) {
        builder.setTerminalCount(2);
        load = builder.addWire(new ElectricWire(builder.terminalNode(0), builder.terminalNode(1), resistance));
    }

    @Override public void tick() {
        super.tick();
        electricalTick();
    }

    /** Stores what the last solve drew. */
    public void electricalTick() {
        if (load == null || load.getNetwork() == null) return;
        storedEnergy += load.power() * TICK_SECONDS;
        setChanged();
    }

    @Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putDouble("Stored", storedEnergy);
    }

    @Override protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (tag.contains("Stored")) storedEnergy = tag.getDouble("Stored");
    }
}
