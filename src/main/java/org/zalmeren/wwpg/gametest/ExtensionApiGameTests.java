/*
 * Game tests that place blocks from a separately installed API example add-on beside native blocks
 * from two electrical mods, wire them with either mod's wires, and check the API's readings
 * against hand-computed circuit values. Each test places blocks over stone at fixed relative
 * positions. At tick 5 it sets component values and connects wires, and at a later tick it reads
 * results through ElectricalMeasurements. Every test uses the shared helpers example, result and
 * near, and ends with DynamicGameTests.audit before succeeding.
 */
package org.zalmeren.wwpg.gametest;

import com.george_vi.electroenergetics.CEEBlocks;
import com.george_vi.electroenergetics.content.creative_battery.CreativeBatteryDevice;
import com.george_vi.electroenergetics.content.electronic_components.resistor.ResistorDevice;
import com.george_vi.electroenergetics.devices.device.DevicesSavedData;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNodeConnection;
import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;
import com.george_vi.electroenergetics.simulation.infrastructure.WireData;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.zalmeren.wwpg.api.DeviceResults;
import org.zalmeren.wwpg.api.ElementResult;
import org.zalmeren.wwpg.api.ElementState;
import org.zalmeren.wwpg.api.MeasurementStatus;
import org.zalmeren.wwpg.api.neoforge.ElectricalMeasurements;
import org.zalmeren.wwpg.extension.ApiCircuits;
import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.patryk3211.powergrid.electricity.base.IElectric;
import org.patryk3211.powergrid.electricity.creative.CreativeSourceBlockEntity;
import org.patryk3211.powergrid.electricity.resistor.ResistorBlockEntity;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;

/**
 * With prefixing turned off, every test here names the plain "empty" template directly rather than
 * a class-prefixed one.
 */
@GameTestHolder("wwpg_api")
@PrefixGameTestTemplate(false)
public final class ExtensionApiGameTests {
	/**
	 * The four wrappers cross the two supply kinds (cee true or false) with the two wire kinds
	 * (pgWire true or false) for the same load check.
	 */
	@GameTest(template = "empty", timeoutTicks = 100)
	public static void pgSupplyApiLoadPgWires(GameTestHelper h) { load(h, false, true); }
	@GameTest(template = "empty", timeoutTicks = 100)
	public static void pgSupplyApiLoadCeeWires(GameTestHelper h) { load(h, false, false); }
	@GameTest(template = "empty", timeoutTicks = 100)
	public static void ceeSupplyApiLoadPgWires(GameTestHelper h) { load(h, true, true); }
	@GameTest(template = "empty", timeoutTicks = 100)
	public static void ceeSupplyApiLoadCeeWires(GameTestHelper h) { load(h, true, false); }

	/**
	 * Drives the example "load" block from a native 20 V supply, then checks both that the
	 * readings are correct and that API element objects survive between two readings.
	 */
	private static void load(GameTestHelper h, boolean cee, boolean pgWire) {
		var a = new BlockPos(1, 2, 1); var b = new BlockPos(4, 2, 1);
		h.setBlock(a.below(), Blocks.STONE); h.setBlock(b.below(), Blocks.STONE);
		// The cee flag picks the supply mod; the same flag later selects how its voltage is set
		// and which terminal order is used.
		h.setBlock(a, cee ? CEEBlocks.CREATIVE_BATTERY.get() : ModdedBlocks.CREATIVE_VOLTAGE_SOURCE.get());
		example(h, b, "load");
		var source = h.absolutePos(a); var load = h.absolutePos(b); var level = h.getLevel();
		h.runAtTickTime(5L, () -> {
			// Both supplies are set to 20 V, the figure behind every expected value below.
			if (cee) DevicesSavedData.load(level).getDevice(source, CreativeBatteryDevice.class).voltage = 20;
			else ((CreativeSourceBlockEntity) level.getBlockEntity(source)).setValue(20);
			// The source terminal indices are swapped between the two supplies, so both variants
			// can be held to the same positive load current.
			WiringGameTests.connect(h, source, cee ? 1 : 0, load, 0, pgWire);
			WiringGameTests.connect(h, source, cee ? 0 : 1, load, 1, pgWire);
		});
		// The array lets the tick-20 lambda hand element identities to the tick-35 lambda, since
		// captured locals must be effectively final.
		Object[] identities = new Object[2];
		h.runAtTickTime(20L, () -> {
			var result = result(h, load);
			// At 20 V, the expected 0.2 A per element means each parallel element behaves as 100
			// ohms (20 / 0.2).
			near(h, result.element("load_a").orElseThrow().meanCurrentAmps(), .2, .003, "First parallel load");
			near(h, result.element("load_b").orElseThrow().meanCurrentAmps(), .2, .003, "Second parallel load");
			// 20 V times 0.2 A gives the 4 W expected for one element.
			near(h, result.element("load_a").orElseThrow().meanPowerWatts(), 4, .05, "Actual gameplay power");
			identities[0] = ApiCircuits.get(level).elementIdentity(load, "load_a");
			identities[1] = ApiCircuits.get(level).elementIdentity(load, "load_b");
			// Reference inequality: the two parallel elements must be distinct objects, not merged
			// into one.
			h.assertTrue(identities[0] != identities[1], "Parallel elements were collapsed");
		});
		h.runAtTickTime(35L, () -> {
			result(h, load);
			// Reference equality 15 ticks later: with no circuit change, the same element objects
			// must be returned.
			h.assertTrue(identities[0] == ApiCircuits.get(level).elementIdentity(load, "load_a"), "Unchanged API element was recreated");
			h.assertTrue(identities[1] == ApiCircuits.get(level).elementIdentity(load, "load_b"), "Unchanged second element was recreated");
			// A lamp that emits light shows the simulated power reached the block's gameplay
			// state, not only the API reading.
			h.assertTrue(level.getBlockState(load).getLightEmission(level, load) > 0, "Example gameplay lamp did not turn on");
			DynamicGameTests.audit(h);
			h.succeed();
		});
	}

