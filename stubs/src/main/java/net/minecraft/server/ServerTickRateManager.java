/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.server;

import net.minecraft.world.TickRateManager;

/** The server's tick rate manager: freezing, and stepping a frozen game some ticks forward. */
public class ServerTickRateManager extends TickRateManager {
    private long remainingFrozenTicksToRun;

    /** While frozen, runs the levels for the given number of server ticks. */
    public boolean stepGameIfPaused(int ticks) {
        if (!isFrozen) return false;
        remainingFrozenTicksToRun = ticks;
        return true;
    }

    public boolean stopStepping() {
        if (remainingFrozenTicksToRun <= 0) return false;
        remainingFrozenTicksToRun = 0;
        return true;
    }

    public boolean isSteppingForward() { return remainingFrozenTicksToRun > 0; }

    @Override
    public void setFrozen(boolean frozen) {
        super.setFrozen(frozen);
        if (!frozen) remainingFrozenTicksToRun = 0;
    }

    @Override
    public void tick() {
        runGameElements = !isFrozen || remainingFrozenTicksToRun > 0;
        if (remainingFrozenTicksToRun > 0) remainingFrozenTicksToRun--;
    }
}
