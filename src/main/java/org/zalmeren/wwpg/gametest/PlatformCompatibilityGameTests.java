/*
 * Checks that the test run loaded the NeoForge version and the optional-mod profile named by the
 * launch system properties, then logs both values. The run fails if any of these does not match.
 */
package org.zalmeren.wwpg.gametest;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.zalmeren.wwpg.WorldWidePowerGrid;

@GameTestHolder("wwpg_platform")
@PrefixGameTestTemplate(false)
public final class PlatformCompatibilityGameTests {
    @GameTest(template = "empty", timeoutTicks = 20)
    public static void requestedLoaderAndProfileActuallyLoaded(GameTestHelper helper) {
        // The expected version defaults to empty, and a blank value fails the assertion, so the
        // launcher must always set this property.
        String expected = System.getProperty("wwpg.test.expectedNeoForge", "");
        String actual = ModList.get().getModContainerById("neoforge").orElseThrow().getModInfo()
            .getVersion().toString();
        helper.assertTrue(!expected.isBlank() && actual.equals(expected),
            "Requested NeoForge " + expected + " but loaded " + actual);
        // The profile PINOUT requires both pinout and computercraft to be loaded; any other value,
        // including the default BASE, requires both to be absent.
        boolean pinout = "PINOUT".equals(System.getProperty("wwpg.test.profile", "BASE"));
        helper.assertTrue(ModList.get().isLoaded("pinout") == pinout, "Wrong Pinout installation profile");
        helper.assertTrue(ModList.get().isLoaded("computercraft") == pinout, "Wrong CC:Tweaked installation profile");
        WorldWidePowerGrid.LOGGER.info("WWPG_PLATFORM_COMPATIBILITY: neoforge={}; profile={}",
            actual, System.getProperty("wwpg.test.profile", "BASE"));
        helper.succeed();
    }
}
