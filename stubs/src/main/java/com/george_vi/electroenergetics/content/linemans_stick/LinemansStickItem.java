/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.linemans_stick;

import com.george_vi.electroenergetics.content.clamp_meter.ClampMeterItem;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A lineman's stick: with a clamp meter in the off hand, using it reads as that meter (from the stick's reach). */
public class LinemansStickItem extends Item {
    public LinemansStickItem(Properties properties) { super(properties); }

    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remainingUseTicks) {
        ItemStack offhand = user.getOffhandItem();
        if (offhand.getItem() instanceof ClampMeterItem meter) meter.onUseTick(level, user, offhand, remainingUseTicks);
        else user.stopUsingItem();
    }
}
