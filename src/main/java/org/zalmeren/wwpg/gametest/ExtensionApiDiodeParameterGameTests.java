/*
 * Exposes a plain iron block as an electrical device through a capability provider and checks,
 * while the block is live, that its diode's saturation current and series resistance can change
 * every tick without rebuilding elements or losing capacitor history. The provider looks up a
 * State by level and absolute position, so the test must register that State before placing and
 * nominating the block. Probe rebuilds the same four-element circuit in prepare: a 0.65 V source,
 * a diode and a 100 Ω / 0.010 F RC branch. While monitoring is on, commit compares each frame with
 * a predicted diode current and capacitor voltage and stores counters and worst errors in State.
 * The test method checks those totals, swaps in a fresh State and block to confirm nothing carries
 * over, then clears the blocks and the State.
 */
package org.zalmeren.wwpg.gametest;

import com.george_vi.electroenergetics.CEEBlocks;
import com.george_vi.electroenergetics.content.electronic_components.resistor.ResistorDevice;
import com.george_vi.electroenergetics.devices.device.DevicesSavedData;
import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.zalmeren.wwpg.WorldWidePowerGrid;
import org.zalmeren.wwpg.api.CircuitDescription;
import org.zalmeren.wwpg.api.DeviceResults;
import org.zalmeren.wwpg.api.ElectricalDevice;
import org.zalmeren.wwpg.api.ElectricalModel;
import org.zalmeren.wwpg.api.Element;
import org.zalmeren.wwpg.api.ElementResult;
import org.zalmeren.wwpg.api.ElementState;
import org.zalmeren.wwpg.api.InternalNode;
import org.zalmeren.wwpg.api.LocalPoint;
import org.zalmeren.wwpg.api.MeasurementStatus;
import org.zalmeren.wwpg.api.Terminal;
import org.zalmeren.wwpg.api.TickContext;
import org.zalmeren.wwpg.api.VoltageMeasurement;
import org.zalmeren.wwpg.api.neoforge.ElectricalDevices;
import org.zalmeren.wwpg.api.neoforge.ElectricalMeasurements;
import org.zalmeren.wwpg.api.neoforge.ElectricalProviders;
import org.zalmeren.wwpg.extension.ApiCircuits;
import org.zalmeren.wwpg.extension.ApiTerminals;
import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.patryk3211.powergrid.electricity.resistor.ResistorBlockEntity;
import org.patryk3211.powergrid.electricity.sim.special.PNJunctionWire;

@GameTestHolder("wwpg_api")
@PrefixGameTestTemplate(false)
public final class ExtensionApiDiodeParameterGameTests {
  private static final String PROVIDER = "wwpg:diode_parameter_fixture";
  /**
   * Source voltage in volts; also the value both native loads must read across their terminals and
   * the level the capacitor charges toward.
   */
  private static final double SUPPLY = 0.65;
  /**
   * Weak keys let a level be collected without this map holding it; the inner map is keyed by
   * absolute position, and a missing entry makes the provider return no device.
   */
  private static final Map<ServerLevel, Map<BlockPos, State>> STATES = new WeakHashMap<>();
  /**
   * Terminal indices 0 and 1 are the ones the wiring and measurement calls in the test refer to.
   */
  private static final List<Terminal> TERMINALS = List.of(
      new Terminal("positive", 0, new LocalPoint(0.25, 0.5, 0.0), 0.12),
      new Terminal("negative", 1, new LocalPoint(0.75, 0.5, 0.0), 0.12)
  );

  public static void register(RegisterCapabilitiesEvent event) {
    // Registered only for iron blocks, and a Probe is returned only where a State exists, so any
    // other iron block yields null; non-server levels also yield null.
    ElectricalProviders.registerBlock(event, PROVIDER, (level, pos, state, entity, context) -> {
      State owned = level instanceof ServerLevel serverLevel
          ? STATES.getOrDefault(serverLevel, Map.of()).get(pos) : null;
      return owned == null ? null : new Probe(owned);
    }, Blocks.IRON_BLOCK);
  }

