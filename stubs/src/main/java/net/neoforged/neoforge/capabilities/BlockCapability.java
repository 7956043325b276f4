/* Stand-in for NeoForge, which cannot be had here: only what WWPG calls, written from its callers. */
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A block capability and the providers registered for it, block by block, in registration order. */
public final class BlockCapability<T, C> {
    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Map<Block, List<IBlockCapabilityProvider<T, C>>> providers = new IdentityHashMap<>();

    private BlockCapability(ResourceLocation name, Class<T> typeClass) {
        this.name = name;
        this.typeClass = typeClass;
    }

    /**
     * NeoForge reuses the capability of a repeated name and type; this stub makes a new one each
     * call.
     */
    public static <T> BlockCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return new BlockCapability<>(name, typeClass);
    }

    public ResourceLocation name() { return name; }
    public Class<T> typeClass() { return typeClass; }

    synchronized void register(Block block, IBlockCapabilityProvider<T, C> provider) {
        providers.computeIfAbsent(block, ignored -> new ArrayList<>()).add(provider);
    }

    synchronized boolean isRegistered(Block block) { return providers.containsKey(block); }

    /** The first provider that answers wins. */
    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        // Unlike NeoForge, a null state or block entity is not read from the level here.
        List<IBlockCapabilityProvider<T, C>> list;
        synchronized (this) {
            list = List.copyOf(providers.getOrDefault(state.getBlock(), List.of()));
        }
        for (IBlockCapabilityProvider<T, C> provider : list) {
            T value = provider.getCapability(level, pos, state, blockEntity, context);
            if (value != null) return value;
        }
        return null;
    }
}
