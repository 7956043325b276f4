/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.info;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.patryk3211.powergrid.electricity.wire.IWire;

/** The client's terminal highlight: shown while the local player holds a wire in either hand. */
public final class TerminalHandler {
    private static boolean highlighting;

    private TerminalHandler() {}

    /** Once per client tick. */
    public static void tick() {
        LocalPlayer player = Minecraft.getInstance().player;
        highlighting = player != null && (IWire.isWire(player.level(), player.getMainHandItem().getItem())
                || IWire.isWire(player.level(), player.getOffhandItem().getItem()));
    }

    /** Whether terminals are highlighted since the last tick. */
    public static boolean highlighting() { return highlighting; }
}
