/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The player of this client. */
public class LocalPlayer extends Player {
    public LocalPlayer(Level level) { super(level); }
}
