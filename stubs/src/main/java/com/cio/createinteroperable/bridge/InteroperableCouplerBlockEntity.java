/* Stand-in for Create Interoperable (CIO), which cannot be had here: only what WWPG calls, written from its callers. */
package com.cio.createinteroperable.bridge;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.patryk3211.powergrid.electricity.base.IElectricEntity;

/** CIO's grid coupler of {@link InteroperableCouplerBlock} (see {@link CouplerBlockEntity}); it has its own tooltip. */
public class InteroperableCouplerBlockEntity extends CouplerBlockEntity {
    public InteroperableCouplerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    public void buildCircuit(IElectricEntity.CircuitBuilder builder) { buildCoupler(builder); }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(Component.literal("Interoperable coupler"));
        return super.addToGoggleTooltip(tooltip, isPlayerSneaking);
    }
}
