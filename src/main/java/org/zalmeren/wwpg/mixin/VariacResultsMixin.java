/*
 * Routes the voltage lookup inside VariacDevice.postTick through the getVoltageAt overload that
 * takes a BlockPos. The two redirects share a group with min and max of one, so Mixin accepts the
 * class only if exactly one of them matches, whichever overload postTick calls. Each redirect has
 * require = 0, so the other redirect can match nothing without an error.
 */
package org.zalmeren.wwpg.mixin;

import com.george_vi.electroenergetics.content.variac.VariacDevice;
import com.george_vi.electroenergetics.simulation.SimulationResults;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = VariacDevice.class, remap = false)
public abstract class VariacResultsMixin {
    /**
     * The two-int call is rewritten to put the device's own pos first; for example,
     * getVoltageAt(3, 1) becomes getVoltageAt(pos, 3, 1).
     */
    @Redirect(method = "postTick", require = 0, at = @At(value = "INVOKE", target =
            "Lcom/george_vi/electroenergetics/simulation/SimulationResults;getVoltageAt(II)D"))
    @Group(name = "wwpg$variacVoltage", min = 1, max = 1)
    private double wwpg$localVoltage(SimulationResults results, int net, int node) {
        return results.getVoltageAt(((VariacDevice) (Object) this).pos, net, node);
    }

    // Exactly one of the two redirects in the group must apply; the positioned overload is passed through as is.
    @Redirect(method = "postTick", require = 0, at = @At(value = "INVOKE", target =
            "Lcom/george_vi/electroenergetics/simulation/SimulationResults;getVoltageAt(Lnet/minecraft/core/BlockPos;II)D"))
    @Group(name = "wwpg$variacVoltage", min = 1, max = 1)
    private double wwpg$upstreamVoltage(SimulationResults results, BlockPos pos, int net, int node) {
        return results.getVoltageAt(pos, net, node);
    }
}
