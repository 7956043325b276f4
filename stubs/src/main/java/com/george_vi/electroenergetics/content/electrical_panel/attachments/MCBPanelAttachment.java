/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.electrical_panel.attachments;

import com.george_vi.electroenergetics.content.electrical_panel.SwitchPanelAttachment;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

/** A miniature circuit breaker in a panel slot: a click switches it; it trips open above {@link #RATING} amperes. */
public class MCBPanelAttachment extends SwitchPanelAttachment {
    public static final double RATING = 16.0;

    public MCBPanelAttachment(int slot) { super(slot, true); }

    @Override
    public void tick(double current) {
        if (isClosed() && Math.abs(current) > RATING) setClosed(false);
    }

    @Override
    public ItemInteractionResult onInteract(ItemStack stack, Player player, InteractionHand hand, BlockHitResult hitResult) {
        return toggle();
    }
}
