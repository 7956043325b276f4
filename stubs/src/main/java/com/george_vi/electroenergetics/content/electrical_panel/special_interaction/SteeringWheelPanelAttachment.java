/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.electrical_panel.special_interaction;

import com.george_vi.electroenergetics.content.electrical_panel.PanelAttachment;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

/** A steering wheel in a panel slot; a click turns it by {@link #STEP} degrees. It has no branch. */
public class SteeringWheelPanelAttachment extends PanelAttachment {
    public static final float STEP = 15f;
    private float angle;

    public SteeringWheelPanelAttachment(int slot) { super(slot); }

    public float getAngle() { return angle; }

    @Override
    public ItemInteractionResult onInteract(ItemStack stack, Player player, InteractionHand hand, BlockHitResult hitResult) {
        angle = (angle + STEP) % 360f;
        return ItemInteractionResult.SUCCESS;
    }
}
