/*
 * Starts a fresh server for each test and builds circuits the way a player would. Blocks are
 * placed by item use and terminals are joined with PG wire items and CEE spools. The server is
 * then ticked, and the tests read both the level's last committed SimulationResults and PG's node
 * voltages. Mods load once for the class. The single static Probe is reset before each test,
 * because every probe block records into it and fails through it. Its log shows the order of
 * builds and substeps, and its switches force either a failing substep or an unbuildable circuit.
 * Results are committed one tick after they are solved, so tests tick more than once before
 * reading.
 */
package org.zalmeren.wwpg.bridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import com.george_vi.electroenergetics.CEEBlocks;
import com.george_vi.electroenergetics.CEEItems;
import com.george_vi.electroenergetics.content.creative_battery.CreativeBatteryDevice;
import com.george_vi.electroenergetics.content.electronic_components.capacitor.CapacitorDevice;
import com.george_vi.electroenergetics.content.electronic_components.inductor.InductorDevice;
import com.george_vi.electroenergetics.content.electronic_components.resistor.ResistorDevice;
import com.george_vi.electroenergetics.content.rotor.ThreePhaseAlternatorBrushesDevice;
import com.george_vi.electroenergetics.devices.device.DevicesSavedData;
import com.george_vi.electroenergetics.devices.device.SimulatedDevice;
import com.george_vi.electroenergetics.devices.device.TwoTerminalDevice;
import com.george_vi.electroenergetics.foundation.device.DeviceGeometry;
import com.george_vi.electroenergetics.foundation.device.ElectricalDeviceBlock;
import com.george_vi.electroenergetics.foundation.electrical_properties.AccumulatorProperties;
import com.george_vi.electroenergetics.foundation.electrical_properties.DiodeProperties;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.simulation.CircuitBuilder;
import com.george_vi.electroenergetics.simulation.SimulationResults;
import com.george_vi.electroenergetics.simulation.electrical_properties.MicroTickingElectricalProperties;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.patryk3211.powergrid.collections.ModdedConfigs;
import org.patryk3211.powergrid.collections.ModdedItems;
import org.patryk3211.powergrid.electricity.GlobalElectricNetworks;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.patryk3211.powergrid.electricity.wire.WireItem;
import org.zalmeren.wwpg.mixin.CeePhaseHistoryAccessor;

/**
 * Job W2: PG and CEE parts wired together by players are solved once, through PG, by the server's
 * electrical schedule, and both mods read the same numbers; a rejected frame leaves CEE state as it was.
 */
class CrossModSolveTest {
    /**
     * All item use goes through the main hand.
     */
    private static final InteractionHand HAND = InteractionHand.MAIN_HAND;
    /** The CEE property of an add-on's probe device: it records the substeps it is ticked in, and fails on demand. */
    private static final Probe PROBE = new Probe();
    private static final Block PROBE_BLOCK = deviceBlock("probe", DeviceGeometry.TWO_NODES, pos -> new TwoTerminalDevice(pos, PROBE) {
        @Override
        public void buildCircuit(CircuitBuilder builder) {
            // failBuild makes the build throw before anything is recorded or stamped.
            if (PROBE.failBuild) throw new IllegalStateException("probe cannot build");
            // Records whether the build ran while the schedule reported preparing, as the substep
            // test expects.
            PROBE.seen.add(ServerElectricalSchedule.preparing() ? "build preparing" : "build");
            super.buildCircuit(builder);
        }
    });
    /** CEE's three-phase alternator, diode and accumulator have no blocks of their own here. */
    private static final Block ALTERNATOR_BLOCK = deviceBlock("alternator", DeviceGeometry.FOUR_NODES,
            pos -> new ThreePhaseAlternatorBrushesDevice(pos, 1));
    private static final Block DIODE_BLOCK = deviceBlock("diode", DeviceGeometry.TWO_NODES,
            pos -> new TwoTerminalDevice(pos, new DiodeProperties()));
    /** A 12 V accumulator, half charged. */
    private static final Block ACCUMULATOR_BLOCK = deviceBlock("accumulator", DeviceGeometry.TWO_NODES, pos -> {
        // storedCharge is one of the values the rejected-frame test expects to stay put and then
        // to move.
        AccumulatorProperties cell = new AccumulatorProperties(12, .1, 1000);
        cell.storedCharge = 500;
        return new TwoTerminalDevice(pos, cell);
    });

    private MinecraftServer server;
    private ServerLevel level;
    private Aiming player;

