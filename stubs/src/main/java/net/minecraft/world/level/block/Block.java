/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block extends BlockBehaviour implements ItemLike {
    /** Flags of {@code Level.setBlock}. */
    public static final int UPDATE_ALL = 3, UPDATE_MOVE_BY_PISTON = 64;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    /**
     * This default state carries no property values, so getValue on it throws until
     * registerDefaultState names one; in the game every state carries all its block's properties.
     */
    private BlockState defaultState = stateWith(Map.of());

    public BlockState defaultBlockState() { return defaultState; }

    /** A block with properties names its default state, e.g. {@code defaultBlockState().setValue(FACING, NORTH)}. */
    protected final void registerDefaultState(BlockState state) { defaultState = state; }

    /** The one state of this block with these values. */
    public synchronized BlockState stateWith(Map<Property<?>, Comparable<?>> values) {
        // States are made on first request; the game builds every combination when the block is
        // created.
        return states.computeIfAbsent(Map.copyOf(values), v -> new BlockState(this, v));
    }

    @Override
    public net.minecraft.world.item.Item asItem() { return net.minecraft.world.item.Item.byBlock(this); }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }
}
