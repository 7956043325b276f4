/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.electrical_panel.special_interaction;

import com.george_vi.electroenergetics.content.electrical_panel.PanelAttachment;
import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

/** An analog lever in a panel slot: a rheostat, open at level 0, else {@link #FULL_RESISTANCE} / level; a click raises the level, past 15 back to 0. */
public class AnalogLeverPanelAttachment extends PanelAttachment {
    public static final double FULL_RESISTANCE = 1000.0;
    private final ElectricalProperties branch = switched(false);
    private int level;

    public AnalogLeverPanelAttachment(int slot) { super(slot); }

    @Override
    public ElectricalProperties branch() { return branch; }

    public int getLevel() { return level; }

    @Override
    public ItemInteractionResult onInteract(ItemStack stack, Player player, InteractionHand hand, BlockHitResult hitResult) {
        level = (level + 1) % 16;
        branch.resistance = level == 0 ? OPEN_RESISTANCE : FULL_RESISTANCE / level;
        return ItemInteractionResult.SUCCESS;
    }
}
