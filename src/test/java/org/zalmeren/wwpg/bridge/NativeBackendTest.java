/*
 * Checks that switching a fresh PG network to the native backend leaves it on the Java backend
 * when no guarded native library ships for the platform. It judges this by the solver type read
 * through the accessor mixin and by what reaches System.err.
 */
package org.zalmeren.wwpg.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.patryk3211.powergrid.config.CSolver;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.zalmeren.wwpg.mixin.ElectricalNetworkAccessor;

/** Job W5: PG's native solver loads only from a guarded library that WWPG ships. */
class NativeBackendTest {
    @Test
    void withoutGuardedLibraryJavaBackendStays() {
        PrintStream original = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is swapped for a UTF-8 buffer with autoflush. The finally block restores it
        // even if construction throws, so later tests print normally.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        ElectricalNetwork network;
        try {
            // The first network makes PG try its native solver.
            network = new ElectricalNetwork();
            network.switchBackend(CSolver.SolverBackend.NATIVE);
        } finally {
            System.setErr(original);
        }
        assertEquals(CSolver.SolverBackend.JAVA, ((ElectricalNetworkAccessor) network).wwpg$solver().type());
        String text = log.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("No guarded native PG solver ships for " + NativeBootstrap.platform()
            + "; PG keeps its Java backend"), text);
        // PG's own loading never ran.
        assertTrue(!text.contains("Native solver library is not available"), text);
    }
}
