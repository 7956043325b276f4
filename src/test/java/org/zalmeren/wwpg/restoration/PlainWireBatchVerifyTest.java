/*
 * Runs PlainWireBatchTest's world circuit again, this time with the verify property set before the
 * mods load, so every batched contribution is also checked against the plain path.
 */
package org.zalmeren.wwpg.restoration;

import net.neoforged.fml.ModLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job W5 with {@code wwpg.experimental.plainWireBatch.verify} on: every batched contribution is checked bit for bit. */
class PlainWireBatchVerifyTest {
    @BeforeAll
    static void load() {
        System.setProperty("wwpg.experimental.plainWireBatch.verify", "true");
        ModLoader.loadMods();
    }

    @Test
    void batchMatchesPlainPathUnderVerification() {
        PlainWireBatchTest.batchMatchesPlainPath();
    }
}
