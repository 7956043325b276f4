/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world;

/** Whether the game runs: a frozen game runs its levels only while it steps. */
public class TickRateManager {
    protected boolean isFrozen;
    protected boolean runGameElements = true;

    public boolean isFrozen() { return isFrozen; }

    /**
     * Unlike Minecraft, there is no stepping; only unfreezing resumes ticking.
     */
    public void setFrozen(boolean frozen) { isFrozen = frozen; }

    /** Whether levels tick this server tick: not frozen, or stepping. */
    public boolean runsNormally() { return runGameElements; }

    /** At the start of each server tick. */
    public void tick() { runGameElements = !isFrozen; }
}
