/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.fuse.fuse_held;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A switch in a fuse holder: a click toggles it ("On" in its data). */
public class FuseHeldSwitch implements FuseHoldable {
    public static final FuseHeldSwitch INSTANCE = new FuseHeldSwitch();

    @Override
    public boolean conducts(CompoundTag data) { return data.getBoolean("On"); }

    @Override
    public boolean interact(CompoundTag data, ItemStack stack, Level level, BlockPos pos) {
        data.putBoolean("On", !data.getBoolean("On"));
        return true;
    }
}
