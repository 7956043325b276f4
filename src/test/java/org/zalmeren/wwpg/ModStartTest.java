package org.zalmeren.wwpg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.Test;
import org.zalmeren.wwpg.api.neoforge.ElectricalProviders;

/** The host finds the mod, constructs it and takes it through loading. */
class ModStartTest {
    @Test
    void claimsAreFrozenOnceTheModHasLoaded() {
        assertEquals("wwpg", ModLoader.loadMods().stream().map(ModContainer::getModId).findFirst().orElseThrow());
        assertTrue(ElectricalProviders.isFrozen());
    }
}
