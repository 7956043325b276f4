/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.devices;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.patryk3211.powergrid.electricity.base.ElectricBlockEntity;
import org.patryk3211.powergrid.electricity.sim.ElectricWire;

/** The circuit of a {@link ResistorBlock}; its resistance is saved with it. */
public class ResistorBlockEntity extends ElectricBlockEntity {
    private double resistance = 100;
    private ElectricWire resistor;

    public ResistorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public double getResistance() { return resistance; }

    public void setResistance(double resistance) {
        this.resistance = resistance;
        if (resistor != null) resistor.setResistance(resistance);
        setChanged();
    }

    /** The resistor in the circuit, or null while it is not built. */
    public ElectricWire getResistor() { return resistor; }

    @Override public void buildCircuit(CircuitBuilder builder) {
        builder.setTerminalCount(2);
        resistor = builder.addWire(new ElectricWire(builder.terminalNode(0), builder.terminalNode(1), resistance));
    }

    @Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putDouble("Resistance", resistance);
    }

    @Override protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (tag.contains("Resistance")) resistance = tag.getDouble("Resistance");
    }
}
