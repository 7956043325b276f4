/*
 * On the client, takes over the use tick of the clamp meter and the lineman's stick when the
 * stack's custom data names a PG wire. It feeds CEE's ammeter overlay from the current stored in
 * that data. Use stops when the player looks away from that wire, when the wire dies, or when a
 * lineman's stick is used without a clamp meter in the off hand.
 */
package org.zalmeren.wwpg.mixin;

import com.george_vi.electroenergetics.client.ElectricPropertiesOverlay;
import com.george_vi.electroenergetics.content.clamp_meter.ClampMeterItem;
import com.george_vi.electroenergetics.content.linemans_stick.LinemansStickItem;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.patryk3211.powergrid.electricity.wire.BaseWireEntity;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Shows the current stored for a PG wire on the tool while the player keeps
 * looking at that wire, instead of CEE's own reading.
 */
@Mixin(
        value = {
                ClampMeterItem.class,
                LinemansStickItem.class
        },
        remap = false)
public abstract class ClampMeterClientMixin {
    @Inject(method = "onUseTick", at = @At("HEAD"), cancellable = true)
    private void wwpg$pgReading(
            Level level, LivingEntity user, ItemStack stack,
            int remaining, CallbackInfo ci) {
        // Server ticks are left entirely to CEE's own code.
        if (!level.isClientSide) {
            return;
        }
        CompoundTag encoded = stack.getOrDefault(
                        DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag();
        // Without a stored PG wire id, the tool behaves as CEE defines.
        if (!encoded.hasUUID("WWPG_PgWire")) {
            return;
        }
        if (stack.getItem() instanceof LinemansStickItem
                && !(user.getOffhandItem().getItem()
                instanceof ClampMeterItem)) {
            user.stopUsingItem();
            ci.cancel();
            return;
        }
        // The client crosshair target decides whether the reading stays valid: it must be the same
        // living PG wire entity whose id was stored.
        HitResult hit = Minecraft.getInstance().hitResult;
        if (hit instanceof EntityHitResult result
                && result.getEntity() instanceof BaseWireEntity wire
                && wire.isAlive()
                && wire.getUUID().equals(encoded.getUUID("WWPG_PgWire"))) {
            float clampReading = encoded.getFloat("WWPG_Current");
            // The magnitude is shown, so -2.5 reads as 2.5. A non-finite stored value is passed on
            // as NaN.
            ElectricPropertiesOverlay.INSTANCE.setAmmeter(
                    Float.isFinite(clampReading)
                            ? Math.abs(clampReading) : Float.NaN);
        } else {
            user.stopUsingItem();
        }
        // Every path past the stored id check cancels CEE's tick, so its own reading never
        // overwrites this one.
        ci.cancel();
    }
}
