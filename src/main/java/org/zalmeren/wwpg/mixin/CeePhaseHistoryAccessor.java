/*
 * Exposes three private fields of an alternator phase winding: its virtual rotor, and its stored
 * energy and work counter, which are returned as the live atomic holders.
 */
package org.zalmeren.wwpg.mixin;

import com.george_vi.electroenergetics.content.rotor.ThreePhaseAlternatorBrushesDevice;
import com.george_vi.electroenergetics.content.rotor.VirtualRotor;
import com.google.common.util.concurrent.AtomicDouble;

import java.util.concurrent.atomic.AtomicInteger;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ThreePhaseAlternatorBrushesDevice.PhaseWindingProperties.class,
        remap = false)
public interface CeePhaseHistoryAccessor {
    @Accessor("storedEnergy")
    AtomicDouble wwpg$storedEnergy();

    @Accessor("workCounter")
    AtomicInteger wwpg$workCounter();

    @Accessor("virtualRotor")
    VirtualRotor wwpg$virtualRotor();
}
