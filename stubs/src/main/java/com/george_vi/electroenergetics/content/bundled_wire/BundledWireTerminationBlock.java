/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.bundled_wire;

import java.util.LinkedHashMap;
import java.util.Map;

import com.george_vi.electroenergetics.content.connector.ConnectorDevice;
import com.george_vi.electroenergetics.foundation.device.ElectricalDeviceBlock;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.simulation.WireType;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.Vec3;

/**
 * Where a bundled cable of {@link #wireType} ends and splits into its conductors. The conductors are the nodes
 * other wires attach to; the cable node is kept by the infrastructure for the cable alone. ROLL and FLIP pick the
 * side it faces.
 */
public class BundledWireTerminationBlock extends ElectricalDeviceBlock<ConnectorDevice> {
    public static final BooleanProperty ROLL = BooleanProperty.create("roll");
    public static final BooleanProperty FLIP = BooleanProperty.create("flip");
    public final WireType wireType;

    public BundledWireTerminationBlock(WireType wireType) {
        this.wireType = wireType;
        registerDefaultState(defaultBlockState().setValue(ROLL, false).setValue(FLIP, false));
    }

    /** The conductors, on the face the termination looks out of. */
    @Override
    public Map<Integer, Vec3> getNodePositions(Level level, BlockPos pos, BlockState state) {
        Map<Integer, Vec3> nodes = new LinkedHashMap<>();
        for (int index = 1; index <= BundledWireNodeConfigurator.CONDUCTORS; index++)
            nodes.put(node(pos, state, index).id(), new Vec3(0.25 + 0.5 * (index - 1), 0.5, state.getValue(FLIP) ? 0.0 : 1.0));
        return nodes;
    }

    @Override
    public ConnectorDevice createDevice(BlockPos pos, BlockState state) { return new ConnectorDevice(pos); }

    /** Adds the cable node and the conductors to the level's infrastructure where they are missing. */
    public void ensureNodesExist(ServerLevel level, BlockPos pos, BlockState state) {
        InfrastructureSavedData infrastructure = InfrastructureSavedData.load(level);
        Vec3 corner = Vec3.atLowerCornerOf(pos);
        infrastructure.addNode(node(pos, state, 0), Vec3.atCenterOf(pos));
        for (var conductor : getNodePositions(level, pos, state).entrySet())
            infrastructure.addNode(new InWorldNode(conductor.getKey(), pos.immutable()), corner.add(conductor.getValue()));
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (level instanceof ServerLevel server) ensureNodesExist(server, pos, state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (level instanceof ServerLevel server && !newState.is(this))
            InfrastructureSavedData.load(server).removeNode(node(pos, state, 0));
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    private static InWorldNode node(BlockPos pos, BlockState state, int index) {
        return BundledWireNodeConfigurator.getWireNodeFor(pos, state.getValue(ROLL), state.getValue(FLIP), index);
    }
}
