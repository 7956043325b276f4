/*
 * Runs the mod loader and a server end to end for an add-on whose dependency orders it after wwpg.
 * It checks the load order, and that the placed lamp answers the device capability with the
 * add-on's provider. It also checks that a second claim on the same block failed with the conflict
 * message, and that a claim made after startup throws.
 */
package org.zalmeren.wwpg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.junit.jupiter.api.Test;
import org.zalmeren.wwpg.addon.LampAddon;
import org.zalmeren.wwpg.api.neoforge.ElectricalCapabilities;
import org.zalmeren.wwpg.api.neoforge.ElectricalProviders;

/** Job A1 through the host: an add-on that loads after the mod claims its block. */
class AddonLoadingTest {
    @Test
    void anAddonLoadedAfterTheModClaimsItsBlock() {
        // The add-on's classes come first on the class path; its dependency puts it after wwpg.
        assertEquals(List.of("wwpg", "lampaddon"), ModLoader.loadMods().stream().map(ModContainer::getModId).toList());
        MinecraftServer server = new MinecraftServer();
        server.startServer();
        BlockPos pos = new BlockPos(0, 64, 0);
        // The lamp block is placed before the capability query, so the position holds the claimed
        // block.
        server.overworld().setBlockAndUpdate(pos, LampAddon.LAMP.defaultBlockState());

        // The provider id in the result shows that lampaddon:lamps owns the block, not
        // lampaddon:again.
        assertEquals(new LampAddon.Lamp("lampaddon:lamps"), server.overworld().getCapability(ElectricalCapabilities.DEVICE, pos, null));
        assertEquals("Conflicting electrical providers lampaddon:again and lampaddon:lamps for lampaddon:lamp",
                LampAddon.duplicateClaim.getMessage());
        // This claim is made after the server has started and must fail with
        // IllegalStateException. Its provider and block are never used.
        assertThrows(IllegalStateException.class, () -> ElectricalProviders.registerBlock(new RegisterCapabilitiesEvent(),
                "lampaddon:late", (level, at, state, entity, context) -> null, new Block()));
        server.stopServer();
    }
}
