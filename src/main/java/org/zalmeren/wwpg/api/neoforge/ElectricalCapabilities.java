/*
 * Declares the single block capability that blocks and block entities use to expose an
 * ElectricalDevice, with no query context.
 */
package org.zalmeren.wwpg.api.neoforge;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.zalmeren.wwpg.api.ElectricalDevice;

/** NeoForge block-capability for self-describing devices. */
public final class ElectricalCapabilities {
    /**
     * Registered under the wwpg:electrical_device ID; providers attach to it through
     * ElectricalProviders, which rejects blocks already registered for it elsewhere.
     */
    public static final BlockCapability<ElectricalDevice, Void> DEVICE = BlockCapability.createVoid(
            ResourceLocation.fromNamespaceAndPath("wwpg", "electrical_device"),
            ElectricalDevice.class);

    private ElectricalCapabilities() {}
}
