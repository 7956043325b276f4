/*
 * Builds two separate powered circuits in the empty template and checks that an electrical solve
 * which is rejected without an exception rolls back both a native CEE capacitor and an
 * extension-API capacitor, while the unrelated circuit keeps publishing results. The tick
 * callbacks run in order and share state through single-element arrays. Tick 5 sets values and
 * wires both circuits. Tick 20 checks health and cuts the first network's iteration budget. Ticks
 * 21 and 22 check the rejected frames against a snapshot and then restore the budget. Tick 35
 * checks recovery.
 */
package org.zalmeren.wwpg.gametest;

import com.george_vi.electroenergetics.CEEBlocks;
import com.george_vi.electroenergetics.content.electronic_components.capacitor.CapacitorDevice;
import com.george_vi.electroenergetics.content.electronic_components.resistor.ResistorDevice;
import com.george_vi.electroenergetics.devices.device.DevicesSavedData;
import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;
import com.mojang.logging.LogUtils;

import java.util.Objects;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.zalmeren.wwpg.api.MeasurementStatus;
import org.zalmeren.wwpg.api.neoforge.ElectricalMeasurements;
import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.patryk3211.powergrid.electricity.creative.CreativeSourceBlockEntity;
import org.patryk3211.powergrid.electricity.resistor.ResistorBlockEntity;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;

@GameTestHolder("wwpg_api")
@PrefixGameTestTemplate(false)
public final class ExtensionApiRejectedSolveGameTests {

