/* Stand-in for Create Interoperable (CIO), which cannot be had here: only what WWPG calls, written from its callers. */
package com.cio.createinteroperable.bridge;

import java.util.List;

import com.george_vi.electroenergetics.devices.device.DevicesSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.patryk3211.powergrid.electricity.base.ElectricBlockEntity;
import org.patryk3211.powergrid.electricity.base.IElectricEntity;
import org.patryk3211.powergrid.electricity.sim.node.CurrentSourceWire;

/**
 * A grid coupler's PG side: between its two terminals a current source that, each electrical tick, drives the
 * current its CEE side (the {@link InteroperableDevice} at the same place) draws, so power crosses from one grid
 * to the other. A buzz plays while it carries current.
 */
public abstract class CouplerBlockEntity extends ElectricBlockEntity {
    public static final double SOURCE_CONDUCTANCE = 1e-6;
    protected CurrentSourceWire transfer;
    protected int buzzTicks;

    protected CouplerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    protected void buildCoupler(IElectricEntity.CircuitBuilder builder) {
        builder.setTerminalCount(2);
        transfer = builder.addWire(new CurrentSourceWire(builder.terminalNode(0), builder.terminalNode(1), SOURCE_CONDUCTANCE));
    }

    @Override
    public void tick() {
        super.tick();
        electricalTick();
        tickAudio();
    }

    /** Takes the current the CEE side drew last tick. */
    public void electricalTick() {
        if (transfer == null || !(level instanceof ServerLevel server)) return;
        transfer.setCurrent(DevicesSavedData.load(server).get(worldPosition) instanceof InteroperableDevice device ? device.getCurrent() : 0);
    }

    public void tickAudio() {
        if (transfer != null && transfer.current() != 0) buzzTicks++;
    }

    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(Component.literal("Grid coupler"));
        return true;
    }

    /** The current source, or null while its circuit is not built. */
    public CurrentSourceWire getTransfer() { return transfer; }
}
