/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.cut_off_switch;

import java.util.function.Consumer;

import com.george_vi.electroenergetics.devices.device.DevicesSavedData;
import com.george_vi.electroenergetics.devices.device.SimulatedDevice;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.level.Level;

/** What a click on a control block does to its device: only the server changes it. */
public final class SwitchBlocks {
    private SwitchBlocks() {}

    @SuppressWarnings("unchecked")
    public static <D extends SimulatedDevice> ItemInteractionResult operate(Level level, BlockPos pos, Class<D> type, Consumer<D> action) {
        if (!(level instanceof ServerLevel server)) return ItemInteractionResult.SUCCESS;
        DevicesSavedData devices = DevicesSavedData.load(server);
        SimulatedDevice device = devices.get(pos);
        if (!type.isInstance(device)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        action.accept((D) device);
        devices.setDirty();
        return ItemInteractionResult.SUCCESS;
    }
}
