/*
 * Installs CIO at a version other than the one CioInverterTest uses, loads the mods while
 * System.err is captured, then checks that no inverter adapter was registered and that the warning
 * naming that version was printed.
 */
package org.zalmeren.wwpg.meters;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.cio.createinteroperable.inverter.cee.InverterDevice;

import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.Test;
import org.zalmeren.wwpg.extension.CeeAdapters;

/** Job T6: CIO installed at any other version than the verified one leaves its inverter without an adapter, and says so. */
class CioVersionTest {
    @Test
    void otherVersionGetsNoAdapter() {
        // Must come before loadMods so the loader reads this version.
        CioMod.install("0.1.241");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes each printed line reach the byte buffer right away, so the log is
        // complete when it is read below.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            ModLoader.loadMods();
        } finally {
            // Restored in finally so a failing load still leaves later output on the real stream.
            System.setErr(err);
        }
        assertFalse(CeeAdapters.registered(InverterDevice.PhaseSource.class));
        // The supplier turns the captured log into the failure message, and it is only built when
        // the assertion fails.
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("WWPG: CIO 0.1.241 inverter adapter is unverified"), log::toString);
    }
}
