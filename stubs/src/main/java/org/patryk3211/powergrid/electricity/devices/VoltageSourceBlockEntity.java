/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.devices;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.patryk3211.powergrid.electricity.base.ElectricBlockEntity;
import org.patryk3211.powergrid.electricity.sim.node.VoltageSourceCoupling;

/** The circuit of a {@link VoltageSourceBlock}; its voltage is saved with it. */
public class VoltageSourceBlockEntity extends ElectricBlockEntity {
    private double voltage = 10;
    private VoltageSourceCoupling source;

    public VoltageSourceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public double getVoltage() { return voltage; }

    public void setVoltage(double voltage) {
        this.voltage = voltage;
        if (source != null) source.setVoltage(voltage);
        setChanged();
    }

    /** The source in the circuit, or null while it is not built. */
    public VoltageSourceCoupling getSource() { return source; }

    @Override public void buildCircuit(CircuitBuilder builder) {
        builder.setTerminalCount(2);
        source = builder.addNode(new VoltageSourceCoupling(builder.terminalNode(0), builder.terminalNode(1), (float) voltage));
        source.setVoltage(voltage);
    }

    @Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putDouble("Voltage", voltage);
    }

    @Override protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (tag.contains("Voltage")) voltage = tag.getDouble("Voltage");
    }
}
