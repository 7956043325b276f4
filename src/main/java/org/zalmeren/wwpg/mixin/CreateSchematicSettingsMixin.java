/*
 * Appends the shared PgSchematicWires processor to the placement settings whenever Create's
 * schematic item builds them.
 */
package org.zalmeren.wwpg.mixin;

import com.simibubi.create.content.schematics.SchematicItem;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;

import org.zalmeren.wwpg.compat.schematic.PgSchematicWires;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SchematicItem.class, remap = false)
abstract class CreateSchematicSettingsMixin {
    @Inject(
        method = "getSettings(Lnet/minecraft/world/item/ItemStack;Z)Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructurePlaceSettings;",
        at = @At("RETURN")
    )
    private static void wwpg$transformPgWires(
        final ItemStack stack,
        final boolean processNbt,
        final CallbackInfoReturnable<StructurePlaceSettings> callback
    ) {
        // This runs at the method's return for both values of processNbt, so every settings object
        // the method hands out carries the processor.
        callback.getReturnValue().addProcessor(PgSchematicWires.INSTANCE);
    }
}
