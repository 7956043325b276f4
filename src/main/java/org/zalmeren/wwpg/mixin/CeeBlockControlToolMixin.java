/*
 * Makes terminal tools skip the switching and metering logic of six control blocks: cut-off
 * switch, emergency stop, momentary switch, HV switch and two energy meters. At the start of each
 * block's useItemOn it asks CeeTerminalPicking.isPgTerminalTool about the held stack. On a match
 * it returns PASS_TO_DEFAULT_BLOCK_INTERACTION. For any other stack no return value is set, so the
 * block's own useItemOn runs unchanged.
 */
package org.zalmeren.wwpg.mixin;

import com.george_vi.electroenergetics.content.cut_off_switch.CutOffSwitchBlock;
import com.george_vi.electroenergetics.content.cut_off_switch.EmergencyStopBlock;
import com.george_vi.electroenergetics.content.cut_off_switch.MomentarySwitchBlock;
import com.george_vi.electroenergetics.content.energy_meter.EnergyMeterBlock;
import com.george_vi.electroenergetics.content.energy_meter.TriPolarEnergyMeterBlock;
import com.george_vi.electroenergetics.content.transmission_distribution.hv_switch.HVSwitchBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.zalmeren.wwpg.wiring.CeeTerminalPicking;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Terminal tools pass through CEE block controls to the default block
 * interaction instead of operating them.
 */
@Mixin(value = {
    CutOffSwitchBlock.class,
    EmergencyStopBlock.class,
    MomentarySwitchBlock.class,
    HVSwitchBlock.class,
    EnergyMeterBlock.class,
    TriPolarEnergyMeterBlock.class
}, remap = false)
abstract class CeeBlockControlToolMixin {
    // The parameters must match useItemOn's signature, followed by the callback, or the injection
    // fails to apply. Injecting at HEAD with cancellable = true lets the early result end the call
    // before any of the block's own code executes. remap = false makes the method name apply as
    // written instead of being looked up in the game's mappings.
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void wwpg$terminalToolsDoNotOperateControls(
        ItemStack stack, BlockState state, Level level, BlockPos pos,
        Player player, InteractionHand hand, BlockHitResult hitResult,
        CallbackInfoReturnable<ItemInteractionResult> cir
    ) {
        if (CeeTerminalPicking.isPgTerminalTool(level, stack)) {
            // Setting a return value on a cancellable CallbackInfoReturnable also cancels the
            // call, so the original body is skipped.
            cir.setReturnValue(ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION);
        }
    }
}
