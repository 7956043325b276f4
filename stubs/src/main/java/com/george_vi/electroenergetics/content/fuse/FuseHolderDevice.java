/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.fuse;

import java.util.Map;

import com.george_vi.electroenergetics.content.cut_off_switch.SwitchDevice;
import com.george_vi.electroenergetics.content.fuse.fuse_held.FuseHeldCartridge;
import com.george_vi.electroenergetics.content.fuse.fuse_held.FuseHeldSwitch;
import com.george_vi.electroenergetics.content.fuse.fuse_held.FuseHoldable;
import com.george_vi.electroenergetics.devices.device.TwoTerminalDevice;
import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** A fuse holder between nodes 0 and 1: it conducts while what it holds conducts, and is open when empty; what it holds is saved. */
public class FuseHolderDevice extends TwoTerminalDevice {
    private static final Map<String, FuseHoldable> HOLDABLES = Map.of("switch", FuseHeldSwitch.INSTANCE, "cartridge", FuseHeldCartridge.INSTANCE);
    private Pair<FuseHoldable, CompoundTag> held;

    public FuseHolderDevice(BlockPos pos) { super(pos, new ElectricalProperties(SwitchDevice.OPEN_RESISTANCE, 0.0, 0.0)); }

    /** What it holds with its data, or null. */
    public Pair<FuseHoldable, CompoundTag> getHeld() { return held; }

    public void hold(FuseHoldable holdable, CompoundTag data) {
        held = holdable == null ? null : Pair.of(holdable, data);
        changed();
    }

    /** Takes what the held thing's data now says. */
    public void changed() {
        boolean conducts = held != null && held.getFirst().conducts(held.getSecond());
        properties.resistance = conducts ? SwitchDevice.CLOSED_RESISTANCE : SwitchDevice.OPEN_RESISTANCE;
    }

    @Override
    public void write(CompoundTag tag) {
        if (held == null) return;
        HOLDABLES.forEach((id, holdable) -> {
            if (holdable == held.getFirst()) tag.putString("Held", id);
        });
        tag.put("HeldData", held.getSecond());
    }

    @Override
    public void read(CompoundTag tag) { hold(HOLDABLES.get(tag.getString("Held")), tag.getCompound("HeldData")); }
}