    private static final class Probe extends MicroTickingElectricalProperties {
        /**
         * Shared by all probe blocks; with one probe per circuit, the list reads as that device's
         * calls in order.
         */
        final List<String> seen = new ArrayList<>();
        /**
         * -1 matches no substep, since substeps count from 0, so nothing fails until a test sets a
         * step.
         */
        int failStep = -1;
        boolean failBuild;

        @Override
        public void tick(double[] voltages, int step, int total, int node1, int node2) {
            // Sets the resistance to 1 on every substep, so the probe is a steady resistive part
            // of its loop.
            resistance = 1;
            // Entries look like 0/3 for the first of three substeps, with " preparing" appended
            // when the schedule reports preparing.
            seen.add(step + "/" + total + (ServerElectricalSchedule.preparing() ? " preparing" : ""));
        }

        @Override
        public void afterTick(double[] voltages, int node1, int node2, int step, int total) {
            // Throws after the substep has ticked, which the test expects to reject the whole
            // network's frame.
            if (step == failStep) throw new IllegalStateException("probe fails in substep " + step);
        }
    }

    /** A player whose view rests on the point it last aimed at (PG's wire reads the click from the view). */
    private static final class Aiming extends Player {
        /**
         * Set by pgWire before each click; pick answers it whatever the distance, so it is null
         * until first set.
         */
        BlockHitResult aim;

        Aiming(Level level) { super(level); }

        @Override
        public HitResult pick(double distance, float partialTicks, boolean hitFluids) { return aim; }
    }