	/**
	 * The 100-tick timeout leaves room for the last scheduled check at tick 35.
	 */
	@GameTest(template = "empty", timeoutTicks = 100)
	public static void nonthrowingRejectedSolveRollsBackCeeAndApiButKeepsHealthyCircuit(GameTestHelper helper) {
		BlockPos supplyRelative = new BlockPos(1, 2, 1);
		BlockPos ballastRelative = new BlockPos(3, 2, 1);
		BlockPos ceeCapacitorRelative = new BlockPos(5, 2, 1);
		BlockPos apiCapacitorRelative = new BlockPos(3, 2, 4);
		BlockPos healthySupplyRelative = new BlockPos(1, 2, 7);
		BlockPos healthyApiLoadRelative = new BlockPos(4, 2, 7);
		BlockPos healthyCeeLoadRelative = new BlockPos(6, 2, 7);
		// Every device sits at relative y=2 on a stone block placed one below it.
		for (BlockPos pos : new BlockPos[] { supplyRelative, ballastRelative, ceeCapacitorRelative, apiCapacitorRelative, healthySupplyRelative, healthyApiLoadRelative, healthyCeeLoadRelative })
			helper.setBlock(pos.below(), Blocks.STONE);
		helper.setBlock(supplyRelative, ModdedBlocks.CREATIVE_VOLTAGE_SOURCE.get());
		helper.setBlock(ballastRelative, ModdedBlocks.CREATIVE_RESISTOR.get());
		helper.setBlock(ceeCapacitorRelative, CEEBlocks.CAPACITOR.get());
		example(helper, apiCapacitorRelative, "capacitor");
		helper.setBlock(healthySupplyRelative, ModdedBlocks.CREATIVE_VOLTAGE_SOURCE.get());
		example(helper, healthyApiLoadRelative, "load");
		helper.setBlock(healthyCeeLoadRelative, CEEBlocks.RESISTOR.get());
		// Absolute positions are needed because the level, device and measurement lookups below
		// take world coordinates, not template-relative ones.
		BlockPos supply = helper.absolutePos(supplyRelative);
		BlockPos ballast = helper.absolutePos(ballastRelative);
		BlockPos ceeCapacitor = helper.absolutePos(ceeCapacitorRelative);
		BlockPos apiCapacitor = helper.absolutePos(apiCapacitorRelative);
		BlockPos healthySupply = helper.absolutePos(healthySupplyRelative);
		BlockPos healthyApiLoad = helper.absolutePos(healthyApiLoadRelative);
		BlockPos healthyCeeLoad = helper.absolutePos(healthyCeeLoadRelative);
		var level = helper.getLevel();
		// The lambdas cannot reassign captured locals, so single-element arrays carry the network,
		// the original iteration function, snapshots and the meter fixture from one tick callback
		// to the next.
		var network = new ElectricalNetwork[1];
		@SuppressWarnings("unchecked") Function<Boolean, Integer>[] limits = new Function[1];
		CompoundTag[] apiSaved = new CompoundTag[1];
		// Index 0 holds the CEE capacitor's lastVoltage and index 1 its temp, as captured in the
		// first rejected frame.
		double[] nativeSaved = new double[2];
		ApiMeterFixture[] meters = new ApiMeterFixture[1];
		helper.runAtTickTime(5, () -> {
			((CreativeSourceBlockEntity) level.getBlockEntity(supply)).setValue(20f);
			((ResistorBlockEntity) level.getBlockEntity(ballast)).setValue(100.0D);
			DevicesSavedData.load(level).getDevice(ceeCapacitor, CapacitorDevice.class).capacitance = 0.01D;
			((CreativeSourceBlockEntity) level.getBlockEntity(healthySupply)).setValue(10f);
			DevicesSavedData.load(level).getDevice(healthyCeeLoad, ResistorDevice.class).properties = ElectricalProperties.resistor(100.0D);
			// This forms a series loop from the supply through the 100 Ω ballast into the 0.01 F
			// capacitor and back. Its time constant is 100 × 0.01 = 1 s, so the capacitor is still
			// charging when the check at tick 35 expects its voltage to rise.
			WiringGameTests.connect(helper, supply, 0, ballast, 0, true);
			WiringGameTests.connect(helper, ballast, 1, ceeCapacitor, 0, false);
			WiringGameTests.connect(helper, ceeCapacitor, 1, supply, 1, false);
			WiringGameTests.connect(helper, supply, 0, apiCapacitor, 0, true);
			WiringGameTests.connect(helper, supply, 1, apiCapacitor, 1, false);
			// Both healthy loads sit in parallel across the second supply, which has no wire to
			// the first circuit.
			for (BlockPos load : new BlockPos[] { healthyApiLoad, healthyCeeLoad }) {
				WiringGameTests.connect(helper, healthySupply, 0, load, 0, false);
				WiringGameTests.connect(helper, healthySupply, 1, load, 1, true);
			}
		});
		helper.runAtTickTime(20, () -> {
			helper.assertTrue(ElectricalMeasurements.read(level, apiCapacitor).status() == MeasurementStatus.VALID, "API storage was unhealthy before rejected solve");
			meters[0] = new ApiMeterFixture(helper, supply, 0, apiCapacitor, 0, 1, 1);
			meters[0].assertAvailable("Before rejected solve");
			// The node at the API capacitor's terminal 0 gives the network shared by the first
			// supply, the ballast and both capacitors; only this network's budget is changed.
			network[0] = new BlockWireEndpoint(apiCapacitor, 0).getNode(level).getNetwork();
			// The original iteration function is kept so tick 22 can put it back.
			limits[0] = network[0].maxIterations;
			// A single-iteration budget makes the following solves fail to converge without throwing
			network[0].maxIterations = hooks -> 1;
			((CreativeSourceBlockEntity) level.getBlockEntity(supply)).setValue(40f);
			((CreativeSourceBlockEntity) level.getBlockEntity(healthySupply)).setValue(15f);
		});
		helper.runAtTickTime(21, () -> {
			// This is the first frame solved under the one-iteration budget.
			assertRejected(helper, apiCapacitor, ceeCapacitor);
			var capacitor = DevicesSavedData.load(level).getDevice(ceeCapacitor, CapacitorDevice.class);
			nativeSaved[0] = capacitor.lastVoltage;
			nativeSaved[1] = capacitor.temp;
			// The API block entity's saved NBT is snapshotted here, and at tick 22 its stored
			// voltage and current keys are compared against this copy.
			apiSaved[0] = level.getBlockEntity(apiCapacitor).saveWithoutMetadata(level.registryAccess());
			helper.assertTrue(capacitor.properties.lastVoltage == capacitor.lastVoltage, "Rejected frame retained built-in CEE numerical history ahead of native saved state");
			meters[0].assertUnavailable("Rejected native/Java electrical frame");
			((CreativeSourceBlockEntity) level.getBlockEntity(supply)).setValue(60f);
		});
		helper.runAtTickTime(22, () -> {
			assertRejected(helper, apiCapacitor, ceeCapacitor);
			var capacitor = DevicesSavedData.load(level).getDevice(ceeCapacitor, CapacitorDevice.class);
			helper.assertTrue(capacitor.lastVoltage == nativeSaved[0] && capacitor.temp == nativeSaved[1] && capacitor.properties.lastVoltage == nativeSaved[0], "Rejected CEE frame advanced charge, heating, or numerical history");
			var after = level.getBlockEntity(apiCapacitor).saveWithoutMetadata(level.registryAccess());
			// Objects.equals treats a key missing from both tags as unchanged.
			for (String key : new String[] { "StoredVoltage", "StoredCurrent" })
				helper.assertTrue(Objects.equals(apiSaved[0].get(key), after.get(key)), "Rejected API frame changed saved " + key);
			var results = InfrastructureSavedData.load(level).ticker.lastResults;
			// A NaN voltage means nothing was published for the rejected network. A null results
			// object also fails this assertion.
			helper.assertTrue(results != null && Double.isNaN(results.getVoltageAt(ceeCapacitor, 0, 1)), "Native CEE meter publication exposed rejected numeric voltage");
			// The healthy CEE load must show about 15 V, within 0.02 V, which proves its network
			// solved with the new supply value.
			helper.assertTrue(Double.isFinite(results.getVoltageAt(healthyCeeLoad, 0, 1)) && Math.abs(results.getVoltageAt(healthyCeeLoad, 0, 1) - 15.0D) < 0.02D, "Unrelated healthy native CEE circuit lost result publication");
			helper.assertTrue(ElectricalMeasurements.read(level, healthyApiLoad).status() == MeasurementStatus.VALID, "Unrelated healthy extension was isolated");
			meters[0].assertUnavailable("Second rejected electrical frame");
			// With the original budget restored, solves from the next tick on can converge again.
			network[0].maxIterations = limits[0];
		});
		// Thirteen ticks after the restore, both stores must be valid again.
		helper.runAtTickTime(35, () -> {
			helper.assertTrue(ElectricalMeasurements.read(level, apiCapacitor).status() == MeasurementStatus.VALID, "Restoring the native iteration budget did not recover extension results");
			var capacitor = DevicesSavedData.load(level).getDevice(ceeCapacitor, CapacitorDevice.class);
			// The voltage is compared with the value captured at tick 21, so any valid charging
			// since then passes.
			helper.assertTrue(capacitor.lastVoltage > nativeSaved[0], "CEE storage did not resume after a valid solve");
			meters[0].assertAvailable("Recovered electrical frame");
			DynamicGameTests.audit(helper);
			LogUtils.getLogger().info("API_NONCONVERGENCE_PASSED: rollback=true; healthyCircuit=true; recovered=true");
			helper.succeed();
		});
	}

