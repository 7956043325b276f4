/* Stand-in for Create, which cannot be had here: only what WWPG calls, written from its callers. */
package com.simibubi.create.foundation.blockEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block entity made of behaviours, which it asks for once when made. It runs them through its life: initialize
 * when it joins a level, tick, write and read with its saved data, unload with its chunk, destroy with its block.
 */
public abstract class SmartBlockEntity extends BlockEntity implements TickingBlockEntity {
    private final Map<BehaviourType<?>, BlockEntityBehaviour> behaviours = new LinkedHashMap<>();
    private boolean chunkUnloading;

    public SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        List<BlockEntityBehaviour> list = new ArrayList<>();
        addBehaviours(list);
        for (BlockEntityBehaviour behaviour : list) behaviours.put(behaviour.getType(), behaviour);
    }

    public abstract void addBehaviours(List<BlockEntityBehaviour> behaviours);

    @SuppressWarnings("unchecked")
    public <T extends BlockEntityBehaviour> T getBehaviour(BehaviourType<T> type) { return (T) behaviours.get(type); }

    private List<BlockEntityBehaviour> behaviours() { return List.copyOf(behaviours.values()); }

    public void initialize() { behaviours().forEach(BlockEntityBehaviour::initialize); }

    @Override
    public void onLoad() {
        super.onLoad();
        chunkUnloading = false;
        // Create runs initialize on the first tick after the block entity has a level; here it
        // runs at once from onLoad, before any tick.
        initialize();
    }

    /**
     * Create also counts down a lazy tick interval and calls lazyTick; no lazy ticks run here.
     */
    @Override
    public void tick() { behaviours().forEach(BlockEntityBehaviour::tick); }

    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        for (BlockEntityBehaviour behaviour : behaviours()) behaviour.write(tag, clientPacket);
    }

    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        for (BlockEntityBehaviour behaviour : behaviours()) behaviour.read(tag, clientPacket);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) { write(tag, registries, false); }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) { read(tag, registries, false); }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        chunkUnloading = true;
    }

    /** Unloaded with its chunk: the behaviours unload; removed with its block: they are destroyed. */
    @Override
    public void setRemoved() {
        if (isRemoved()) return;
        super.setRemoved();
        if (chunkUnloading) behaviours().forEach(BlockEntityBehaviour::unload);
        else behaviours().forEach(BlockEntityBehaviour::destroy);
    }
}
