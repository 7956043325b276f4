/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.level;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Which block entity type a block carries; in the game each entity block says so itself. */
public final class BlockEntityTypes {
    private static final Map<Block, BlockEntityType<?>> BY_BLOCK = new IdentityHashMap<>();

    private BlockEntityTypes() {}

    public static synchronized void bind(BlockEntityType<?> type) {
        for (Block block : type.getValidBlocks()) BY_BLOCK.put(block, type);
    }

    public static synchronized BlockEntityType<?> forBlock(Block block) { return BY_BLOCK.get(block); }
}
