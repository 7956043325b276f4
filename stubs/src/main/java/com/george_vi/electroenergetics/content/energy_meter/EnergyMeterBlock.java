/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.energy_meter;

import java.util.Map;

import com.george_vi.electroenergetics.content.cut_off_switch.SwitchBlocks;
import com.george_vi.electroenergetics.foundation.device.ElectricalDeviceBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A single-phase energy meter, in at node 0 and out at node 1. A click resets its count. */
public class EnergyMeterBlock extends ElectricalDeviceBlock<EnergyMeterDevice> {
    private final int phases;
    private final Map<Integer, Vec3> nodes;

    public EnergyMeterBlock() { this(1, Map.of(0, new Vec3(0.25, 1.0, 0.5), 1, new Vec3(0.75, 1.0, 0.5))); }

    protected EnergyMeterBlock(int phases, Map<Integer, Vec3> nodes) {
        this.phases = phases;
        this.nodes = nodes;
    }

    @Override
    public Map<Integer, Vec3> getNodePositions(Level level, BlockPos pos, BlockState state) { return nodes; }

    @Override
    public EnergyMeterDevice createDevice(BlockPos pos, BlockState state) { return new EnergyMeterDevice(pos, phases); }

    @Override
    public ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                           InteractionHand hand, BlockHitResult hitResult) {
        return SwitchBlocks.operate(level, pos, EnergyMeterDevice.class, EnergyMeterDevice::reset);
    }
}
