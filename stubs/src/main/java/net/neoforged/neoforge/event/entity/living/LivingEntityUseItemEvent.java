/* Stand-in for NeoForge, which cannot be had here: only what WWPG calls, written from its callers. */
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.entity.EntityEvent;

/** An entity's held use of an item, posted on the game bus. */
public abstract class LivingEntityUseItemEvent extends EntityEvent {
    private final ItemStack item;
    private final int duration;

    protected LivingEntityUseItemEvent(LivingEntity entity, ItemStack item, int duration) {
        super(entity);
        this.item = item;
        this.duration = duration;
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) super.getEntity(); }

    public ItemStack getItem() { return item; }

    /** Ticks of use left. */
    public int getDuration() { return duration; }

    /** Each tick the item stays in use, before the item's own use tick; cancelling stops the use. */
    public static class Tick extends LivingEntityUseItemEvent implements ICancellableEvent {
        public Tick(LivingEntity entity, ItemStack item, int duration) { super(entity, item, duration); }
    }
}
