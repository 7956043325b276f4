/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.fuse.fuse_held;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A fuse cartridge in a fuse holder: it conducts until blown ("Blown" in its data); a click does nothing. */
public class FuseHeldCartridge implements FuseHoldable {
    public static final FuseHeldCartridge INSTANCE = new FuseHeldCartridge();

    @Override
    public boolean conducts(CompoundTag data) { return !data.getBoolean("Blown"); }

    @Override
    public boolean interact(CompoundTag data, ItemStack stack, Level level, BlockPos pos) { return false; }
}