    /** An add-on's CEE device block. */
    private static Block deviceBlock(String name, Map<Integer, Vec3> nodes, Function<BlockPos, SimulatedDevice> device) {
        // Every test block goes under the lampaddon namespace. The node map is the same for every
        // state, and the device function runs once per position asked for.
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("lampaddon", name),
                new ElectricalDeviceBlock<SimulatedDevice>() {
                    @Override
                    public Map<Integer, Vec3> getNodePositions(Level level, BlockPos pos, BlockState state) { return nodes; }

                    @Override
                    public SimulatedDevice createDevice(BlockPos pos, BlockState state) { return device.apply(pos); }
                });
    }

    @BeforeAll
    static void load() {
        // Loads the mods once for the class, and each test then starts its own server on them.
        ModLoader.loadMods();
    }

    @BeforeEach
    void start() {
        // PROBE outlives each test, so its log and switches are put back to their defaults here.
        PROBE.seen.clear();
        PROBE.failStep = -1;
        PROBE.failBuild = false;
        server = new MinecraftServer();
        // A new server for each test, so no devices, wires or results carry over from the last
        // one.
        server.startServer();
        level = server.overworld();
        player = new Aiming(level);
    }

    @AfterEach
    void stop() {
        // Runs after every test, even a failed one, so the next server starts alone.
        server.stopServer();
    }

    @Test
    void pgAndCeeSourcesFeedEachOthersLoadsOverBothWires() {
        // Two separate loops six blocks apart in z, each joined by one PG wire and one CEE wire.
        BlockPos source = new BlockPos(0, 64, 0), ceeLoad = new BlockPos(4, 64, 0);
        BlockPos battery = new BlockPos(0, 64, 6), pgLoad = new BlockPos(4, 64, 6);
        pgSourceFeedsCeeLoad(source, ceeLoad);
        ceeBatteryFeedsPgLoad(battery, pgLoad);
        // Three ticks, so that a solved frame has been committed before reading.
        ticks(3);
        SimulationResults results = results();

        // PG's 10 V source across CEE's 100 ohm resistor, behind a few centiohms of wire.
        double ceeVolts = results.getVoltageAt(node(ceeLoad, 0), node(ceeLoad, 1));
        // PG's source node difference is 10 V, while the load sees a little less through the
        // wires.
        assertEquals(10, volts(source), 1e-6);
        assertEquals(10, ceeVolts, 0.02);
        // CEE's reading of its own resistor matches PG's node difference, so both mods read one
        // solve.
        assertEquals(volts(ceeLoad), ceeVolts, 1e-9);
        // Ohm's law on the 100 ohm resistor: about 10 V gives about 0.1 A.
        assertEquals(ceeVolts / 100, results.getCurrentThrough(node(ceeLoad, 0), node(ceeLoad, 1)), 1e-9);
        // Every substep is sampled: the mean square of a steady voltage is its square.
        assertEquals(ceeVolts * ceeVolts, results.getVoltageAtSqr(node(ceeLoad, 0), node(ceeLoad, 1)), 1e-6);

        // CEE's 24 V battery (10 milliohm inside) across PG's 100 ohm resistor; the source's current is passive-sign.
        double pgVolts = volts(pgLoad);
        // 24 V over 100 ohm draws about 0.24 A, so the 10 milliohm drop is about 2.4 mV, well
        // inside 0.03 V.
        assertEquals(24, pgVolts, 0.03);
        assertEquals(volts(battery), results.getVoltageAt(node(battery, 0), node(battery, 1)), 1e-9);
        // Measured from pole 0 to pole 1, the delivering battery reads about -0.24 A.
        assertEquals(-pgVolts / 100, results.getCurrentThrough(node(battery, 0), node(battery, 1)), 1e-9);

        // An ideal CEE source (no internal resistance) is stamped with a finite conductance.
        ((CreativeBatteryDevice) DevicesSavedData.load(level).get(battery)).properties.resistance = 0;
        // Two ticks, so a frame built after the change is solved and committed.
        ticks(2);
        assertEquals(24, volts(pgLoad), 0.03);
        // With zero resistance the load still sees 24 V and the battery current still matches it,
        // so the solve stayed finite.
        assertEquals(volts(pgLoad), -100 * results().getCurrentThrough(node(battery, 0), node(battery, 1)), 1e-6);

        // A broken CEE battery leaves no branch behind in PG.
        level.removeBlock(battery, false);
        ticks(2);
        // The unfed PG load reads exactly 0, while the other loop keeps its 10 V.
        assertEquals(0, volts(pgLoad), 1e-9);
        assertEquals(10, results().getVoltageAt(node(ceeLoad, 0), node(ceeLoad, 1)), 0.02);
    }

    @Test
    void rejectedFrameKeepsCeeStateAndReadsUnavailable() {
        // Five parts three blocks apart on the z 12 row, and two more on the z 15 row.
        BlockPos alternator = new BlockPos(0, 64, 12), resistor = new BlockPos(3, 64, 12), inductor = new BlockPos(6, 64, 12);
        BlockPos capacitor = new BlockPos(9, 64, 12), probe = new BlockPos(12, 64, 12);
        place(ALTERNATOR_BLOCK, alternator);
        place(CEEBlocks.RESISTOR.get(), resistor);
        place(CEEBlocks.INDUCTOR.get(), inductor);
        place(CEEBlocks.CAPACITOR.get(), capacitor);
        place(PROBE_BLOCK, probe);
        BlockPos diode = new BlockPos(3, 64, 15), accumulator = new BlockPos(6, 64, 15);
        place(DIODE_BLOCK, diode);
        place(ACCUMULATOR_BLOCK, accumulator);
        // Phase 0 (node 0 against the neutral, node 3) drives the loop; phase 1 charges the accumulator through the diode.
        ceeLoop(0, 3, alternator, resistor, inductor, capacitor, probe);
        // Phase 1 returns through the same neutral node 3 as phase 0, so both loops hang off one
        // alternator.
        ceeLoop(1, 3, alternator, diode, accumulator);
        BlockPos battery = new BlockPos(0, 64, 0), pgLoad = new BlockPos(4, 64, 0);
        // A separate battery loop, which must keep solving while the alternator's network fails.
        ceeBatteryFeedsPgLoad(battery, pgLoad);
        var devices = DevicesSavedData.load(level);
        var machine = (ThreePhaseAlternatorBrushesDevice) devices.get(alternator);
        // Sets both the target and actual speed, so the rotor turns at once and the state below
        // changes every tick.
        machine.rotor.targetOmega = machine.rotor.actualOmega = 20;
        var charge = ((CapacitorDevice) devices.get(capacitor)).capacitor();
        var flux = ((InductorDevice) devices.get(inductor)).inductor();
        var winding = (CeePhaseHistoryAccessor) machine.phase(0);
        var junction = (DiodeProperties) ((TwoTerminalDevice) devices.get(diode)).properties;
        var cell = (AccumulatorProperties) ((TwoTerminalDevice) devices.get(accumulator)).properties;
        // Eight stored values, read fresh on each call: capacitor, inductor, rotor angle, the
        // winding's energy and work counter, phase 1, diode and accumulator.
        Supplier<double[]> state = () -> new double[]{charge.lastVoltage, flux.lastCurrent, machine.rotor.angle,
                winding.wwpg$storedEnergy().get(), winding.wwpg$workCounter().get(), machine.phase(1).v,
                junction.lastVoltage, cell.storedCharge};
        // Three ticks of normal running before the snapshot is taken.
        ticks(3);
        double[] before = state.get();

        // The probe fails in the second substep, after every store took the first one.
        PROBE.failStep = 1;
        // With the probe failing in substep 1, one tick leaves all eight values exactly as they
        // were, so none keeps substep 0's change.
        ticks(1);
        assertArrayEquals(before, state.get());
        // The failed frame's results are committed on this following tick.
        ticks(1);
        SimulationResults failed = results();
        // The failing network reads NaN for voltage and current, and its nodes report as
        // unavailable.
        assertTrue(Double.isNaN(failed.getVoltageAt(node(capacitor, 0), node(capacitor, 1))));
        assertTrue(Double.isNaN(failed.getCurrentThrough(node(resistor, 0), node(resistor, 1))));
        assertFalse(((BridgeSimulationResults) failed).available(node(alternator, 3)));
        // Only the failing network is unavailable; the other one solved in the same frame.
        assertEquals(24, failed.getVoltageAt(node(battery, 0), node(battery, 1)), 0.03);
        assertEquals(24, volts(pgLoad), 0.03);
        var source = server.createCommandSourceStack();
        // The failure message is kept for the errors command and is read back from the command
        // source's output.
        server.getCommands().performPrefixedCommand(source, "wwpg errors");
        assertTrue(source.getMessages().stream().anyMatch(line -> line.getString().contains("probe fails in substep 1")),
                source.getMessages().toString());

        // The network solves again from the state it kept.
        PROBE.failStep = -1;
        // Two ticks to solve a good frame and commit it.
        ticks(2);
        double[] after = state.get();
        // Every one of the eight values must change, so each store resumed from its kept state
        // instead of staying stuck.
        for (int i = 0; i < before.length; i++) assertNotEquals(before[i], after[i], "state " + i + " stood still");
        assertTrue(Double.isFinite(results().getVoltageAt(node(capacitor, 0), node(capacitor, 1))));

        // A circuit that cannot even be built aborts the level's frame: nothing reads as solved.
        PROBE.failBuild = true;
        ticks(2);
        // Both networks read NaN, the healthy battery loop too, because a build failure drops the
        // level's whole frame.
        assertTrue(Double.isNaN(results().getVoltageAt(node(battery, 0), node(battery, 1))));
        assertTrue(Double.isNaN(results().getVoltageAt(node(capacitor, 0), node(capacitor, 1))));
    }

    @Test
    void scheduleSolvesInSubstepsAndHonoursTheFrozenLevel() {
        BlockPos battery = new BlockPos(0, 64, 0), resistor = new BlockPos(3, 64, 0);
        BlockPos capacitor = new BlockPos(6, 64, 0), probe = new BlockPos(9, 64, 0);
        place(CEEBlocks.RESISTOR.get(), resistor);
        place(CEEBlocks.CAPACITOR.get(), capacitor);
        place(PROBE_BLOCK, probe);
        place(CEEBlocks.CREATIVE_BATTERY.get(), battery);
        ceeLoop(0, 1, battery, resistor, capacitor, probe);
        // The substep count lives in PG's server config, which outlives the server, so the old
        // value is restored in finally.
        var substeps = ModdedConfigs.server().electricity.solver.multiTicks;
        int configured = substeps.get();
        substeps.set(3);
        try {
            // Two ticks so the new count is in use before the probe's log is cleared.
            ticks(2);
            var charge = ((CapacitorDevice) DevicesSavedData.load(level).get(capacitor)).capacitor();
            // One frame is a single build while preparing, followed by the three substeps in order
            // outside the prepare phase.
            List<String> frame = List.of("build preparing", "0/3", "1/3", "2/3");
            PROBE.seen.clear();
            ticks(1);
            assertEquals(frame, PROBE.seen);
            // Between ticks the schedule no longer reports preparing.
            assertFalse(ServerElectricalSchedule.preparing());

            // The first frozen tick commits the last frame; frozen ticks prepare and solve nothing.
            server.tickRateManager().setFrozen(true);
            // The frame committed just before the freeze.
            SimulationResults running = results();
            double volts = charge.lastVoltage;
            PROBE.seen.clear();
            ticks(1);
            SimulationResults committed = results();
            // The first frozen tick still publishes the last solved frame as a new results object.
            assertNotSame(running, committed);
            ticks(2);
            // Later frozen ticks keep that same object, never call the probe, and leave the
            // capacitor voltage bit for bit unchanged.
            assertSame(committed, results());
            assertEquals(List.of(), PROBE.seen);
            assertEquals(volts, charge.lastVoltage, 0);

            // A step solves one frame; it is committed on the next tick, once.
            server.tickRateManager().stepGameIfPaused(1);
            // The stepped tick runs a full frame and moves the capacitor's state, while the
            // published results are still the old object.
            ticks(1);
            assertEquals(frame, PROBE.seen);
            assertNotEquals(volts, charge.lastVoltage);
            assertSame(committed, results());
            // The next tick publishes the stepped frame, whose capacitor voltage matches the
            // device's own state.
            ticks(1);
            SimulationResults stepped = results();
            assertNotSame(committed, stepped);
            assertEquals(charge.lastVoltage, stepped.getVoltageAt(node(capacitor, 0), node(capacitor, 1)), 1e-9);
            // The series loop's current, the same through the resistor and through the charging capacitor.
            double loop = stepped.getVoltageAt(node(resistor, 0), node(resistor, 1)) / 100;
            // In a charging RC loop the current is nonzero, and in a series loop it is the same
            // through every part.
            assertNotEquals(0, loop);
            assertEquals(loop, stepped.getCurrentThrough(node(resistor, 0), node(resistor, 1)), 1e-9);
            assertEquals(loop, stepped.getCurrentThrough(node(capacitor, 0), node(capacitor, 1)), 1e-9);
            // One more frozen tick: no new results and no further probe calls.
            ticks(1);
            assertSame(stepped, results());
            assertEquals(frame, PROBE.seen);
        } finally {
            // Puts the shared config back even if an assertion failed.
            substeps.set(configured);
        }
    }

    @Test
    void rcLoadChargesTheSameOverPgWiresAsOverCeeWires() {
        // Two equal RC loads at z 0 and z 6, one closed with PG wires and the other with CEE
        // wires.
        BlockPos[] overPg = rcLoad(0), overCee = rcLoad(6);
        pgWire(overPg[1], 1, overPg[2], 0);
        pgWire(overPg[2], 1, overPg[0], 1);
        ceeWire(overCee[1], 1, overCee[2], 0);
        ceeWire(overCee[2], 1, overCee[0], 1);
        // A frame is committed on the tick after it was solved.
        ticks(1);
        // For five ticks, the capacitor wired with PG must stay within 2 percent of the one wired
        // with CEE.
        for (int tick = 1; tick <= 5; tick++) {
            ticks(1);
            double expected = results().getVoltageAt(node(overCee[2], 0), node(overCee[2], 1));
            assertEquals(expected, results().getVoltageAt(node(overPg[2], 0), node(overPg[2], 1)), .02 * expected, "tick " + tick);
        }
    }

    /** CEE's battery, a CEE wire to CEE's resistor set to 1000 ohm, and an uncharged 1 mF capacitor, not yet joined. */
    private BlockPos[] rcLoad(int z) {
        // Only battery 0 to resistor 0 is wired here; the caller closes resistor 1 to capacitor 0
        // and capacitor 1 to battery 1.
        BlockPos battery = new BlockPos(0, 64, z), resistor = new BlockPos(3, 64, z), capacitor = new BlockPos(6, 64, z);
        place(CEEBlocks.CREATIVE_BATTERY.get(), battery);
        place(CEEBlocks.RESISTOR.get(), resistor);
        place(CEEBlocks.CAPACITOR.get(), capacitor);
        ((ResistorDevice) DevicesSavedData.load(level).get(resistor)).setResistance(1000);
        ceeWire(battery, 0, resistor, 0);
        return new BlockPos[]{battery, resistor, capacitor};
    }

    /** PG's source, its + terminal by a PG wire and its - terminal by a CEE wire to CEE's resistor. */
    private void pgSourceFeedsCeeLoad(BlockPos source, BlockPos load) {
        // The load is entered at terminal 0 and left at terminal 1, the same order ceeLoop uses.
        place(ModdedBlocks.VOLTAGE_SOURCE, source);
        place(CEEBlocks.RESISTOR.get(), load);
        pgWire(source, 0, load, 0);
        ceeWire(load, 1, source, 1);
    }

    /** CEE's battery, its + pole by a CEE wire and its - pole by a PG wire to PG's resistor. */
    private void ceeBatteryFeedsPgLoad(BlockPos battery, BlockPos load) {
        place(CEEBlocks.CREATIVE_BATTERY.get(), battery);
        place(ModdedBlocks.RESISTOR, load);
        ceeWire(battery, 0, load, 0);
        pgWire(load, 1, battery, 1);
    }

    /** CEE wires from the source's outNode through the parts in series, back to the source's returnNode. */
    private void ceeLoop(int outNode, int returnNode, BlockPos source, BlockPos... parts) {
        // For example, ceeLoop(0, 1, battery, resistor, capacitor, probe) wires battery 0 to
        // resistor 0, resistor 1 to capacitor 0, capacitor 1 to probe 0, then probe 1 back to
        // battery 1.
        BlockPos previous = source;
        for (BlockPos part : parts) {
            // Only the first wire leaves through outNode; every part is entered at 0 and left at
            // 1.
            ceeWire(previous, previous == source ? outNode : 1, part, 0);
            previous = part;
        }
        ceeWire(previous, 1, source, returnNode);
    }

    private void place(Block block, BlockPos pos) {
        // The test's own blocks have no item, for which byBlock answers air, so a BlockItem is
        // made on the spot.
        Item item = Item.byBlock(block);
        ItemStack stack = new ItemStack(item == Items.AIR ? new BlockItem(block, new Item.Properties()) : item);
        player.setItemInHand(HAND, stack);
        // The use must be accepted, or the block was not placed.
        assertTrue(stack.useOn(new UseOnContext(player, HAND, hit(pos, Vec3.atCenterOf(pos)))).consumesAction());
    }

    private void pgWire(BlockPos from, int fromTerminal, BlockPos to, int toTerminal) {
        player.setItemInHand(HAND, new ItemStack(ModdedItems.WIRE, 64));
        for (BlockWireEndpoint end : List.of(new BlockWireEndpoint(from, fromTerminal), new BlockWireEndpoint(to, toTerminal))) {
            // PG's wire reads the click from the player's view, so the aim is set to the
            // terminal's exact point before each use.
            player.aim = hit(end.getPos(), end.getExactPosition(level));
            var result = WireItem.useOn(player, HAND, end.getPos(), Direction.UP);
            // Each of the two clicks, the one that starts the wire and the one that ends it, must
            // be consumed and must not fail.
            assertTrue(result.interruptsFurtherEvaluation() && !result.isFalse(), "PG wire refused at " + end);
        }
    }

    private void ceeWire(BlockPos from, int fromNode, BlockPos to, int toNode) {
        ItemStack spool = new ItemStack(CEEItems.COPPER_WIRE_SPOOL.get());
        player.setItemInHand(HAND, spool);
        // Clicks the exact point of the from node, then of the to node; only the text after the
        // second click is checked.
        spool.useOn(new UseOnContext(player, HAND, hit(from, new BlockWireEndpoint(from, fromNode).getExactPosition(level))));
        spool.useOn(new UseOnContext(player, HAND, hit(to, new BlockWireEndpoint(to, toNode).getExactPosition(level))));
        // This action-bar key confirms that the spool joined the two nodes.
        assertEquals("electroenergetics.wire.connected", player.getActionBarMessage().getString());
    }

    private static BlockHitResult hit(BlockPos pos, Vec3 point) {
        // Always the top face, and a hit from outside the block.
        return new BlockHitResult(point, Direction.UP, pos, false);
    }

    private void ticks(int count) {
        // Each call runs one full server tick, which includes the electrical schedule.
        for (int i = 0; i < count; i++) server.tickServer();
    }

    private SimulationResults results() {
        // The last committed results, which appear one tick after their frame is solved.
        return InfrastructureSavedData.load(level).ticker.lastResults;
    }

    private OwnedFloatingNode pgNode(BlockPos pos, int terminal) {
        // PG's node for a block terminal, looked up by its wire endpoint in the level's networks.
        return GlobalElectricNetworks.getWorldNetworks(level).globalExternalNodes.get(new BlockWireEndpoint(pos, terminal));
    }

    /** Terminal 0 against terminal 1, as PG solved it. */
    private double volts(BlockPos pos) {
        // Positive when terminal 0 sits above terminal 1.
        return pgNode(pos, 0).getVoltage() - pgNode(pos, 1).getVoltage();
    }

    private static InWorldNode node(BlockPos pos, int id) {
        // A new node on each call, given by terminal number and block position.
        return new InWorldNode(id, pos);
    }
}
