/*
 * Exercises the validation in the API's records by building good and bad values, then checking
 * either the data read back or the exception type and a fragment of its message. A shared helper
 * turns each refusal into one line. Small builders supply a two-terminal circuit with one internal
 * node, so each case changes only the part it tests. Covers circuit descriptions, element models,
 * device results, tick contexts, terminals, points and identities.
 */
package org.zalmeren.wwpg.api;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The rules the API's records enforce on what add-ons hand in and get back. */
class ApiRecordsTest {
    /**
     * The middle of the block, used as the position of every test terminal.
     */
    private static final LocalPoint CENTRE = new LocalPoint(0.5, 0.5, 0.5);
    /**
     * Game time 200, 0.05 s per tick and 4 substeps; the tick test derives its expected values
     * from these numbers.
     */
    private static final TickContext TICK = new TickContext(200, 0.05, 4);

    /**
     * Every test terminal shares the centre point and a 0.25 hit radius, so only the key and the
     * native ID vary.
     */
    private static Terminal terminal(String key, int nativeId) {
        return new Terminal(key, nativeId, CENTRE, 0.25);
    }

    /**
     * Declares terminals a and b and internal node mid, which are the only nodes that elements and
     * grounds may reference.
     */
    private static CircuitDescription circuit(List<Element> elements, Set<String> grounds) {
        return new CircuitDescription(List.of(terminal("a", 0), terminal("b", 1)), List.of(new InternalNode("mid")),
                elements, grounds);
    }

    /**
     * Checks the exception type and that its message contains the fragment, and prints the full
     * message if it does not.
     */
    private static void refused(Class<? extends Throwable> type, String message, Runnable build) {
        Throwable thrown = assertThrows(type, build::run);
        assertTrue(thrown.getMessage().contains(message), thrown.getMessage());
    }

    @Test
    void circuitDescriptionsRequireUniqueDeclaredNodes() {
        // Joins a terminal to the internal node, both of which the helper declares.
        Element resistor = new Element("r", "a", "mid", new ElectricalModel.Resistor(10));
        List<Element> elements = new ArrayList<>(List.of(resistor));
        CircuitDescription circuit = circuit(elements, Set.of("b"));
        // The caller's list is cleared after construction, yet the description keeps the resistor
        // and refuses additions. So the record must hold its own unmodifiable list.
        elements.clear();
        assertEquals(List.of(resistor), circuit.elements());
        assertThrows(UnsupportedOperationException.class, () -> circuit.elements().add(resistor));

        // Terminal keys and internal node keys share one namespace, so a terminal a and an
        // internal node a collide.
        refused(IllegalArgumentException.class, "duplicate node key: a", () -> new CircuitDescription(
                List.of(terminal("a", 0)), List.of(new InternalNode("a")), List.of(), Set.of()));
        // Native IDs must be unique across terminals even when their keys differ.
        refused(IllegalArgumentException.class, "duplicate native terminal ID 0", () -> new CircuitDescription(
                List.of(terminal("a", 0), terminal("b", 0)), List.of(), List.of(), Set.of()));
        refused(IllegalArgumentException.class, "duplicate element ID: r", () -> circuit(List.of(resistor, resistor), Set.of()));
        refused(IllegalArgumentException.class, "element r references undeclared node: c",
                () -> circuit(List.of(new Element("r", "a", "c", new ElectricalModel.Resistor(1))), Set.of()));
        // Transformer secondaries and control nodes of a controlled source are checked against the
        // declared nodes, just like an element's endpoints. The messages name the model kind.
        refused(IllegalArgumentException.class, "transformer t references undeclared node: s",
                () -> circuit(List.of(new Element("t", "a", "b", new ElectricalModel.Transformer("s", "mid", 2))), Set.of()));
        refused(IllegalArgumentException.class, "controlled current source g references undeclared node: x",
                () -> circuit(List.of(new Element("g", "a", "b",
                        new ElectricalModel.ControlledCurrentSource("mid", "x", 0.1))), Set.of()));
        // A ground must be declared and must be a lowercase key. A is also undeclared, yet it
        // fails on its form.
        refused(IllegalArgumentException.class, "ground references undeclared node: c", () -> circuit(List.of(), Set.of("c")));
        refused(IllegalArgumentException.class, "ground node must be a stable lowercase key", () -> circuit(List.of(), Set.of("A")));
        // 4097 copies of one node would also be duplicates, so the node-count limit is reported
        // before uniqueness.
        refused(IllegalArgumentException.class, "more than 4096 nodes", () -> new CircuitDescription(List.of(),
                java.util.Collections.nCopies(4097, new InternalNode("n")), List.of(), Set.of()));
    }

    @Test
    void elementModelsCheckTheirParameters() {
        // An element cannot join a node to itself.
        refused(IllegalArgumentException.class, "endpoints must differ",
                () -> new Element("r", "a", "a", new ElectricalModel.Resistor(1)));
        // Zero resistance falls below the 1e-12 floor.
        refused(IllegalArgumentException.class, "resistanceOhms must be at least 1e-12", () -> new ElectricalModel.Resistor(0));
        refused(IllegalArgumentException.class, "onResistanceOhms", () -> new ElectricalModel.Switch(false, -1));
        // NaN is refused under the magnitude rule, whose limit is 1e15.
        refused(IllegalArgumentException.class, "magnitude at most 1e15", () -> new ElectricalModel.VoltageSource(Double.NaN));
        refused(IllegalArgumentException.class, "frequencyHertz must be nonnegative",
                () -> new ElectricalModel.AcVoltageSource(10, -50, 0, 0));
        refused(IllegalArgumentException.class, "secondary nodes must differ",
                () -> new ElectricalModel.Transformer("s", "s", 2));
        // A ratio of 1e13 is too large, while -0.5 passes below. So only the size of the ratio is
        // bounded, not its sign.
        refused(IllegalArgumentException.class, "ratio magnitude", () -> new ElectricalModel.Transformer("s", "t", 1e13));
        assertDoesNotThrow(() -> new ElectricalModel.Transformer("s", "t", -0.5));
        // On its own, the model accepts the same node for both control inputs and a factor of
        // zero.
        assertDoesNotThrow(() -> new ElectricalModel.ControlledVoltageSource("a", "a", 0));
        // 129 characters is too long for a stable key, so the ID is refused.
        refused(IllegalArgumentException.class, "element id must be a stable lowercase key",
                () -> new Element("x".repeat(129), "a", "b", new ElectricalModel.Resistor(1)));
    }

