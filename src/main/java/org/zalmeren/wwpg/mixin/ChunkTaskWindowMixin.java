/*
 * Attaches one ChunkTaskPump to each MinecraftServer and drives it from three points in the server
 * loop. When waitUntilNextTick returns, the pump's afterWait runs. When haveTime would return
 * false, the pump's allowsTime may turn it into true. At the start of stopServer, the pump's
 * report is called.
 */
package org.zalmeren.wwpg.mixin;

import net.minecraft.server.MinecraftServer;

import org.zalmeren.wwpg.experimental.ChunkTaskPump;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MinecraftServer.class)
public abstract class ChunkTaskWindowMixin {
	@Unique private final ChunkTaskPump wwpg$chunkTaskPump = new ChunkTaskPump();

	@Inject(method = "waitUntilNextTick", at = @At("RETURN"))
	private void wwpg$serviceLoadingTasks(CallbackInfo callback) {
		wwpg$chunkTaskPump.afterWait((MinecraftServer) (Object) this);
	}

	@Inject(method = "haveTime", at = @At("RETURN"), cancellable = true)
	private void wwpg$allowBoundedLoadingWindow(
		CallbackInfoReturnable<Boolean> callback
	) {
		// Only a false result is overridden, so the pump can grant extra time but never takes it
		// away.
		if (!callback.getReturnValueZ() && wwpg$chunkTaskPump.allowsTime()) {
			callback.setReturnValue(true);
		}
	}

	@Inject(method = "stopServer", at = @At("HEAD"))
	private void wwpg$reportLoadingWindow(CallbackInfo callback) {
		wwpg$chunkTaskPump.report();
	}
}
