/* Stand-in for Create Interoperable (CIO), which cannot be had here: only what WWPG calls, written from its callers. */
package com.cio.createinteroperable.bridge;

import java.util.List;
import java.util.Set;

import com.george_vi.electroenergetics.devices.device.DevicesSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockEntityTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.patryk3211.powergrid.electricity.base.ElectricBlock;

/** CIO's grid coupler block: two PG terminals on top, and its CEE side added when placed. */
public class InteroperableCouplerBlock extends ElectricBlock {
    public static final InteroperableCouplerBlock INSTANCE = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("createinteroperable", "interoperable_coupler"), new InteroperableCouplerBlock());
    public static final BlockEntityType<InteroperableCouplerBlockEntity> ENTITY = bind(new BlockEntityType<>(
            (pos, state) -> new InteroperableCouplerBlockEntity(InteroperableCouplerBlock.ENTITY, pos, state), Set.of(INSTANCE)));

    public InteroperableCouplerBlock() { super(List.of(terminalAt(0.25, 1.0, 0.5, 0.2), terminalAt(0.75, 1.0, 0.5, 0.2))); }

    private static <T extends BlockEntityType<?>> T bind(T type) {
        BlockEntityTypes.bind(type);
        return type;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (level instanceof ServerLevel server && !oldState.is(this)) DevicesSavedData.load(server).add(new InteroperableDevice(pos));
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (level instanceof ServerLevel server && !newState.is(this)) DevicesSavedData.load(server).remove(pos);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