    @Test
    void deviceResultsCarryNumbersOnlyWhenValid() {
        // Values chosen so that 20 V times 0.2 A gives the 4 W mean power read back below.
        ElementResult measured = new ElementResult(20, 20, 20, 0.2, 0.2, 0.2, 4, 0.2);
        DeviceResults valid = new DeviceResults(TICK, MeasurementStatus.VALID, Map.of("a", new NodeResult(20, 20, 20)),
                Map.of("r", measured), Map.of("r", new ElementState.Capacitor(20)), "");
        assertEquals(4, valid.element("r").orElseThrow().meanPowerWatts());
        // A lookup by an unknown key answers empty instead of throwing.
        assertTrue(valid.node("missing").isEmpty());

        // A failed status must come with empty numeric maps.
        refused(IllegalArgumentException.class, "must not expose numeric results", () -> new DeviceResults(TICK,
                MeasurementStatus.SOLVE_FAILED, Map.of(), Map.of("r", measured), Map.of(), "failed"));
        // Electrical-state keys must all be measured element IDs, and c has no measurement.
        refused(IllegalArgumentException.class, "electricalState must refer to measured element IDs", () -> new DeviceResults(
                TICK, MeasurementStatus.VALID, Map.of(), Map.of(), Map.of("c", new ElementState.Inductor(1)), ""));
        // The unavailable factory refuses VALID, and it caps the reason text at 1024 characters,
        // so 1025 fails.
        refused(IllegalArgumentException.class, "unavailable status must not be VALID",
                () -> DeviceResults.unavailable(TICK, MeasurementStatus.VALID, ""));
        refused(IllegalArgumentException.class, "at most 1024 characters",
                () -> DeviceResults.unavailable(TICK, MeasurementStatus.NOT_READY, "x".repeat(1025)));
        // RMS current cannot be below zero.
        refused(IllegalArgumentException.class, "rmsCurrentAmps must be nonnegative",
                () -> new ElementResult(0, 0, 0, 0, 0, -1, 0, 0));
        // A terminal measurement that is not VALID must carry an empty voltage.
        refused(IllegalArgumentException.class, "only VALID terminal measurements contain voltage",
                () -> new TerminalMeasurement(MeasurementStatus.ISOLATED, java.util.OptionalDouble.of(1), ""));
        refused(IllegalArgumentException.class, "Unavailable voltage status cannot be VALID",
                () -> VoltageMeasurement.unavailable(TICK, MeasurementStatus.VALID, ""));
    }

    @Test
    void tickContextsBoundTimeAndSubsteps() {
        // 0.05 s split into 4 substeps gives 0.0125 s each, and game time 200 at 0.05 s per tick
        // starts at 10 s.
        assertEquals(0.0125, TICK.substepSeconds());
        assertEquals(10.0, TICK.startTimeSeconds());
        refused(IllegalArgumentException.class, "gameTime must be nonnegative", () -> new TickContext(-1, 0.05, 1));
        // A tick may span at most one simulated second, so 1.5 fails.
        refused(IllegalArgumentException.class, "at most 1 simulated second", () -> new TickContext(0, 1.5, 1));
        // Counts of 0 and 4097 lie just outside 1..4096.
        refused(IllegalArgumentException.class, "substeps must be 1..4096", () -> new TickContext(0, 0.05, 0));
        refused(IllegalArgumentException.class, "substeps must be 1..4096", () -> new TickContext(0, 0.05, 4097));
    }

    @Test
    void terminalsStayNearTheirBlock() {
        // The edge values pass: the top native ID, a point 64 blocks off on every axis, and a
        // 2-block hit radius.
        assertDoesNotThrow(() -> new Terminal("t", WWPGApi.MAX_TERMINAL_ID, new LocalPoint(64, -64, 64), 2.0));
        // 4096 and -1 each sit one past an end of 0..4095.
        refused(IllegalArgumentException.class, "nativeId must be 0..4095", () -> terminal("t", 4096));
        refused(IllegalArgumentException.class, "nativeId must be 0..4095", () -> terminal("t", -1));
        // The hit radius is bounded on both sides: more than 2 blocks and less than 1e-12 are both
        // refused.
        refused(IllegalArgumentException.class, "hitRadius must be at most 2 blocks", () -> new Terminal("t", 0, CENTRE, 2.5));
        refused(IllegalArgumentException.class, "hitRadius must be at least 1e-12", () -> new Terminal("t", 0, CENTRE, 0));
        // 64.5 is half a block past the 64-block limit.
        refused(IllegalArgumentException.class, "within 64 blocks", () -> new LocalPoint(0, 64.5, 0));
        refused(IllegalArgumentException.class, "terminal x", () -> new LocalPoint(Double.POSITIVE_INFINITY, 0, 0));
        // a:b:c has two separators and is refused as a namespaced ID.
        refused(IllegalArgumentException.class, "providerId must be a namespaced lowercase ID",
                () -> new DeviceIdentity("minecraft:overworld", 0, 0, 0, "a:b:c", "main"));
    }
}