	@GameTest(template = "empty", timeoutTicks = 100)
	public static void apiSupplyPgLoadPgWires(GameTestHelper h) { source(h, false, true); }
	@GameTest(template = "empty", timeoutTicks = 100)
	public static void apiSupplyPgLoadCeeWires(GameTestHelper h) { source(h, false, false); }
	@GameTest(template = "empty", timeoutTicks = 100)
	public static void apiSupplyCeeLoadPgWires(GameTestHelper h) { source(h, true, true); }
	@GameTest(template = "empty", timeoutTicks = 100)
	public static void apiSupplyCeeLoadCeeWires(GameTestHelper h) { source(h, true, false); }

	/**
	 * Reverses the roles of the load test: the example "source" block drives a native 100 ohm
	 * resistor from either mod.
	 */
	private static void source(GameTestHelper h, boolean cee, boolean pgWire) {
		var a = new BlockPos(1, 2, 1); var b = new BlockPos(4, 2, 1);
		example(h, a, "source"); h.setBlock(b.below(), Blocks.STONE);
		h.setBlock(b, cee ? CEEBlocks.RESISTOR.get() : ModdedBlocks.CREATIVE_RESISTOR.get());
		var source = h.absolutePos(a); var load = h.absolutePos(b); var level = h.getLevel();
		h.runAtTickTime(5L, () -> {
			// Both resistor variants are set to 100 ohms, so 20 V across them gives 0.2 A.
			if (cee) DevicesSavedData.load(level).getDevice(load, ResistorDevice.class).properties = ElectricalProperties.resistor(100);
			else ((ResistorBlockEntity) level.getBlockEntity(load)).setValue(100);
			WiringGameTests.connect(h, source, 0, load, 0, pgWire); WiringGameTests.connect(h, source, 1, load, 1, pgWire);
		});
		h.runAtTickTime(30L, () -> {
			var result = result(h, source);
			// The expected value is negative: current is read with the passive sign, so a source
			// delivering 0.2 A reads -0.2 A.
			near(h, result.element("supply").orElseThrow().meanCurrentAmps(), -.2, .002, "Source passive current sign");
			// The native load's terminal voltage difference must be the full 20 V.
			near(h, new BlockWireEndpoint(load, 0).getNode(level).getVoltage() - new BlockWireEndpoint(load, 1).getNode(level).getVoltage(), 20, .1, "Native load powered by API");
			DynamicGameTests.audit(h); h.succeed();
		});
	}