  @GameTest(template = "empty", timeoutTicks = 100)
  public static void liveDiodeParametersRetainObjectsAndAcceptedStorageHistory(GameTestHelper helper) {
    BlockPos relative = new BlockPos(1, 2, 1);
    BlockPos ceeRelative = new BlockPos(4, 2, 1);
    BlockPos pgRelative = new BlockPos(6, 2, 1);
    ServerLevel level = helper.getLevel();
    BlockPos pos = helper.absolutePos(relative);
    BlockPos cee = helper.absolutePos(ceeRelative);
    BlockPos pg = helper.absolutePos(pgRelative);
    for (BlockPos at : new BlockPos[] {relative, ceeRelative, pgRelative}) {
      helper.setBlock(at.below(), Blocks.STONE);
    }
    State state = new State(level, pos);
    // The State must be in place before the block is set and nominated, because the provider reads
    // it at that point.
    STATES.computeIfAbsent(level, ignored -> new HashMap<>()).put(pos, state);
    helper.setBlock(relative, Blocks.IRON_BLOCK);
    helper.setBlock(ceeRelative, CEEBlocks.RESISTOR.get());
    helper.setBlock(pgRelative, ModdedBlocks.CREATIVE_RESISTOR.get());
    helper.assertTrue(ElectricalDevices.changed(level, pos),
        "Test-only plain-block provider could not be nominated");

    // At tick 5 both native loads are set to 100 Ω and wired to the fixture's two terminals, so
    // each load sits directly across the source.
    helper.runAtTickTime(5, () -> {
      DevicesSavedData.load(level).getDevice(cee, ResistorDevice.class).properties =
          ElectricalProperties.resistor(100.0);
      ((ResistorBlockEntity) level.getBlockEntity(pg)).setValue(100.0);
      WiringGameTests.connect(helper, pos, 0, cee, 0, true);
      WiringGameTests.connect(helper, pos, 1, cee, 1, false);
      WiringGameTests.connect(helper, pos, 0, pg, 0, false);
      WiringGameTests.connect(helper, pos, 1, pg, 1, true);
    });
    helper.runAtTickTime(20, () -> {
      DeviceResults result = accepted(helper, pos);
      state.diodeIdentity = ApiCircuits.get(level).elementIdentity(pos, "diode");
      state.storageIdentity = ApiCircuits.get(level).elementIdentity(pos, "storage");
      helper.assertTrue(state.diodeIdentity != null && state.storageIdentity != null,
          "Fixture elements were not created");
      // Seeding the prediction from the capacitor's actual voltage lets commit extrapolate from
      // the accepted state; a value strictly between 0.05 and 0.65 shows the capacitor is part-way
      // charged.
      state.expectedStorage = ((ElementState.Capacitor)
          result.state("storage").orElseThrow()).voltageVolts();
      helper.assertTrue(state.expectedStorage > 0.05 && state.expectedStorage < 0.65,
          "RC branch lacks measurable retained history: " + state.expectedStorage);
      // Monitoring starts only after the identities and seed are stored, so commit never compares
      // against unset values.
      state.monitoring = true;
    });
    helper.runAtTickTime(50, () -> {
      accepted(helper, pos);
      // Monitoring runs from tick 20 to 50, so at least 25 accepted frames and at least 5 per
      // phase leave slack for a few ticks without frames.
      helper.assertTrue(state.acceptedUpdates >= 25 && state.rejectedUpdates == 0,
          "Changing Is/Rs restarted warmup or rejected frames: accepted="
              + state.acceptedUpdates + ", rejected=" + state.rejectedUpdates);
      // The flag compares object references, so any recreated diode or storage element makes it
      // true.
      helper.assertTrue(!state.identityChanged,
          "Same-ID diode or its neighboring storage element was recreated");
      for (int phase = 0; phase < 4; phase++) {
        helper.assertTrue(state.phases[phase] >= 5,
            "A distinct Is/Rs parameter combination was not accepted: " + phase);
      }
      helper.assertTrue(Double.isFinite(state.maximumCurrentError)
              && state.maximumCurrentError < 1.0e-6,
          "Live Is/Rs were ignored or differ from PG's native PN equation: "
              + state.maximumCurrentError);
      helper.assertTrue(Double.isFinite(state.maximumHistoryError)
              && state.maximumHistoryError < 1.0e-7,
          "Parameter edits or PN iterations reset/duplicated RC history: "
              + state.maximumHistoryError);
      for (BlockPos load : new BlockPos[] {cee, pg}) {
        VoltageMeasurement volts = ElectricalMeasurements.readVoltageBetween(
            level, load, 0, load, 1);
        helper.assertTrue(volts.status() == MeasurementStatus.VALID
                && Math.abs(volts.voltage().orElseThrow().lastVoltageVolts() - SUPPLY) < 1.0e-3,
            "Native mixed load did not retain the actual source voltage: " + volts.status());
      }

      // Monitoring is switched off first so frames produced during removal and replacement are not
      // counted or checked.
      state.monitoring = false;
      level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
      // A fresh State is stored between removal and re-placement, so the provider builds the
      // replacement device from zeroed counters and a new history.
      STATES.get(level).put(pos, new State(level, pos));
      level.setBlockAndUpdate(pos, Blocks.IRON_BLOCK.defaultBlockState());
      helper.assertTrue(ApiTerminals.pendingRemoval(level, pos),
          "Same plain-block owner removal was not recorded");
      DeviceResults removed = ElectricalMeasurements.read(level, pos);
      VoltageMeasurement terminal = ElectricalMeasurements.readTerminal(level, pos, 0);
      // Right after replacement, nothing from the old device may be readable: the device result
      // must be NOT_READY with no elements, and terminal 0 must be NOT_READY with no voltage.
      helper.assertTrue(removed.status() == MeasurementStatus.NOT_READY
              && removed.elements().isEmpty(),
          "Identical plain-block replacement exposed the previous device frame");
      helper.assertTrue(terminal.status() == MeasurementStatus.NOT_READY
              && terminal.voltage().isEmpty(),
          "Identical plain-block replacement exposed the previous terminal voltage");
      helper.assertTrue(ElectricalDevices.changed(level, pos),
          "Fresh plain-block replacement could not be nominated");
    });
    helper.runAtTickTime(65, () -> {
      DeviceResults result = accepted(helper, pos);
      helper.assertTrue(!ApiTerminals.pendingRemoval(level, pos),
          "Plain-block replacement did not retire safely");
      // Reference inequality confirms the replacement block got a new diode object rather than the
      // identity stored at tick 20.
      helper.assertTrue(ApiCircuits.get(level).elementIdentity(pos, "diode")
              != state.diodeIdentity,
          "A physical replacement reused the old diode object");
      double stored = ((ElementState.Capacitor) result.state("storage").orElseThrow()).voltageVolts();
      // The capacitor in the fresh circuit starts at 0 V, so it must show some charge, and the
      // upper bound is tighter than the 0.65 allowed for the first device.
      helper.assertTrue(stored > 0.05 && stored < 0.40,
          "Fresh replacement inherited old RC history: " + stored);
      DynamicGameTests.audit(helper);
      WorldWidePowerGrid.LOGGER.info("API_DIODE_PARAMETERS_PASSED: "
              + "stableObjects=true; acceptedUpdates={}; nativePNParameters=true; "
              + "storageHistory=true; plainBlockReplacement=true",
          state.acceptedUpdates);
      // Removing all three blocks and the State leaves the shared map empty for later tests.
      for (BlockPos target : new BlockPos[] {pos, cee, pg}) {
        level.setBlockAndUpdate(target, Blocks.AIR.defaultBlockState());
      }
      STATES.get(level).remove(pos);
      helper.succeed();
    });
  }

