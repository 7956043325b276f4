/* Stand-in for NeoForge FML's loader, which cannot be had here: names its Mixin service to Mixin. */
package net.neoforged.fml.loading.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class HostMixinBootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return "WWPG host"; }
    @Override public String getServiceClassName() { return HostMixinService.class.getName(); }
    @Override public void bootstrap() {}
}
