/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.electrical_panel.attachments;

import com.george_vi.electroenergetics.content.electrical_panel.PanelAttachment;
import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

/** A momentary switch in a panel slot: open; a click closes it for {@link #HOLD_TICKS} ticks. */
public class MomentarySwitchPanelAttachment extends PanelAttachment {
    public static final int HOLD_TICKS = 10;
    private final ElectricalProperties branch = switched(false);
    private int held;

    public MomentarySwitchPanelAttachment(int slot) { super(slot); }

    @Override
    public ElectricalProperties branch() { return branch; }

    public boolean isClosed() { return held > 0; }

    @Override
    public void tick(double current) {
        if (held > 0 && --held == 0) set(branch, false);
    }

    @Override
    public ItemInteractionResult onInteract(ItemStack stack, Player player, InteractionHand hand, BlockHitResult hitResult) {
        held = HOLD_TICKS;
        set(branch, true);
        return ItemInteractionResult.SUCCESS;
    }
}
