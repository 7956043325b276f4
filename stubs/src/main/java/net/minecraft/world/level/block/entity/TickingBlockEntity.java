/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.level.block.entity;

/** A block entity that its level ticks once per level tick while its chunk is loaded. */
public interface TickingBlockEntity {
    void tick();
}
