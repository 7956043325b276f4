/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An entity that can hold items and keep using one (a held use, as a meter is held). */
public abstract class LivingEntity extends Entity {
    private InteractionHand usedHand;

    protected LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    public ItemStack getOffhandItem() { return ItemStack.EMPTY; }

    public boolean isUsingItem() { return usedHand != null; }

    public InteractionHand getUsedItemHand() { return usedHand; }

    public void startUsingItem(InteractionHand hand) { usedHand = hand; }

    public void stopUsingItem() { usedHand = null; }
}
