/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.foundation.device;

import java.util.Map;

import com.george_vi.electroenergetics.devices.device.DevicesSavedData;
import com.george_vi.electroenergetics.devices.device.SimulatedDevice;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNodeConnection;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A block with an electrical device. Placing it adds its device and its accessible nodes to the level; removing it
 * takes them away with the wires on its nodes.
 */
public abstract class ElectricalDeviceBlock<D extends SimulatedDevice> extends Block {
    /** Node ids and their positions relative to the block's lower corner. */
    public abstract Map<Integer, Vec3> getNodePositions(Level level, BlockPos pos, BlockState state);

    /** Whether wires can be attached to the node. */
    public boolean isNodeAccessible(Level level, BlockPos pos, BlockState state, int node) {
        return getNodePositions(level, pos, state).containsKey(node);
    }

    public abstract D createDevice(BlockPos pos, BlockState state);

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (!(level instanceof ServerLevel server) || oldState.is(this)) return;
        DevicesSavedData.load(server).add(createDevice(pos, state));
        InfrastructureSavedData infrastructure = InfrastructureSavedData.load(server);
        for (var node : getNodePositions(level, pos, state).entrySet())
            if (isNodeAccessible(level, pos, state, node.getKey()))
                infrastructure.addNode(new InWorldNode(node.getKey(), pos.immutable()),
                        Vec3.atLowerCornerOf(pos).add(node.getValue()));
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (level instanceof ServerLevel server && !newState.is(this)) {
            DevicesSavedData.load(server).remove(pos);
            InfrastructureSavedData infrastructure = InfrastructureSavedData.load(server);
            for (int id : getNodePositions(level, pos, state).keySet()) {
                InWorldNode node = new InWorldNode(id, pos.immutable());
                for (InWorldNodeConnection connection : infrastructure.getConnections(node))
                    infrastructure.removeAndDropConnection(connection);
                infrastructure.removeNode(node);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
