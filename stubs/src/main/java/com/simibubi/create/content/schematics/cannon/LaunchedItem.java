/* Stand-in for Create, which cannot be had here: only what WWPG calls, written from its callers. */
package com.simibubi.create.content.schematics.cannon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Something the schematicannon has fired (an entity: blocks are set at once), landing at its target after {@code ticksRemaining} ticks. */
public abstract class LaunchedItem {
    public final BlockPos target;
    public int ticksRemaining;

    protected LaunchedItem(BlockPos target, int ticks) {
        this.target = target;
        this.ticksRemaining = ticks;
    }

    /** Counts a tick down; true once it has landed (and been placed). */
    public boolean update(Level level) {
        if (--ticksRemaining > 0) return false;
        place(level);
        return true;
    }

    protected abstract void place(Level level);

    public static class ForEntity extends LaunchedItem {
        public final Entity entity;

        public ForEntity(BlockPos target, Entity entity, int ticks) {
            super(target, ticks);
            this.entity = entity;
        }

        @Override
        protected void place(Level level) {
            entity.setLevel(level);
            level.addFreshEntity(entity);
        }
    }
}
