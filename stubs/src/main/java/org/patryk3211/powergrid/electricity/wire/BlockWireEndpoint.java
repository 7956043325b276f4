/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.wire;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.patryk3211.powergrid.electricity.base.ElectricBehaviour;
import org.patryk3211.powergrid.electricity.base.IElectric;
import org.patryk3211.powergrid.electricity.base.ITerminalPlacement;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;

/** A terminal of a block: the block's position and the terminal's index. Equal by both. */
public class BlockWireEndpoint implements IWireEndpoint {
    private BlockPos pos;
    private int terminal;

    public BlockWireEndpoint(BlockPos pos, int terminal) {
        this.pos = pos.immutable();
        this.terminal = terminal;
    }

    BlockWireEndpoint() {
        this(BlockPos.ZERO, 0);
    }

    public BlockPos getPos() { return pos; }

    public int getTerminal() { return terminal; }

    /** The behaviour of the block's circuit, found through {@link IElectric#getAt}; null when there is none. */
    public ElectricBehaviour getElectricBehaviour(Level world) {
        IElectric electric = IElectric.getAt(world, pos);
        return electric == null ? null : electric.getBehaviour(world, pos, world.getBlockState(pos));
    }

    @Override public OwnedFloatingNode getNode(Level world) {
        ElectricBehaviour behaviour = getElectricBehaviour(world);
        return behaviour == null ? null : behaviour.getTerminal(terminal);
    }

    @Override public void joinNetwork(Level world, ElectricalNetwork network) {
        ElectricBehaviour behaviour = getElectricBehaviour(world);
        if (behaviour != null) behaviour.joinNetwork(network, terminal);
    }

    /** The terminal's point; the block's centre when its block does not place it. */
    @Override public Vec3 getExactPosition(Level world) {
        IElectric electric = IElectric.getAt(world, pos);
        BlockState state = world.getBlockState(pos);
        ITerminalPlacement placement = electric == null ? null : electric.terminal(state, terminal);
        return placement == null ? Vec3.atCenterOf(pos) : Vec3.atLowerCornerOf(pos).add(placement.getOrigin());
    }

    @Override public WireEndpointType type() { return WireEndpointType.BLOCK; }

    @Override public void read(CompoundTag tag) {
        int[] at = tag.getIntArray("Pos");
        pos = at.length == 3 ? new BlockPos(at[0], at[1], at[2]) : BlockPos.ZERO;
        terminal = tag.getInt("Terminal");
    }

    @Override public void write(CompoundTag tag) {
        tag.putIntArray("Pos", new int[]{pos.getX(), pos.getY(), pos.getZ()});
        tag.putInt("Terminal", terminal);
    }

    @Override public boolean equals(Object other) {
        return other instanceof BlockWireEndpoint endpoint && endpoint.terminal == terminal && endpoint.pos.equals(pos);
    }

    @Override public int hashCode() { return pos.hashCode() * 31 + terminal; }

    @Override public String toString() { return "BlockWireEndpoint{" + pos.toShortString() + " #" + terminal + "}"; }
}
