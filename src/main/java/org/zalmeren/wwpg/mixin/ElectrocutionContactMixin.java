/*
 * Keeps an electrocuted entity's body node stable across recomputations. The first newNode call in
 * computeElectrocutionFor is wrapped. If the module already tracks an electrocution for the
 * entity, that entry's existing central node is returned instead of a fresh node. Only an entity
 * with no entry gets a new node.
 */
package org.zalmeren.wwpg.mixin;

import com.george_vi.electroenergetics.foundation.nodes.AttachedNode;
import com.george_vi.electroenergetics.foundation.nodes.AttachedNodeGenerator;
import com.george_vi.electroenergetics.simulation.CircuitBuilder;
import com.george_vi.electroenergetics.simulation.infrastructure.WireElectrocutionModule;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Map;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = WireElectrocutionModule.class, remap = false)
abstract class ElectrocutionContactMixin {
    @Shadow
    @Final
    private Map<Entity, ?> electrocutions;

    /**
     * The wrap targets only the first newNode call (ordinal 0), and require = 1 makes the mixin
     * fail to apply when that call cannot be found.
     */
    @WrapOperation(
        method = "computeElectrocutionFor",
        at = @At(
            value = "INVOKE",
            target = "Lcom/george_vi/electroenergetics/foundation/nodes/AttachedNodeGenerator;newNode()Lcom/george_vi/electroenergetics/foundation/nodes/AttachedNode;",
            ordinal = 0
        ),
        require = 1
    )
    private AttachedNode wwpg$retainContactBody(final AttachedNodeGenerator parent, final Operation<AttachedNode> create, final Entity entity, final CircuitBuilder builder) {
        // The map's value type is hidden, so the entry is cast to the accessor interface that
        // Mixin applies to the entry class; a missing entity gives null and a normal node.
        final var entry = (ElectrocutionEntryAccessor) this.electrocutions.get(entity);
        return entry == null ? create.call(parent) : entry.wwpg$centralNode();
    }
}
