/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

/**
 * An entity that can hold items and keep using one (a held use, as a meter is held): each tick of the use posts
 * {@link LivingEntityUseItemEvent.Tick} and then runs the item's {@code onUseTick}, until the use ends.
 */
public abstract class LivingEntity extends Entity {
    private InteractionHand usedHand;
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;

    protected LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    /**
     * Always empty; Minecraft reads equipment slots.
     */
    public ItemStack getItemInHand(InteractionHand hand) { return ItemStack.EMPTY; }

    public ItemStack getOffhandItem() { return ItemStack.EMPTY; }

    public boolean isUsingItem() { return usedHand != null; }

    public InteractionHand getUsedItemHand() { return usedHand; }

    public ItemStack getUseItem() { return useItem; }

    public int getUseItemRemainingTicks() { return useItemRemaining; }

    /** Starts using what the hand holds, for the item's use duration. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        usedHand = hand;
        useItem = stack;
        // NeoForge posts LivingEntityUseItemEvent.Start here to change or cancel the use; this
        // stub does not.
        useItemRemaining = stack.getItem().getUseDuration(stack, this);
    }

    public void stopUsingItem() {
        usedHand = null;
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    @Override
    public void tick() {
        super.tick();
        if (!isUsingItem()) return;
        ItemStack stack = getItemInHand(usedHand);
        // Running out just stops the use; Minecraft finishes it via finishUsingItem.
        if (stack.isEmpty() || stack != useItem || useItemRemaining <= 0) {
            stopUsingItem();
            return;
        }
        if (NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Tick(this, stack, useItemRemaining)).isCanceled()) {
            stopUsingItem();
            return;
        }
        stack.getItem().onUseTick(level(), this, stack, useItemRemaining);
        if (isUsingItem()) useItemRemaining--;
    }
}
