/* Stand-in for Create, which cannot be had here: only what WWPG calls, written from its callers. */
package com.simibubi.create.content.schematics.requirement;

import java.util.List;

import com.simibubi.create.api.schematic.requirement.SchematicRequirementRegistries;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** The items placing something takes: NONE takes nothing, INVALID means it cannot be placed (it is skipped). */
public class ItemRequirement {
    public static final ItemRequirement NONE = new ItemRequirement(List.of(), ItemUseType.CONSUME);
    public static final ItemRequirement INVALID = new ItemRequirement(List.of(), ItemUseType.CONSUME);
    private final List<ItemStack> stacks;
    private final ItemUseType usage;

    public enum ItemUseType { CONSUME, DAMAGE }

    public ItemRequirement(ItemUseType usage, ItemStack stack) { this(List.of(stack), usage); }

    private ItemRequirement(List<ItemStack> stacks, ItemUseType usage) {
        this.stacks = stacks;
        this.usage = usage;
    }

    public boolean isInvalid() { return this == INVALID; }

    public boolean isEmpty() { return stacks.isEmpty(); }

    public List<ItemStack> getRequiredItems() { return stacks; }

    public ItemUseType getUsage() { return usage; }

    /** A block takes its own item; a block without one (air) takes nothing. */
    public static ItemRequirement of(BlockState state) {
        // Create also handles special cases, such as a double slab taking two slabs, and blocks
        // that declare their own needs; here every block takes exactly one of its item.
        ItemStack item = new ItemStack(state.getBlock().asItem());
        return item.isEmpty() ? NONE : new ItemRequirement(ItemUseType.CONSUME, item);
    }

    /** An entity takes what is registered for its type; an entity with nothing registered cannot be placed. */
    public static ItemRequirement of(Entity entity) {
        var requirement = SchematicRequirementRegistries.ENTITIES.get(entity.getType());
        return requirement == null ? INVALID : requirement.getRequiredItems(entity);
    }
}
