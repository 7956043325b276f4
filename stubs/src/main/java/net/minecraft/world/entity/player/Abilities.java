/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.entity.player;

/** What a player may do; {@code instabuild} is creative mode's. */
public class Abilities {
    public boolean instabuild;
}
