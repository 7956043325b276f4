/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.electrical_panel.attachments;

import com.george_vi.electroenergetics.content.electrical_panel.SwitchPanelAttachment;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

/** A momentary switch in a panel slot: open; a click closes it for {@link #HOLD_TICKS} ticks. */
public class MomentarySwitchPanelAttachment extends SwitchPanelAttachment {
    public static final int HOLD_TICKS = 10;
    private int held;

    public MomentarySwitchPanelAttachment(int slot) { super(slot, false); }

    @Override
    public void tick(double current) {
        if (held > 0 && --held == 0) setClosed(false);
    }

    @Override
    public ItemInteractionResult onInteract(ItemStack stack, Player player, InteractionHand hand, BlockHitResult hitResult) {
        held = HOLD_TICKS;
        setClosed(true);
        return ItemInteractionResult.SUCCESS;
    }
}
