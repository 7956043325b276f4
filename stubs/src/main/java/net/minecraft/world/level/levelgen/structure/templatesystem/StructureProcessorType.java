/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** The kind of a structure processor, by which it is saved; NOP is the kind that saves nothing of its own. */
public interface StructureProcessorType<P extends StructureProcessor> {
    /**
     * Here NOP has no codec and is not registered, unlike Minecraft's registered nop type.
     */
    StructureProcessorType<StructureProcessor> NOP = new StructureProcessorType<>() {};
}
