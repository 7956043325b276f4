/*
 * Stops the schematicannon from printing a wire entity that is already present. While the printer
 * is in its entity stage, the requirement lookup in tickPrinter is wrapped. If the current target
 * is a wire between two block endpoints, a check runs for a matching connection. That connection
 * can be in a loaded world or already launched by this cannon. If one is found,
 * ItemRequirement.INVALID is returned in place of the real requirement.
 */
package org.zalmeren.wwpg.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.schematics.SchematicPrinter;
import com.simibubi.create.content.schematics.cannon.LaunchedItem;
import com.simibubi.create.content.schematics.cannon.SchematicannonBlockEntity;
import com.simibubi.create.content.schematics.requirement.ItemRequirement;

import java.util.List;

import net.minecraft.world.level.Level;

import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.patryk3211.powergrid.electricity.wire.WireEntity;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = SchematicannonBlockEntity.class, remap = false)
abstract class CreateCannonWireRequirementMixin {
    @Shadow
    public List<LaunchedItem> flyingBlocks;

    @WrapOperation(method = "tickPrinter", at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/schematics/SchematicPrinter;getCurrentRequirement()Lcom/simibubi/create/content/schematics/requirement/ItemRequirement;"))
    private ItemRequirement wwpg$skipExistingWire(final SchematicPrinter printer, final Operation<ItemRequirement> original) {
        final var result = original.call(printer);
        // Invalid requirements and block stages pass through untouched, so only entity targets pay
        // for the connection check.
        if (result.isInvalid() || printer.getPrintStage() != SchematicPrinter.PrintStage.ENTITIES) {
            return result;
        }
        // A one-element array lets the entity callback report back, since a lambda cannot assign a
        // captured local.
        final var skip = new boolean[]{false};
        final var schematicannon = (SchematicannonBlockEntity) (Object) this;
        // The block handler is empty because wires are handled only as entities here.
        printer.handleCurrentTarget((p, s, blockEntity) -> {
        }, (p, entity) -> {
            if (entity instanceof WireEntity wire) {
                final var endpoint1 = wire.getEndpoint1();
                if (endpoint1 instanceof BlockWireEndpoint blockEndpoint1) {
                    final var endpoint2 = wire.getEndpoint2();
                    if (endpoint2 instanceof BlockWireEndpoint blockEndpoint2) {
                        skip[0] = wwpg$hasConnection(schematicannon.getLevel(), blockEndpoint1, blockEndpoint2);
                    }
                }
            }
        });
        return skip[0] ? ItemRequirement.INVALID : result;
    }

    private boolean wwpg$hasConnection(final Level level, final BlockWireEndpoint endpoint1, final BlockWireEndpoint endpoint2) {
        // The world is queried only when both endpoint chunks are loaded; otherwise the check
        // falls straight through to the launched-item scan.
        if (level.hasChunkAt(endpoint1.getPos()) && level.hasChunkAt(endpoint2.getPos())) {
            final var electric1 = endpoint1.getElectricBehaviour(level);
            final var electric2 = endpoint2.getElectricBehaviour(level);
            // The connection is checked from both sides because either endpoint's behaviour may be
            // missing or may hold the link.
            if ((electric1 != null && electric1.hasConnection(endpoint1, endpoint2))
                || (electric2 != null && electric2.hasConnection(endpoint2, endpoint1))) {
                return true;
            }
        }
        // This catches a wire that has been fired but not yet placed, which the world check cannot
        // see yet.
        for (final var item : flyingBlocks) {
            // Wires are always entities, so there's no point in checking whether item is ForBlock
            if (item instanceof LaunchedItem.ForEntity flyingBlock && flyingBlock.entity instanceof WireEntity wire) {
                // The match ignores endpoint order, so a wire from A to B equals one from B to A.
                if (endpoint1.equals(wire.getEndpoint1()) && endpoint2.equals(wire.getEndpoint2())
                    || endpoint1.equals(wire.getEndpoint2()) && endpoint2.equals(wire.getEndpoint1())) {
                    return true;
                }
            }
        }
        return false;
    }
}
