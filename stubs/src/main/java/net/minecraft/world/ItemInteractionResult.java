/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world;

/** What using an item on a block did; PASS_TO_DEFAULT_BLOCK_INTERACTION lets the block's plain use run next. */
public enum ItemInteractionResult {
    /**
     * Minecraft also has CONSUME_PARTIAL, missing here.
     */
    SUCCESS, CONSUME, SKIP_DEFAULT_BLOCK_INTERACTION, PASS_TO_DEFAULT_BLOCK_INTERACTION, FAIL;

    public boolean consumesAction() { return this == SUCCESS || this == CONSUME; }
}