  private static int phase(TickContext context) {
    // The low two bits of the game time cycle 0, 1, 2, 3 on successive ticks; for example game
    // time 10 gives phase 2.
    return (int) (context.gameTime() & 3L);
  }

  private static double saturation(int phase) {
    // Together with resistance, the four phases cover every pairing: phase 0 is (1e-9 A, 1 Ω), 1
    // is (1e-6 A, 1 Ω), 2 is (1e-6 A, 20 Ω) and 3 is (1e-9 A, 20 Ω).
    return phase == 1 || phase == 2 ? 1.0e-6 : 1.0e-9;
  }

  private static double resistance(int phase) {
    return phase >= 2 ? 20.0 : 1.0;
  }

  private static DeviceResults accepted(GameTestHelper helper, BlockPos pos) {
    // Any status other than VALID fails the test, and the result's detail is included in the
    // failure message.
    DeviceResults result = ElectricalMeasurements.read(helper.getLevel(), pos);
    helper.assertTrue(result.status() == MeasurementStatus.VALID,
        "Dynamic diode fixture is " + result.status() + ": " + result.detail());
    return result;
  }

  private record Probe(State state) implements ElectricalDevice {
    @Override
    public String providerId() {
      return PROVIDER;
    }

    @Override
    public List<Terminal> terminals() {
      return TERMINALS;
    }

