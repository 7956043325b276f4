/*
 * Makes terminal tools skip the behaviour of eight panel attachments, among them switches, the
 * emergency stop, the MCB, energy meters, the analog lever, the steering wheel and the indicator
 * bulb. At the start of each attachment's onInteract it asks CeeTerminalPicking.isPgTerminalTool
 * about the held stack. On a match it returns PASS_TO_DEFAULT_BLOCK_INTERACTION. For other stacks
 * the attachment's own handling runs. It mirrors CeeBlockControlToolMixin, but for panel
 * attachments.
 */
package org.zalmeren.wwpg.mixin;

import com.george_vi.electroenergetics.content.electrical_panel.attachments.BaseEnergyMeterAttachment;
import com.george_vi.electroenergetics.content.electrical_panel.attachments.CutOffSwitchPanelAttachment;
import com.george_vi.electroenergetics.content.electrical_panel.attachments.EStopPanelAttachment;
import com.george_vi.electroenergetics.content.electrical_panel.attachments.IndicatorBulbPanelAttachment;
import com.george_vi.electroenergetics.content.electrical_panel.attachments.MCBPanelAttachment;
import com.george_vi.electroenergetics.content.electrical_panel.attachments.MomentarySwitchPanelAttachment;
import com.george_vi.electroenergetics.content.electrical_panel.special_interaction.AnalogLeverPanelAttachment;
import com.george_vi.electroenergetics.content.electrical_panel.special_interaction.SteeringWheelPanelAttachment;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

import org.zalmeren.wwpg.wiring.CeeTerminalPicking;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Terminal tools pass through panel attachments to the default block
 * interaction instead of operating them.
 */
@Mixin(value = {
    CutOffSwitchPanelAttachment.class,
    MomentarySwitchPanelAttachment.class,
    EStopPanelAttachment.class,
    MCBPanelAttachment.class,
    BaseEnergyMeterAttachment.class,
    AnalogLeverPanelAttachment.class,
    SteeringWheelPanelAttachment.class,
    IndicatorBulbPanelAttachment.class
}, remap = false)
abstract class CeePanelControlToolMixin {
    // The parameter list follows onInteract's own signature plus the callback, so every listed
    // attachment class must declare onInteract with these exact parameters. Injecting at HEAD with
    // cancellable = true lets the early result skip the whole body.
    @Inject(method = "onInteract", at = @At("HEAD"), cancellable = true)
    private void wwpg$terminalToolsDoNotOperateControls(
        ItemStack stack, Player player, InteractionHand hand,
        BlockHitResult hitResult,
        CallbackInfoReturnable<ItemInteractionResult> cir
    ) {
        // onInteract receives no Level, so the player's level is passed to the tool check instead.
        if (CeeTerminalPicking.isPgTerminalTool(player.level(), stack)) {
            cir.setReturnValue(ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION);
        }
    }
}
