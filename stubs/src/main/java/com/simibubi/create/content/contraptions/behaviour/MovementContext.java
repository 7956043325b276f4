/* Stand-in for Create, which cannot be had here: only what WWPG calls, written from its callers. */
package com.simibubi.create.content.contraptions.behaviour;

import com.simibubi.create.content.trains.entity.Train;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** A block moving on a contraption: the level it moves in, the train carrying it (or null), and its own data. */
public class MovementContext {
    public final Level world;
    public final Train train;
    public CompoundTag data = new CompoundTag();

    public MovementContext(Level world, Train train) {
        this.world = world;
        this.train = train;
    }
}
