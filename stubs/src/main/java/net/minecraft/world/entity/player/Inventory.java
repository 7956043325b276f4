/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** A player's stacks, apart from what the hands hold. */
public class Inventory {
    public final List<ItemStack> items = new ArrayList<>();

    /** Keeps the stack (a stand-in inventory has room for every stack). */
    public void placeItemBackInInventory(ItemStack stack) {
        if (!stack.isEmpty()) items.add(stack);
    }
}
