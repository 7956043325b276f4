/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.electrical_panel.attachments;

import com.george_vi.electroenergetics.content.electrical_panel.PanelAttachment;
import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

/** An indicator bulb in a panel slot ({@link #RESISTANCE} ohms), lit above {@link #LIT_CURRENT}; a click changes its colour. */
public class IndicatorBulbPanelAttachment extends PanelAttachment {
    public static final double RESISTANCE = 100.0, LIT_CURRENT = 0.01;
    private final ElectricalProperties branch = new ElectricalProperties(RESISTANCE, 0.0, 0.0);
    private boolean lit;
    private int colour;

    public IndicatorBulbPanelAttachment(int slot) { super(slot); }

    @Override
    public ElectricalProperties branch() { return branch; }

    public boolean isLit() { return lit; }

    public int getColour() { return colour; }

    @Override
    public void tick(double current) { lit = Math.abs(current) > LIT_CURRENT; }

    @Override
    public ItemInteractionResult onInteract(ItemStack stack, Player player, InteractionHand hand, BlockHitResult hitResult) {
        colour = (colour + 1) % 16;
        return ItemInteractionResult.SUCCESS;
    }
}