    @Override
    public CircuitDescription prepare(TickContext context) {
      int phase = phase(context);
      return new CircuitDescription(TERMINALS, List.of(new InternalNode("stored")),
          List.of(
              new Element("supply", "positive", "negative",
                  new ElectricalModel.VoltageSource(SUPPLY)),
              new Element("diode", "positive", "negative",
                  new ElectricalModel.Diode(
                      saturation(phase), resistance(phase), 22.0, 1.0)),
              new Element("ballast", "positive", "stored",
                  new ElectricalModel.Resistor(100.0)),
              new Element("storage", "stored", "negative",
                  new ElectricalModel.Capacitor(0.010, 0.0))
          ), Set.of("negative"));
    }

    @Override
    public void commit(DeviceResults results) {
      // The latest frame is stored even when monitoring is off, and rejected frames are counted
      // only while monitoring.
      state.latest = results;
      if (!state.monitoring) {
        return;
      }
      if (results.status() != MeasurementStatus.VALID) {
        state.rejectedUpdates++;
        return;
      }
      state.acceptedUpdates++;
      int phase = phase(results.context());
      state.phases[phase]++;
      ApiCircuits circuits = ApiCircuits.get(state.level);
      // The flag is combined with OR, so one mismatch stays recorded for the rest of the run.
      state.identityChanged |= state.diodeIdentity != circuits.elementIdentity(state.pos, "diode")
          || state.storageIdentity != circuits.elementIdentity(state.pos, "storage");
      ElementResult diode = results.element("diode").orElseThrow();
      // Thermal voltage, in volts, used by the expected diode equation.
      double thermal = 0.02543405912322149;
      double is = saturation(phase);
      double rs = resistance(phase);
      // The product is the saturation current times the series resistance, as passed to
      // WrightOmega4.
      double isRs = is * rs;
      // Diode current with series resistance, solved through the Wright omega function
      double expectedCurrent = thermal * PNJunctionWire.WrightOmega4(
          Math.log(isRs / thermal) + (isRs + diode.lastVoltageVolts()) / thermal) / rs - is;
      state.maximumCurrentError = Math.max(state.maximumCurrentError,
          Math.abs(diode.lastCurrentAmps() - expectedCurrent));
      // Implicit-step decay of the 1 s RC branch toward the supply voltage
      state.expectedStorage = SUPPLY + (state.expectedStorage - SUPPLY)
          * Math.pow(1.0 / (1.0 + results.context().substepSeconds()), results.context().substeps());
      double stored = ((ElementState.Capacitor) results.state("storage").orElseThrow()).voltageVolts();
      // Only the largest deviation is kept, so a single bad frame fails the history check at tick
      // 50.
      state.maximumHistoryError = Math.max(state.maximumHistoryError,
          Math.abs(stored - state.expectedStorage));
    }
  }

  /**
   * Mutable per-device record shared between the test's tick callbacks and Probe.commit; replacing
   * it in STATES is how the test starts a device with a fresh history.
   */
  private static final class State {
    final ServerLevel level;
    final BlockPos pos;
    DeviceResults latest;
    Object diodeIdentity;
    Object storageIdentity;
    boolean monitoring;
    boolean identityChanged;
    int acceptedUpdates;
    int rejectedUpdates;
    /**
     * Counts accepted frames per phase, indexed by the phase value from 0 to 3.
     */
    final int[] phases = new int[4];
    double expectedStorage;
    double maximumHistoryError;
    double maximumCurrentError;

    State(ServerLevel level, BlockPos pos) {
      this.level = level;
      // An immutable copy is stored so later changes to a mutable position cannot change the
      // position this State checks.
      this.pos = pos.immutable();
    }
  }
}
