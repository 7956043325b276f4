/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.buzzer;

import com.george_vi.electroenergetics.devices.device.DevicesSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A buzzer's block: each tick it takes whether its device is buzzing (on the server) and ticks its sound, which
 * plays one tick further while buzzing. No sound system exists here; {@link #soundTicks()} counts what played.
 */
public class BuzzerBlockEntity extends BlockEntity implements TickingBlockEntity {
    private boolean buzzing;
    private int soundTicks;

    public BuzzerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    public void tick() {
        if (level instanceof ServerLevel server && DevicesSavedData.load(server).get(worldPosition) instanceof BuzzerDevice device)
            buzzing = device.isBuzzing();
        tickAudio();
    }

    public void tickAudio() {
        if (buzzing) soundTicks++;
    }

    public boolean isBuzzing() { return buzzing; }

    public int soundTicks() { return soundTicks; }
}
