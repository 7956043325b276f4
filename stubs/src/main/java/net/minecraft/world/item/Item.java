/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    /** The item that places each block; a block item records itself here. */
    static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();

    /**
     * Properties are ignored here; Minecraft takes stack size, durability and components from
     * them.
     */
    public Item(Properties properties) {
    }

    public static synchronized Item byBlock(Block block) { return BY_BLOCK.getOrDefault(block, Items.AIR); }

    @Override
    public Item asItem() { return this; }

    /** Used on a block; by default nothing happens. */
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    /** Each tick of a held use, with the ticks left. */
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remainingUseDuration) {
    }

    /** How many ticks a held use lasts at most. */
    public int getUseDuration(ItemStack stack, LivingEntity user) { return 72000; }

    public static class Properties {
    }
}
