/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.devices.device;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.george_vi.electroenergetics.foundation.device.ElectricalDeviceBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/** The devices placed in a level, by position, saved with their state; on load each is made again by its block. */
public class DevicesSavedData extends SavedData {
    private static final String NAME = "electroenergetics_devices";
    private final Map<BlockPos, SimulatedDevice> devices = new LinkedHashMap<>();

    public static DevicesSavedData load(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new Factory<>(DevicesSavedData::new,
                (tag, registries) -> read(tag, level)), NAME);
    }

    public Collection<SimulatedDevice> devices() { return Collections.unmodifiableCollection(devices.values()); }

    public SimulatedDevice get(BlockPos pos) { return devices.get(pos); }

    public void add(SimulatedDevice device) {
        devices.put(device.pos, device);
        setDirty();
    }

    public void remove(BlockPos pos) {
        if (devices.remove(pos) != null) setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (SimulatedDevice device : devices.values()) {
            CompoundTag saved = new CompoundTag();
            saved.putIntArray("Pos", new int[]{device.pos.getX(), device.pos.getY(), device.pos.getZ()});
            device.write(saved);
            list.add(saved);
        }
        tag.put("Devices", list);
        return tag;
    }

    private static DevicesSavedData read(CompoundTag tag, ServerLevel level) {
        DevicesSavedData data = new DevicesSavedData();
        for (Tag value : tag.getList("Devices", Tag.TAG_COMPOUND)) {
            CompoundTag saved = (CompoundTag) value;
            int[] p = saved.getIntArray("Pos");
            BlockPos pos = new BlockPos(p[0], p[1], p[2]);
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof ElectricalDeviceBlock<?> block)) continue;
            SimulatedDevice device = block.createDevice(pos, state);
            device.read(saved);
            data.devices.put(pos, device);
        }
        return data;
    }
}
