/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.base;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A block whose terminals are fixed points on it; its circuit is the {@link ElectricBehaviour} of its block entity. */
public abstract class ElectricBlock extends Block implements IElectric {
    private final List<ITerminalPlacement> terminals;

    protected ElectricBlock(List<ITerminalPlacement> terminals) {
        this.terminals = List.copyOf(terminals);
    }

    /** A terminal at a point of the block, touched within the radius. */
    protected static ITerminalPlacement terminalAt(double x, double y, double z, double radius) {
        Vec3 origin = new Vec3(x, y, z);
        return new ITerminalPlacement() {
            @Override public boolean check(Vec3 point) { return point.distanceToSqr(origin) <= radius * radius; }

            @Override public Vec3 getOrigin() { return origin; }
        };
    }

    @Override public int terminalCount() { return terminals.size(); }

    @Override public ITerminalPlacement terminal(BlockState state, int index) {
        return index >= 0 && index < terminals.size() ? terminals.get(index) : null;
    }

    @Override public ElectricBehaviour getBehaviour(Level world, BlockPos pos, BlockState state) {
        return world.getBlockEntity(pos) instanceof SmartBlockEntity entity ? entity.getBehaviour(ElectricBehaviour.TYPE) : null;
    }
}
