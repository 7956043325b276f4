/*
 * Exposes the warm-up tick counter of either MNA solver for reading and its converged flag for
 * writing, under the wwpg$ prefix.
 */
package org.zalmeren.wwpg.mixin;

import org.patryk3211.powergrid.electricity.sim.solver.JavaMNA;
import org.patryk3211.powergrid.electricity.sim.solver.NativeMNA;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = { JavaMNA.class, NativeMNA.class }, remap = false)
public interface PgSolverStateAccessor {
    @Accessor("warmUpTicks")
    int wwpg$warmUpTicks();

    @Accessor("converged")
    void wwpg$setConverged(boolean converged);
}
