/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

/** Changes what a structure places, as it is placed; null drops the entity. */
public abstract class StructureProcessor {
    public StructureTemplate.StructureEntityInfo processEntity(LevelReader world, BlockPos anchor,
            StructureTemplate.StructureEntityInfo originalInfo, StructureTemplate.StructureEntityInfo info,
            StructurePlaceSettings settings, StructureTemplate template) {
        return info;
    }

    protected abstract StructureProcessorType<?> getType();
}
