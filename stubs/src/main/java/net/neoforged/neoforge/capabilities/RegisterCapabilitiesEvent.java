/* Stand-in for NeoForge, which cannot be had here: only what WWPG calls, written from its callers. */
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted once on the mod bus; its registrations are what capability lookups answer from. */
public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    @SafeVarargs
    public final <T, C> void registerBlock(BlockCapability<T, C> capability, IBlockCapabilityProvider<T, C> provider,
                                           Block... blocks) {
        if (blocks.length == 0) throw new IllegalArgumentException("Must register at least one block");
        for (Block block : blocks) capability.register(block, provider);
    }

    /** The provider answers for every block the type is valid for, when that block holds an entity of the type. */
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability,
                                                                   BlockEntityType<BE> type,
                                                                   ICapabilityProvider<? super BE, C, T> provider) {
        for (Block block : type.getValidBlocks()) {
            capability.register(block, (level, pos, state, blockEntity, context) -> {
                if (blockEntity == null || blockEntity.getType() != type) return null;
                @SuppressWarnings("unchecked") BE entity = (BE) blockEntity;
                return provider.getCapability(entity, context);
            });
        }
    }

    public boolean isBlockRegistered(BlockCapability<?, ?> capability, Block block) {
        return capability.isRegistered(block);
    }
}