	/**
	 * Both views of the rejected network must report SOLVE_FAILED: the API block read, which must
	 * also carry no electrical state, and the native capacitor's terminal 0 read.
	 */
	private static void assertRejected(GameTestHelper helper, BlockPos apiCapacitor, BlockPos ceeCapacitor) {
		var api = ElectricalMeasurements.read(helper.getLevel(), apiCapacitor);
		helper.assertTrue(api.status() == MeasurementStatus.SOLVE_FAILED && api.electricalState().isEmpty(), "Nonthrowing backend rejection exposed accepted API history: " + api.status());
		helper.assertTrue(ElectricalMeasurements.readTerminal(helper.getLevel(), ceeCapacitor, 0).status() == MeasurementStatus.SOLVE_FAILED, "Nonthrowing backend rejection exposed accepted native CEE terminal voltage");
	}

	/**
	 * The test fails with the id in its message when the example block is not registered;
	 * otherwise that block is placed at the relative position.
	 */
	private static void example(GameTestHelper helper, BlockPos relative, String name) {
		var id = ResourceLocation.fromNamespaceAndPath("wwpg_api_example", name);
		helper.assertTrue(BuiltInRegistries.BLOCK.containsKey(id), "Independent API example is required: " + id);
		helper.setBlock(relative, BuiltInRegistries.BLOCK.get(id));
	}
}
