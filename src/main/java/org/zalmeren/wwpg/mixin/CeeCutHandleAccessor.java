/*
 * Exposes the private id field of WireSimulationState.WireCutHandle as wwpg$id(), which
 * CeeMovingWireCutMixin uses to index cutsByHandle.
 */
package org.zalmeren.wwpg.mixin;

import com.george_vi.electroenergetics.simulation.infrastructure.WireSimulationState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = WireSimulationState.WireCutHandle.class, remap = false)
public interface CeeCutHandleAccessor {
    @Accessor("id")
    int wwpg$id();
}
