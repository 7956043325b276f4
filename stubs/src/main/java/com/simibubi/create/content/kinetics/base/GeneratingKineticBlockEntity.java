/* Stand-in for Create, which cannot be had here: only what WWPG calls, written from its callers. */
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A block that makes rotation: it is its own source at the speed it generates; 0 leaves it without a source. */
public abstract class GeneratingKineticBlockEntity extends KineticBlockEntity {
    public GeneratingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public float getGeneratedSpeed() { return 0; }

    /** Takes the generated speed as its rotation again. */
    public void updateGeneratedRotation() {
        // Unlike Create, no connected block is updated; only this block's speed and source change.
        float generated = getGeneratedSpeed();
        if (generated == 0) removeSource();
        else {
            source = worldPosition;
            speed = generated;
            setChanged();
        }
    }
}
