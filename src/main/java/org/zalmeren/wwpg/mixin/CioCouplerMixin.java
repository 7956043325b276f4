/*
 * For five block entity classes named by string, replaces their electrical behaviour with two
 * passive terminals. @Pseudo lets the targets be absent, in which case nothing is applied to them.
 * buildCircuit only sets the terminal count to 2. electricalTick and tickAudio are cancelled, and
 * the goggle tooltip gets CioCompatibility.disabledMessage in place of the original lines.
 */
package org.zalmeren.wwpg.mixin;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.zalmeren.wwpg.compat.cio.CioCompatibility;
import org.patryk3211.powergrid.electricity.base.IElectricEntity;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = {
    "com.cio.createinteroperable.bridge.MiniGridCouplerBlockEntity",
    "com.cio.createinteroperable.bridge.InteroperableSmallBlockEntity",
    "com.cio.createinteroperable.bridge.InteroperableCouplerBlockEntity",
    "com.cio.createinteroperable.bridge.InteroperableDoubleCouplerBlockEntity",
    "com.cio.createinteroperable.bridge.InteroperablePgAssembledBlockEntity"
}, remap = false)
public abstract class CioCouplerMixin {
	@Inject(method = "buildCircuit", at = @At("HEAD"), cancellable = true)
	private void wwpg$passiveTerminals(IElectricEntity.CircuitBuilder builder, CallbackInfo callback) {
		// Only two passive terminals are exposed; the original circuit is skipped.
		builder.setTerminalCount(2);
		// Cancelling after setTerminalCount keeps the original buildCircuit from adding its own
		// circuit elements.
		callback.cancel();
	}

	// require = 0 lets the mixin apply even when a target class lacks one of these methods;
	// nothing is injected there.
	@Inject(
		method = { "electricalTick", "tickAudio" },
		at = @At("HEAD"),
		cancellable = true,
		require = 0
	)
	private void wwpg$disableTransfer(CallbackInfo callback) {
		callback.cancel();
	}

	@Inject(
		method = "addToGoggleTooltip",
		at = @At("HEAD"),
		cancellable = true,
		require = 0
	)
	private void wwpg$disabledTooltip(
		List<Component> tooltip, boolean isPlayerSneaking,
		CallbackInfoReturnable<Boolean> callback
	) {
		tooltip.add(CioCompatibility.disabledMessage());
		// Returning true ends the call before the original tooltip lines are added.
		callback.setReturnValue(true);
	}
}
