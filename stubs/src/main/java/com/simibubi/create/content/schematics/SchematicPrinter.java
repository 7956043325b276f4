/* Stand-in for Create, which cannot be had here: only what WWPG calls, written from its callers. */
package com.simibubi.create.content.schematics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.simibubi.create.content.schematics.requirement.ItemRequirement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Walks a loaded schematic target by target: first its blocks, then its entities. Loading places the structure on
 * paper: each block moved as the schematic's settings say, each entity made from its processed saved data (not yet
 * in the level). Each target says what it requires and is handed to the caller to place.
 */
public class SchematicPrinter {
    public enum PrintStage { BLOCKS, ENTITIES }

    @FunctionalInterface
    public interface BlockTargetHandler {
        void handle(BlockPos pos, BlockState state, BlockEntity blockEntity);
    }

    @FunctionalInterface
    public interface EntityTargetHandler {
        void handle(BlockPos pos, Entity entity);
    }

    private final List<Map.Entry<BlockPos, BlockState>> blocks = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();
    private PrintStage stage = PrintStage.BLOCKS;
    private int index;
    private boolean loaded;

    /** Loads the schematic's structure as placed at its anchor with its settings; false for a stack without one. */
    public boolean loadSchematic(ItemStack schematic, Level level) {
        StructureTemplate template = schematic.get(SchematicItem.TEMPLATE);
        BlockPos anchor = schematic.get(SchematicItem.ANCHOR);
        blocks.clear();
        entities.clear();
        index = 0;
        loaded = template != null && anchor != null;
        if (!loaded) return false;
        StructurePlaceSettings settings = SchematicItem.getSettings(schematic, true);
        Map<BlockPos, BlockState> placed = new LinkedHashMap<>();
        // Create walks every position in the schematic's bounds and skips those it should not
        // place; here only the template's own blocks are listed, in the template's order.
        template.blocks().forEach((pos, state) -> placed.put(StructureTemplate.calculateRelativePosition(settings, pos).offset(anchor), state));
        blocks.addAll(placed.entrySet());
        for (StructureTemplate.StructureEntityInfo info : template.processEntityInfos(level, anchor, settings))
            EntityType.create(info.nbt, level).ifPresent(entity -> {
                entity.setPos(info.pos);
                entities.add(entity);
            });
        stage = blocks.isEmpty() ? PrintStage.ENTITIES : PrintStage.BLOCKS;
        return true;
    }

    public boolean isLoaded() { return loaded; }

    public PrintStage getPrintStage() { return stage; }

    /** Whether every target was handed out (or nothing is loaded). */
    public boolean isFinished() { return !loaded || stage == PrintStage.ENTITIES && index >= entities.size(); }

    public ItemRequirement getCurrentRequirement() {
        if (isFinished()) return ItemRequirement.INVALID;
        return stage == PrintStage.BLOCKS ? ItemRequirement.of(blocks.get(index).getValue()) : ItemRequirement.of(entities.get(index));
    }

    public void handleCurrentTarget(BlockTargetHandler blockHandler, EntityTargetHandler entityHandler) {
        if (isFinished()) return;
        // The block entity is always null here, so none is placed; Create hands over the one from
        // the schematic's own world.
        if (stage == PrintStage.BLOCKS) blockHandler.handle(blocks.get(index).getKey(), blocks.get(index).getValue(), null);
        else entityHandler.handle(entities.get(index).blockPosition(), entities.get(index));
    }

    /** Moves to the next target; false when there is none. */
    public boolean advanceCurrentPos() {
        if (isFinished()) return false;
        index++;
        if (stage == PrintStage.BLOCKS && index >= blocks.size()) {
            stage = PrintStage.ENTITIES;
            index = 0;
        }
        return !isFinished();
    }
}
