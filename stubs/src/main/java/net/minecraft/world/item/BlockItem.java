/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/** An item that places its block where it is used, as a player places blocks. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        synchronized (Item.class) {
            BY_BLOCK.put(block, this);
        }
    }

    public Block getBlock() { return block; }

    /**
     * Places the block in the clicked position if that holds air, else against the clicked face. The placement is
     * posted as {@link BlockEvent.EntityPlaceEvent}; a cancelled one is undone. A player's stack shrinks by one.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = level.getBlockState(context.getClickedPos()).isAir() ? context.getClickedPos()
                : context.getClickedPos().relative(context.getClickedFace());
        BlockState old = level.getBlockState(pos);
        if (!old.isAir()) return InteractionResult.FAIL;
        // Always the default state; Minecraft asks the block's getStateForPlacement, which may
        // refuse.
        BlockState placed = block.defaultBlockState();
        if (!level.setBlock(pos, placed, Block.UPDATE_ALL)) return InteractionResult.FAIL;
        if (!level.isClientSide()) {
            BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(level, pos, placed, context.getPlayer());
            if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
                level.setBlock(pos, old, Block.UPDATE_ALL);
                return InteractionResult.FAIL;
            }
        }
        Player player = context.getPlayer();
        // Minecraft shrinks unless the player is in creative, and also with no player; here only a
        // player's stack shrinks, creative or not.
        if (player != null) context.getItemInHand().shrink(1);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
