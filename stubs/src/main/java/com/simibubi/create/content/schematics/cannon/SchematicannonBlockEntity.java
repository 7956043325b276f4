/* Stand-in for Create, which cannot be had here: only what WWPG calls, written from its callers. */
package com.simibubi.create.content.schematics.cannon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.simibubi.create.content.schematics.SchematicPrinter;
import com.simibubi.create.content.schematics.requirement.ItemRequirement;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The schematicannon: each tick it lands what is in flight, then takes the printer's next target: one it cannot
 * place is skipped; any other waits until its inventory holds the items it requires, takes those it consumes (kept
 * in {@link #usedItems()}), then a block is set, an entity is fired and lands {@link #FLIGHT_TICKS} ticks later.
 */
public class SchematicannonBlockEntity extends SmartBlockEntity {
    public static final int FLIGHT_TICKS = 5;
    public List<LaunchedItem> flyingBlocks = new ArrayList<>();
    public final SchematicPrinter printer = new SchematicPrinter();
    /** The items it may use; a test or a hopper fills it. */
    public final List<ItemStack> inventory = new ArrayList<>();
    private final List<ItemStack> usedItems = new ArrayList<>();

    public SchematicannonBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public List<ItemStack> usedItems() { return Collections.unmodifiableList(usedItems); }

    /** Loads the schematic to print from its first target; false for a stack that holds none. */
    public boolean setSchematic(ItemStack schematic) { return printer.loadSchematic(schematic, level); }

    /** Everything loaded was placed and has landed. */
    public boolean isPrintingDone() { return printer.isLoaded() && printer.isFinished() && flyingBlocks.isEmpty(); }

    @Override
    public void tick() {
        super.tick();
        if (level == null) return;
        flyingBlocks.removeIf(item -> item.update(level));
        tickPrinter();
    }

    protected void tickPrinter() {
        // Create also needs gunpowder for each shot, obeys its run state and replace mode, and
        // waits a configured delay between shots; none of that is here, so one target is taken
        // every tick once its items are present.
        if (printer.isFinished()) return;
        ItemRequirement requirement = printer.getCurrentRequirement();
        if (!requirement.isInvalid()) {
            if (!requirement.getRequiredItems().stream().allMatch(this::has)) return;
            if (requirement.getUsage() == ItemRequirement.ItemUseType.CONSUME)
                for (ItemStack stack : requirement.getRequiredItems()) take(stack);
            printer.handleCurrentTarget((pos, state, blockEntity) -> level.setBlockAndUpdate(pos, state),
                    (pos, entity) -> flyingBlocks.add(new LaunchedItem.ForEntity(pos, entity, FLIGHT_TICKS)));
        }
        printer.advanceCurrentPos();
    }

    private boolean has(ItemStack required) {
        return inventory.stream().filter(stack -> stack.getItem() == required.getItem()).mapToInt(ItemStack::getCount).sum()
                >= required.getCount();
    }

    private void take(ItemStack required) {
        int left = required.getCount();
        for (ItemStack stack : inventory) {
            if (left == 0) break;
            if (stack.getItem() != required.getItem()) continue;
            int taken = Math.min(left, stack.getCount());
            stack.shrink(taken);
            left -= taken;
        }
        inventory.removeIf(ItemStack::isEmpty);
        usedItems.add(required.copy());
    }
}
