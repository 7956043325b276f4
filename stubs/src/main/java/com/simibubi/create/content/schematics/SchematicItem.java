/* Stand-in for Create, which cannot be had here: only what WWPG calls, written from its callers. */
package com.simibubi.create.content.schematics;

import com.simibubi.create.AllItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * A schematic: the structure it holds, where it is to be placed (ANCHOR, its corner) and how (MIRROR, ROTATION
 * about PIVOT, relative to the corner), kept on the stack.
 */
public class SchematicItem extends Item {
    /**
     * Create keeps only the schematic's file name and placement on the stack and reads the
     * structure from that file; here the structure itself travels on the stack.
     */
    public static final DataComponentType<StructureTemplate> TEMPLATE = DataComponentType.<StructureTemplate>builder().build();
    public static final DataComponentType<BlockPos> ANCHOR = DataComponentType.<BlockPos>builder().build();
    public static final DataComponentType<Mirror> MIRROR = DataComponentType.<Mirror>builder().build();
    public static final DataComponentType<Rotation> ROTATION = DataComponentType.<Rotation>builder().build();
    public static final DataComponentType<BlockPos> PIVOT = DataComponentType.<BlockPos>builder().build();

    public SchematicItem(Properties properties) { super(properties); }

    /** A schematic of the structure, to be placed with its corner at the anchor. */
    public static ItemStack create(StructureTemplate template, BlockPos anchor) {
        ItemStack stack = new ItemStack(AllItems.SCHEMATIC);
        stack.set(TEMPLATE, template);
        stack.set(ANCHOR, anchor.immutable());
        return stack;
    }

    /** The stack's placement; processNbt says whether block entity data is placed too (no block entities are placed here). */
    public static StructurePlaceSettings getSettings(ItemStack stack, boolean processNbt) {
        Mirror mirror = stack.get(MIRROR);
        Rotation rotation = stack.get(ROTATION);
        BlockPos pivot = stack.get(PIVOT);
        return new StructurePlaceSettings().setMirror(mirror == null ? Mirror.NONE : mirror)
                .setRotation(rotation == null ? Rotation.NONE : rotation).setRotationPivot(pivot == null ? BlockPos.ZERO : pivot);
    }
}
