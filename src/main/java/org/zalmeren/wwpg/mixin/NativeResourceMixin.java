/*
 * Replaces PowerGrid's native solver loading with a guarded path. The original tryLoad is
 * cancelled at its start and the support flag is cleared. A library path from NativeBootstrap is
 * then loaded, and its CPU check must return 0. Only then is support set to true.
 */
package org.zalmeren.wwpg.mixin;

import java.io.IOException;
import java.nio.file.Path;

import org.zalmeren.wwpg.bridge.NativeBootstrap;
import org.patryk3211.powergrid.PowerGrid;
import org.patryk3211.powergrid.electricity.sim.solver.NativeMNA;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = NativeMNA.class, remap = false)
abstract class NativeResourceMixin {
    @Shadow
    private static boolean supported;

    /**
     * The body is a stub; Mixin binds calls to the target class's own method.
     */
    @Shadow
    private static int verifySupport() {
        throw new AssertionError();
    }

    @Inject(method = "tryLoad", at = @At("HEAD"), cancellable = true)
    private static void wwpg$loadGuarded(final CallbackInfo callback) {
        // Cancelling at the head means the original loading code never runs.
        callback.cancel();
        // The flag is cleared first, so any early return or caught failure leaves the native
        // solver marked unsupported.
        supported = false;
        try {
            final Path library = NativeBootstrap.installGuarded();
            // A null path means there is no library to load; this returns quietly with support
            // off.
            if (library == null) {
                return;
            }
            System.load(library.toString());
            // A nonzero result is turned into a LinkageError, so it reaches the same catch and log
            // as a failed load.
            if (verifySupport() != 0) {
                throw new UnsatisfiedLinkError("Guarded native backend is unsupported on this CPU");
            }
            supported = true;
            PowerGrid.LOGGER.info("Loaded guarded PG native solver: {}", library);
        } catch (final IOException | RuntimeException | LinkageError error) {
            PowerGrid.LOGGER.error(
                "Guarded native solver unavailable; unsafe v7 fallback is disabled. Use the Java backend.",
                error
            );
        }
    }
}