	@GameTest(template = "empty", timeoutTicks = 100)
	public static void apiAcSourceRmsAndNativeLoad(GameTestHelper h) {
		// Checks the AC example source against a native resistor wired with one wire from each
		// mod.
		var a = new BlockPos(1, 2, 1); var b = new BlockPos(4, 2, 1);
		example(h, a, "ac_source"); h.setBlock(b.below(), Blocks.STONE); h.setBlock(b, ModdedBlocks.CREATIVE_RESISTOR.get());
		var source = h.absolutePos(a); var load = h.absolutePos(b); var level = h.getLevel();
		h.runAtTickTime(5L, () -> {
			((ResistorBlockEntity) level.getBlockEntity(load)).setValue(100); WiringGameTests.connect(h, source, 0, load, 0, true); WiringGameTests.connect(h, source, 1, load, 1, false);
		});
		h.runAtTickTime(30L, () -> {
			var measured = result(h, source).element("supply").orElseThrow();
			var pgEndpoint = new BlockWireEndpoint(source, 0);
			var pgWire = IElectric.getAt(level, source).getBehaviour(level, source, level.getBlockState(source)).getConnections().get(pgEndpoint).stream()
				.filter(w -> w.isConnectedTo(load, 0)).findFirst().orElseThrow();
			// The CEE wire is looked up by node index 1 at both ends, matching the terminal-1
			// connection made with pgWire false.
			var ceeWire = InfrastructureSavedData.load(level).getConnectionData(new InWorldNodeConnection(new InWorldNode(1, source), new InWorldNode(1, load)));
			// Wire resistances are added to the 100 ohm load; rms is 20 / sqrt(2), about 14.142 V,
			// so for a total near 100 ohms the current is about 0.1414 A.
			double resistance = 100 + pgWire.getResistance() + ceeWire.getResistance(), rms = 20 / Math.sqrt(2);
			near(h, measured.rmsVoltageVolts(), rms, .001, "API 50Hz RMS voltage");
			near(h, measured.rmsCurrentAmps(), rms / resistance, .000002, "API AC RMS current including native wires");
			// Average power is -rms^2 / R with the passive sign, about -2 W when R is near 100
			// ohms.
			near(h, measured.meanPowerWatts(), -rms * rms / resistance, .00005, "API source average AC power");
			DynamicGameTests.audit(h); h.succeed();
		});
	}

	@GameTest(template = "empty", timeoutTicks = 100)
	public static void apiControlledVoltageDrivesNativeCeeLoad(GameTestHelper h) { controlled(h, false); }
	@GameTest(template = "empty", timeoutTicks = 100)
	public static void apiControlledCurrentDrivesNativePgLoad(GameTestHelper h) { controlled(h, true); }
	/**
	 * Chains the example source into an example controlled source that drives a native 100 ohm
	 * load.
	 */
	private static void controlled(GameTestHelper h, boolean current) {
		var a = new BlockPos(1, 2, 1); var b = new BlockPos(3, 2, 1); var c = new BlockPos(5, 2, 1);
		example(h, a, "source"); example(h, b, current ? "current_control" : "voltage_control");
		h.setBlock(c.below(), Blocks.STONE);
		h.setBlock(c, current ? ModdedBlocks.CREATIVE_RESISTOR.get() : CEEBlocks.RESISTOR.get());
		var source = h.absolutePos(a); var control = h.absolutePos(b); var load = h.absolutePos(c); var level = h.getLevel();
		h.runAtTickTime(5L, () -> {
			if (current) ((ResistorBlockEntity) level.getBlockEntity(load)).setValue(100);
			else DevicesSavedData.load(level).getDevice(load, ResistorDevice.class).properties = ElectricalProperties.resistor(100);
			WiringGameTests.connect(h, source, 0, control, 0, true); WiringGameTests.connect(h, source, 1, control, 1, false);
			// Control terminals 0 and 1 face the supply and terminals 2 and 3 face the load; each
			// pair mixes one wire of each kind.
			WiringGameTests.connect(h, control, 2, load, 0, false); WiringGameTests.connect(h, control, 3, load, 1, true);
		});
		h.runAtTickTime(30L, () -> {
			// The voltage-controlled output is expected at 40 V; the current-controlled output
			// reads -20 V because its load terminals see the opposite polarity.
			near(h, new BlockWireEndpoint(load, 0).getNode(level).getVoltage() - new BlockWireEndpoint(load, 1).getNode(level).getVoltage(), current ? -20 : 40, .02, "API controlled-source output");
			var measured = result(h, control).element("controlled").orElseThrow();
			// 40 V across 100 ohms is 0.4 A, read as -0.4 A with the passive sign; -20 V across
			// 100 ohms is 0.2 A, read as +0.2.
			near(h, measured.meanCurrentAmps(), current ? .2 : -.4, .0005, "Controlled source passive sign");
			DynamicGameTests.audit(h); h.succeed();
		});
	}

