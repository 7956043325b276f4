/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.electrical_panel;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.george_vi.electroenergetics.foundation.device.ElectricalDeviceBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.Vec3;

/** A panel facing {@link #FACING}: slot k has its two nodes side by side on the front face, slots top to bottom. */
public class ElectricalPanelBlock extends ElectricalDeviceBlock<ElectricalPanelDevice> {
    public static final DirectionProperty FACING = DirectionProperty.create("facing",
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    private static final Map<Direction, Map<Integer, Vec3>> NODES = new EnumMap<>(Direction.class);

    public ElectricalPanelBlock() { registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH)); }

    @Override
    public Map<Integer, Vec3> getNodePositions(Level level, BlockPos pos, BlockState state) {
        return NODES.computeIfAbsent(state.getValue(FACING), ElectricalPanelBlock::front);
    }

    private static Map<Integer, Vec3> front(Direction facing) {
        Map<Integer, Vec3> nodes = new LinkedHashMap<>();
        for (int node = 0; node < 2 * ElectricalPanelDevice.SLOTS; node++) {
            double across = node % 2 == 0 ? 0.3 : 0.7, up = 0.875 - 0.25 * (node / 2);
            nodes.put(node, switch (facing) {
                case SOUTH -> new Vec3(1 - across, up, 1.0);
                case WEST -> new Vec3(0.0, up, 1 - across);
                case EAST -> new Vec3(1.0, up, across);
                default -> new Vec3(across, up, 0.0);
            });
        }
        return Map.copyOf(nodes);
    }

    @Override
    public ElectricalPanelDevice createDevice(BlockPos pos, BlockState state) { return new ElectricalPanelDevice(pos); }
}
