/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.level;

/** A world that can be read (a level, or a structure being placed into one). */
public interface LevelReader {
}
