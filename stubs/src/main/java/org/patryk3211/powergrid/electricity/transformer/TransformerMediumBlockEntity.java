/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.transformer;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.patryk3211.powergrid.electricity.base.ElectricBlockEntity;
import org.patryk3211.powergrid.electricity.sim.node.TransformerCoupling;

/** A part of a transformer; only the controller (part 0) has a behaviour, with an ideal transformer in it. */
public class TransformerMediumBlockEntity extends ElectricBlockEntity {
    private final float ratio;

    public TransformerMediumBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, float ratio) {
        super(type, pos, state);
        this.ratio = ratio;
    }

    public boolean isMain() {
        return getBlockState().getValue(TransformerMediumBlock.PART) == 0;
    }

    @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        if (isMain()) super.addBehaviours(behaviours);
    }

    @Override public void buildCircuit(CircuitBuilder builder) {
        builder.setTerminalCount(4);
        builder.addNode(TransformerCoupling.create(ratio, builder.terminalNode(0), builder.terminalNode(1),
            builder.terminalNode(2), builder.terminalNode(3)));
    }
}
