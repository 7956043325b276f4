/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.electrical_panel.attachments;

import com.george_vi.electroenergetics.content.electrical_panel.PanelAttachment;
import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

/** An energy meter in a panel slot: a shunt that adds up current times input voltage each tick; a click resets it. */
public class BaseEnergyMeterAttachment extends PanelAttachment {
    private final ElectricalProperties branch = switched(true);
    private double energy;

    public BaseEnergyMeterAttachment(int slot) { super(slot); }

    @Override
    public ElectricalProperties branch() { return branch; }

    public double getEnergy() { return energy; }

    @Override
    public void tick(double current) {
        double power = current * inputVoltage;
        if (Double.isFinite(power)) energy += power * 0.05;
    }

    @Override
    public ItemInteractionResult onInteract(ItemStack stack, Player player, InteractionHand hand, BlockHitResult hitResult) {
        energy = 0;
        return ItemInteractionResult.SUCCESS;
    }
}
