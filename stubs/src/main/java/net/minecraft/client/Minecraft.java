/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.HitResult;

/** The client: no window here, only what a test sets: its player and what the crosshair is on. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public LocalPlayer player;
    public HitResult hitResult;

    public static Minecraft getInstance() { return INSTANCE; }
}
