/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.foundation.nodes;

import java.util.Comparator;
import java.util.Map;

import com.george_vi.electroenergetics.foundation.device.ElectricalDeviceBlock;
import com.george_vi.electroenergetics.simulation.infrastructure.InWorldNodeData;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Node {@code id} of the block at {@code sourcePos}; negative ids are nodes not tied to a terminal. */
public record InWorldNode(int id, BlockPos sourcePos) implements Node, Comparable<InWorldNode> {
    private static final Comparator<InWorldNode> ORDER = Comparator
            .comparingInt((InWorldNode node) -> node.sourcePos.getX())
            .thenComparingInt(node -> node.sourcePos.getY())
            .thenComparingInt(node -> node.sourcePos.getZ())
            .thenComparingInt(InWorldNode::id);

    /**
     * Where the node is in the world: a device block's own node geometry, else the position the infrastructure keeps
     * for the node, else the block's centre.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Vec3 getPosition(Level level) {
        BlockState state = level.getBlockState(sourcePos);
        if (state.getBlock() instanceof ElectricalDeviceBlock device) {
            Vec3 local = ((Map<Integer, Vec3>) device.getNodePositions(level, sourcePos, state)).get(id);
            if (local != null) return Vec3.atLowerCornerOf(sourcePos).add(local);
        }
        if (level instanceof ServerLevel server) {
            InWorldNodeData data = InfrastructureSavedData.load(server).getNodeData(this);
            if (data != null && data.position != null) return data.position;
        }
        return Vec3.atCenterOf(sourcePos);
    }

    @Override
    public int compareTo(InWorldNode other) { return ORDER.compare(this, other); }
}