	/**
	 * Charges the example capacitor from the example source, then checks that the saved block data
	 * matches the simulated voltage.
	 */
	@GameTest(template = "empty", timeoutTicks = 100)
	public static void apiStorageUsesOneScheduleAndNativeNbt(GameTestHelper h) {
		var a = new BlockPos(1, 2, 1); var b = new BlockPos(4, 2, 1);
		example(h, a, "source"); example(h, b, "capacitor");
		var source = h.absolutePos(a); var storage = h.absolutePos(b); var level = h.getLevel();
		h.runAtTickTime(5L, () -> { WiringGameTests.connect(h, source, 0, storage, 0, true); WiringGameTests.connect(h, source, 1, storage, 1, true); });
		h.runAtTickTime(25L, () -> {
			var result = result(h, storage);
			double v = ((ElementState.Capacitor) result.state("storage").orElseThrow()).voltageVolts();
			// Twenty ticks after wiring, the capacitor must be partly charged, strictly between 8
			// and 15 V, neither idle nor fully charged.
			h.assertTrue(v > 8 && v < 15, "RC history advanced incorrectly: " + v);
			// Saving the block entity reads its own NBT, so a matching StoredVoltage shows the
			// committed value reached the add-on's saved data.
			var saved = level.getBlockEntity(storage).saveWithoutMetadata(level.registryAccess());
			near(h, saved.getDouble("StoredVoltage"), v, .1, "Owning add-on saved committed voltage");
			DynamicGameTests.audit(h); h.succeed();
		});
	}

	/**
	 * Steps the source through the example transformer into a native 100 ohm load.
	 */
	@GameTest(template = "empty", timeoutTicks = 100)
	public static void apiTransformerNativeLoadAndSignedCurrent(GameTestHelper h) {
		var a = new BlockPos(1, 2, 1); var b = new BlockPos(3, 2, 1); var c = new BlockPos(5, 2, 1);
		example(h, a, "source"); example(h, b, "transformer"); h.setBlock(c.below(), Blocks.STONE); h.setBlock(c, ModdedBlocks.CREATIVE_RESISTOR.get());
		var source = h.absolutePos(a); var transformer = h.absolutePos(b); var load = h.absolutePos(c); var level = h.getLevel();
		h.runAtTickTime(5L, () -> {
			((ResistorBlockEntity) level.getBlockEntity(load)).setValue(100); WiringGameTests.connect(h, source, 0, transformer, 0, true); WiringGameTests.connect(h, source, 1, transformer, 1, true);
			WiringGameTests.connect(h, transformer, 2, load, 0, true); WiringGameTests.connect(h, transformer, 3, load, 1, true);
		});
		h.runAtTickTime(30L, () -> {
			// The secondary is expected at 40 V, giving 0.4 A and 16 W in 100 ohms.
			near(h, new BlockWireEndpoint(load, 0).getNode(level).getVoltage() - new BlockWireEndpoint(load, 1).getNode(level).getVoltage(), 40, .1, "API transformer secondary");
			// Carrying 16 W from the 20 V side needs 0.8 A in the primary winding, the value
			// checked here.
			near(h, result(h, transformer).element("coupling").orElseThrow().meanCurrentAmps(), .8, .004, "API primary winding current");
			DynamicGameTests.audit(h); h.succeed();
		});
	}

	/**
	 * Places a block from the example add-on's namespace on top of a stone block.
	 */
	private static void example(GameTestHelper h, BlockPos pos, String name) {
		var id = ResourceLocation.fromNamespaceAndPath("wwpg_api_example", name);
		// Asserting registration first gives a clear failure when the add-on is absent, before any
		// block is placed.
		h.assertTrue(BuiltInRegistries.BLOCK.containsKey(id), "Independent API example add-on is not installed: " + id);
		h.setBlock(pos.below(), Blocks.STONE); h.setBlock(pos, BuiltInRegistries.BLOCK.get(id));
	}
	/**
	 * Reads the API result for a block, failing the test with the status and detail unless the
	 * status is VALID.
	 */
	private static DeviceResults result(GameTestHelper h, BlockPos pos) {
		var result = ElectricalMeasurements.read(h.getLevel(), pos);
		h.assertTrue(result.status() == MeasurementStatus.VALID, "API result is " + result.status() + ": " + result.detail());
		return result;
	}
	/**
	 * Passes only if value is finite and within tolerance of expected; the message includes both
	 * numbers.
	 */
	private static void near(GameTestHelper h, double value, double expected, double tolerance, String message) {
		h.assertTrue(Double.isFinite(value) && Math.abs(value - expected) <= tolerance, message + ": " + value + " expected " + expected);
	}
}
