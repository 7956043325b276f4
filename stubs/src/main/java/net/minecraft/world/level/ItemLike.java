/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** A block or an item: what an item stack can be made of. */
public interface ItemLike {
    Item asItem();
}
