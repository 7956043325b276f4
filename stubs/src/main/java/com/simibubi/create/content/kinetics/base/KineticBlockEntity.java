/* Stand-in for Create, which cannot be had here: only what WWPG calls, written from its callers. */
package com.simibubi.create.content.kinetics.base;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block that turns. Its speed (RPM, signed) comes from a source: a generator is its own source. No shaft network
 * is kept here: a block turns only at the speed its source gives it.
 */
public abstract class KineticBlockEntity extends SmartBlockEntity {
    protected float speed;
    protected BlockPos source;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public float getTheoreticalSpeed() { return speed; }

    public boolean hasSource() { return source != null; }

    /** Loses its source and stops. */
    public void removeSource() {
        source = null;
        speed = 0;
        setChanged();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putFloat("Speed", speed);
        tag.putBoolean("HasSource", source != null);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        speed = tag.getFloat("Speed");
        // Create saves the source's position; here only whether one existed is kept, read back as
        // this block's own position.
        source = tag.getBoolean("HasSource") ? worldPosition : null;
    }
}
