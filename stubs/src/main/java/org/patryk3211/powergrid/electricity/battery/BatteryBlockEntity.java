/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.battery;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.patryk3211.powergrid.electricity.base.ElectricBlockEntity;
import org.patryk3211.powergrid.electricity.sim.ElectricWire;
import org.patryk3211.powergrid.electricity.sim.node.FloatingNode;
import org.patryk3211.powergrid.electricity.sim.node.VoltageSourceCoupling;

/**
 * A battery: an EMF behind an internal resistance, with a charge (J) that each level tick loses (or gains) what
 * the last solve drew: EMF times the current out of the positive terminal times 1/20 s. Empty, it has no EMF.
 */
public class BatteryBlockEntity extends ElectricBlockEntity {
    private static final double TICK_SECONDS = 0.05;
    private final double emf;
    private final double internalResistance;
    private final double capacity;
    private double charge;
    private VoltageSourceCoupling source;
    private ElectricWire internal;

    public BatteryBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        this.emf = 12;
        this.internalResistance = .1;
        this.capacity = 1e6;
        this.charge = capacity;
    }

    /** Stored energy in joules. */
    public double getCharge() { return charge; }

    public void setCharge(double charge) {
        this.charge = Math.max(0, Math.min(capacity, charge));
        if (source != null) source.setVoltage(this.charge > 0 ? emf : 0);
        setChanged();
    }

    @Override public void buildCircuit(CircuitBuilder builder) {
        builder.setTerminalCount(2);
        FloatingNode inner = builder.addInternalNode();
        source = builder.addNode(new VoltageSourceCoupling(inner, builder.terminalNode(1), (float) emf));
        source.setVoltage(charge > 0 ? emf : 0);
        internal = builder.addWire(new ElectricWire(inner, builder.terminalNode(0), internalResistance));
    }

    @Override public void tick() {
        super.tick();
        electricalTick();
    }

    /** Moves the charge by what the last solve drew. */
    public void electricalTick() {
        if (internal == null || internal.getNetwork() == null) return;
        setCharge(charge - emf * internal.current() * TICK_SECONDS);
    }

    @Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putDouble("Charge", charge);
    }

    @Override protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (tag.contains("Charge")) charge = tag.getDouble("Charge");
    }
}
