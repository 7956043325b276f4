/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.fuse.fuse_held;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Something a fuse holder can hold, with its own data there. */
public interface FuseHoldable {
    /** Whether the holder conducts with this held in it. */
    boolean conducts(CompoundTag data);

    /** A click on the holder with the stack; true when it changed something. */
    boolean interact(CompoundTag data, ItemStack stack, Level level, BlockPos pos);
}
