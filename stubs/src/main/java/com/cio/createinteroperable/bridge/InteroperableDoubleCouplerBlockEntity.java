/* Stand-in for Create Interoperable (CIO), which cannot be had here: only what WWPG calls, written from its callers. */
package com.cio.createinteroperable.bridge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.patryk3211.powergrid.electricity.base.IElectricEntity;

/** One of CIO's grid couplers (see {@link CouplerBlockEntity}). */
public class InteroperableDoubleCouplerBlockEntity extends CouplerBlockEntity {
    public InteroperableDoubleCouplerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    public void buildCircuit(IElectricEntity.CircuitBuilder builder) { buildCoupler(builder); }
}
