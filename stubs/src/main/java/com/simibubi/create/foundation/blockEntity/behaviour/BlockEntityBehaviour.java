/* Stand-in for Create, which cannot be had here: only what WWPG calls, written from its callers. */
package com.simibubi.create.foundation.blockEntity.behaviour;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** A part of a smart block entity's logic, run by it through its life. */
public abstract class BlockEntityBehaviour {
    public SmartBlockEntity blockEntity;

    public BlockEntityBehaviour(SmartBlockEntity blockEntity) { this.blockEntity = blockEntity; }

    public abstract BehaviourType<?> getType();

    /** The block entity joined a level: placed, or loaded back with its chunk. */
    public void initialize() {
    }

    public void tick() {
    }

    /** The block entity's chunk unloads; the behaviour is saved, not gone. */
    public void unload() {
    }

    /** The block was removed. */
    public void destroy() {
    }

    public void write(CompoundTag tag, boolean clientPacket) {
    }

    public void read(CompoundTag tag, boolean clientPacket) {
    }

    public Level getWorld() { return blockEntity.getLevel(); }

    public BlockPos getPos() { return blockEntity.getBlockPos(); }
}
