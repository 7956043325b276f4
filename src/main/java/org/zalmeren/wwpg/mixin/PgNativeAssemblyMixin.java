/*
 * Lets MatrixBuildScope intercept each Jacobian entry the native MNA solver receives. This happens
 * before the native write path sees the entry.
 */
package org.zalmeren.wwpg.mixin;

import org.zalmeren.wwpg.bridge.MatrixBuildScope;
import org.patryk3211.powergrid.electricity.sim.solver.NativeMNA;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = NativeMNA.class, remap = false)
public abstract class PgNativeAssemblyMixin
{
    @Inject(method = "jacobianAdd", at = @At("HEAD"), cancellable = true)
    private void wwpg$collect(int row, int column, double value, CallbackInfo ci)
    {
        // When the scope takes the value, the original method is cancelled so the entry is not
        // also written natively; otherwise it proceeds unchanged.
        if (MatrixBuildScope.nativeAdd((NativeMNA) (Object) this, row, column, value))
            ci.cancel();
    }
}
