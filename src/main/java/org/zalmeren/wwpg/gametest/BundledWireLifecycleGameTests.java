/*
 * A game test builds a creative battery that feeds a light fixture through two duplex bundled-wire
 * terminations joined by a duplex spool cable. It then forces five real unload and reload cycles
 * of the assembly's chunk, checking each time that the bulb's stored state, the saved cable's type
 * and length, and the set of wire owner ids all stay the same. A system property picks the phase:
 * SETUP builds everything, while VERIFY runs after a server restart and compares cold disk state
 * and live state against the snapshot file. Both phases end by writing that snapshot. Chunk
 * forcing starts at the beginning and is released through a registered cleanup.
 */
package org.zalmeren.wwpg.gametest;

import com.george_vi.electroenergetics.CEEBlocks;
import com.george_vi.electroenergetics.CEEItems;
import com.george_vi.electroenergetics.CEERegistries;
import com.george_vi.electroenergetics.content.bundled_wire.BundledWireTerminationBlock;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNodeConnection;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.zalmeren.wwpg.WorldWidePowerGrid;
import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.patryk3211.powergrid.collections.ModdedItems;
import org.patryk3211.powergrid.electricity.GlobalElectricNetworks;
import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.light.fixture.AbstractLightFixtureBlockEntity;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLinePart;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;

@GameTestHolder("wwpg_bundle")
@PrefixGameTestTemplate(false)
public final class BundledWireLifecycleGameTests {
	/**
	 * All four positions lie on one east-west row: FIRST is SOURCE+3, SECOND is SOURCE+7 and LAMP
	 * is SOURCE+10 on x. Since 96000 is 6000*16, x 96000 to 96010 and z 48000 all fall in chunk
	 * (6000, 3000), so unloading SOURCE's chunk unloads the whole assembly.
	 */
	private static final BlockPos SOURCE = new BlockPos(96_000, 64, 48_000);
	private static final BlockPos FIRST = SOURCE.east(3);
	private static final BlockPos SECOND = FIRST.east(4);
	private static final BlockPos LAMP = SECOND.east(3);
	/**
	 * A relative path, resolved against the server's working directory, so both phases must run
	 * from the same directory to share it.
	 */
	private static final Path SNAPSHOT = Path.of("duplex-before-restart.nbt");
	/**
	 * This key is used both to read the saved cable data and to check that the two nodes are still
	 * connected after each unload.
	 */
	private static final InWorldNodeConnection CABLE =
		new InWorldNodeConnection(new InWorldNode(4112, FIRST), new InWorldNode(4128, SECOND));

	@GameTest(template = "empty", timeoutTicks = 3000)
	public static void duplexAndLvBulbRetainNativeStateAcrossFiveActualCyclesAndColdRestart(GameTestHelper helper)
		throws IOException {
		var level = helper.getLevel();
		// The VERIFY phase runs after a server restart and checks against the snapshot written by SETUP
		boolean restore = System.getProperty("wwpg.test.restartPhase", "SETUP").equals("VERIFY");
		var expected = restore ? NbtIo.readCompressed(SNAPSHOT, NbtAccounter.unlimitedHeap()) : null;
		// The lamp NBT is read from chunk storage before force() loads the chunk, so it reflects
		// what was saved before the restart rather than live state.
		var cold = restore ? disk(level, LAMP) : null;
		force(level, true);
		if (!restore) {
			for (BlockPos pos : new BlockPos[]{SOURCE, FIRST, SECOND, LAMP})
				level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
			level.setBlockAndUpdate(SOURCE, CEEBlocks.CREATIVE_BATTERY.getDefaultState());
			level.setBlockAndUpdate(LAMP, ModdedBlocks.LIGHT_FIXTURE.getDefaultState());
			level.setBlockAndUpdate(FIRST, CEEBlocks.DUPLEX_WIRE_TERMINATION.getDefaultState()
				.setValue(BundledWireTerminationBlock.FACING, Direction.UP)
				.setValue(BundledWireTerminationBlock.ROLL, true)
				.setValue(BundledWireTerminationBlock.FLIP, false));
			level.setBlockAndUpdate(SECOND, CEEBlocks.DUPLEX_WIRE_TERMINATION.getDefaultState()
				.setValue(BundledWireTerminationBlock.FACING, Direction.NORTH)
				.setValue(BundledWireTerminationBlock.ROLL, false)
				.setValue(BundledWireTerminationBlock.FLIP, true));
		} else {
			saved(helper, cold, "Cold restart");
			// CompoundTag equality compares the wire type name and length written by cableTag.
			helper.assertTrue(cableTag(level).equals(expected.getCompound("Cable")),
				"Cold restart changed native cable identity, length or type before first solve");
		}
		var unloads = new AtomicInteger();
		// The counter only grows and is shared across all cycles, so cycle n waits for at least n
		// unloads rather than an exact count.
		Consumer<ChunkEvent.Unload> listener = event -> {
			if (event.getLevel() == level && event.getChunk().getPos().equals(new ChunkPos(SOURCE)))
				unloads.incrementAndGet();
		};
		NeoForge.EVENT_BUS.addListener(ChunkEvent.Unload.class, listener);
		// Without this, the listener would stay on the bus after the test and keep holding this
		// level, and the chunk would stay forced, whether the test passes or fails.
		var cleanup = TestCleanup.register(helper, () -> {
			NeoForge.EVENT_BUS.unregister(listener);
			force(level, false);
		});
		var wireIds = new HashSet<WorldNetworks.PartId>();
		var sequence = helper.startSequence()
			.thenWaitUntil(() -> helper.assertTrue(level.isPositionEntityTicking(SOURCE)
				&& level.areEntitiesLoaded(new ChunkPos(SOURCE).toLong()), "Waiting for the durable mixed cable assembly"))
			.thenExecute(() -> {
				// In VERIFY the blocks, bulb and wires come from the saved world, so the build
				// step is skipped and only the later checks run.
				if (restore) return;
				ShowroomTools.scroll(helper, SOURCE, 12_000);
				var player = helper.makeMockPlayer(GameType.SURVIVAL);
				var bulb = ModdedItems.LV_LIGHT_BULB.asStack();
				player.setItemInHand(InteractionHand.MAIN_HAND, bulb);
				// powered() later requires the bulb color to be RED, so the dye is held in the off
				// hand while the bulb is installed.
				player.setItemInHand(InteractionHand.OFF_HAND, Items.RED_DYE.getDefaultInstance());
				helper.assertTrue(lamp(level).replaceBulb(player, InteractionHand.MAIN_HAND, bulb) && bulb.isEmpty(),
					"Native LV bulb was not installed");
				// Two wires go from the battery to FIRST and two go from SECOND to the lamp, so
				// current reaches the lamp only through the duplex cable between the terminations.
				WiringGameTests.connect(helper, SOURCE, 1, FIRST, 4113, true);
				WiringGameTests.connect(helper, SOURCE, 0, FIRST, 4114, false);
				WiringGameTests.connect(helper, SECOND, 4129, LAMP, 0, false);
				WiringGameTests.connect(helper, SECOND, 4130, LAMP, 1, true);
				var spool = CEEItems.DUPLEX_WIRE_SPOOL.asStack();
				// The dye is removed from the off hand before the spool clicks, so only the spool
				// is held alongside the click.
				player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
				BundledWireGameTests.click(helper, player, spool, FIRST);
				BundledWireGameTests.click(helper, player, spool, SECOND);
				helper.assertTrue(spool.isEmpty(), "Native duplex spool was not consumed");
			})
			.thenWaitUntil(() -> powered(helper))
			.thenExecute(() -> {
				// The ids are captured once, at the first powered state, and every cycle compares
				// against this set.
				wireIds.addAll(ids(level));
				helper.assertTrue(wireIds.size() == 2, "Expected two unchanged native PG wire owners");
				if (restore) helper.assertTrue(
					wireIds.stream().map(Object::toString).sorted().toList()
						.equals(expected.getList("WireIds", Tag.TAG_STRING).stream().map(tag -> tag.getAsString()).sorted().toList()),
					"Cold restart changed native wire identities");
			});
		// index is an effectively final copy for the lambdas, and before is a one-slot array so a
		// lambda can store the tag for later steps.
		for (int cycle = 1; cycle <= 5; cycle++) {
			int index = cycle;
			CompoundTag[] before = {null};
			sequence.thenExecute(() -> {
					// Data and chunks are saved before the force is released, so the unload writes
					// the current state to disk.
					level.getDataStorage().save();
					level.getChunkSource().save(true);
					force(level, false);
				})
				.thenIdle(330)
				.thenWaitUntil(() -> {
					// Ticking the chunk source with an always-true predicate processes pending
					// unloads. The step repeats until the chunk is gone from memory and the
					// listener has counted this cycle's unload.
					level.getChunkSource().tick(() -> true, true);
					var chunk = new ChunkPos(SOURCE);
					helper.assertTrue(level.getChunkSource().getChunkNow(chunk.x, chunk.z) == null && unloads.get() >= index,
						"Waiting for actual cable-assembly unload " + index);
				})
				.thenExecute(() -> {
					// This must run while the chunk is unloaded and before force(level, true), so
					// it captures the disk copy and not reloaded state.
					before[0] = disk(level, LAMP);
					// Delay entity loading around the source chunk so the first solve runs without wire entities
					for (int x = (SOURCE.getX() >> 4) - 1; x <= (SOURCE.getX() >> 4) + 1; x++)
						for (int z = (SOURCE.getZ() >> 4) - 1; z <= (SOURCE.getZ() >> 4) + 1; z++)
							DelayedEntityLoads.hold(level, new ChunkPos(x, z), 60);
					force(level, true);
					saved(helper, before[0], "Actual cycle " + index + " before first solve");
					helper.assertTrue(InfrastructureSavedData.load(level).isConnected(CABLE.node1(), CABLE.node2()),
						"Actual unload removed native cable");
				})
				.thenIdle(20)
				.thenExecute(() -> helper.assertTrue(!level.areEntitiesLoaded(new ChunkPos(SOURCE).toLong()),
					"Delayed native wire entities were not exercised"))
				.thenWaitUntil(() -> {
					helper.assertTrue(level.areEntitiesLoaded(new ChunkPos(SOURCE).toLong()), "Waiting for native saved wires");
					powered(helper);
				})
				.thenExecute(() -> {
					helper.assertTrue(ids(level).equals(wireIds), "Cable cycle replaced or duplicated native PG wire identities");
					WorldWidePowerGrid.LOGGER.info("DUPLEX_CYCLE: cycle={} actualUnloads={} presolveBulb={} cable={}",
						index, unloads.get(), before[0].getString("Bulb"), cableTag(level));
				});
		}
		// This step runs in both phases, so VERIFY rewrites the snapshot with its own values.
		sequence.thenExecute(() -> {
				var report = new CompoundTag();
				report.put("Cable", cableTag(level));
				var ids = new ListTag();
				wireIds.stream().map(Object::toString).sorted().forEach(name -> ids.add(StringTag.valueOf(name)));
				report.put("WireIds", ids);
				try {
					NbtIo.writeCompressed(report, SNAPSHOT);
				} catch (IOException e) {
					// The lambda cannot throw the checked IOException, so it is wrapped.
					throw new IllegalStateException(e);
				}
				level.getDataStorage().save();
				level.getChunkSource().save(true);
				// Cleanup is run explicitly before the audit, so the listener and the chunk force
				// are already released when DynamicGameTests.audit runs.
				cleanup.run();
				DynamicGameTests.audit(helper);
			})
			.thenSucceed();
	}


	/**
	 * Used as a wait condition: thenWaitUntil retries while an assertion here fails, so the lamp
	 * must be lit, red and at the expected voltage together.
	 */
	private static void powered(GameTestHelper helper) {
		var level = helper.getLevel();
		// The null check comes first, and short-circuiting keeps the later getBulbState calls from
		// running on null.
		helper.assertTrue(lamp(level).getBulbState() != null
				&& lamp(level).getBulbState().getItem() == ModdedItems.LV_LIGHT_BULB.get()
				&& lamp(level).getBulbState().getColor() == DyeColor.RED
				&& lamp(level).getPowerLevel() == 1,
			"Duplex-fed native LV bulb lost identity, dye or light");
		BoardComponentGameTests.near(helper, StationaryNetherGameTests.voltage(level, LAMP), 12.0, 0.02,
			"Duplex supply and return voltage");
	}

	/**
	 * Objects.equals treats a key missing from both tags as equal, and a key present in only one
	 * tag as a failure.
	 */
	private static void saved(GameTestHelper helper, CompoundTag expected, String label) {
		var actual = new CompoundTag();
		lamp(helper.getLevel()).getBulbState().write(actual);
		for (String key : new String[]{"Bulb", "Temperature", "Burned", "Color"})
			helper.assertTrue(Objects.equals(actual.get(key), expected.get(key)),
				label + " changed native bulb " + key + ": " + actual.get(key) + " != " + expected.get(key));
	}

	/**
	 * A block entity of another type at LAMP throws ClassCastException, and no block entity
	 * returns null.
	 */
	private static AbstractLightFixtureBlockEntity lamp(ServerLevel level) {
		return (AbstractLightFixtureBlockEntity) level.getBlockEntity(LAMP);
	}

	private static CompoundTag cableTag(ServerLevel level) {
		var data = InfrastructureSavedData.load(level).getConnectionData(CABLE);
		// A GameTestAssertException fails the test, or makes a wait condition retry.
		if (data == null) throw new GameTestAssertException("Native saved duplex cable is missing");
		var out = new CompoundTag();
		// The type is stored as its registry key string, so comparison across a restart is by name
		// and not by object.
		out.putString("Type", CEERegistries.WIRE_TYPE.getKey(data.wireType()).toString());
		out.putDouble("Length", data.length);
		return out;
	}

	/**
	 * Owners are collected from endpoint 1 at both SOURCE and LAMP. The set merges an owner seen
	 * from both ends, and a null result for a position adds nothing.
	 */
	private static Set<WorldNetworks.PartId> ids(ServerLevel level) {
		var out = new HashSet<WorldNetworks.PartId>();
		var world = GlobalElectricNetworks.getWorldNetworks(level);
		for (BlockPos pos : new BlockPos[]{SOURCE, LAMP}) {
			var parts = world.findConnectedWires(new BlockWireEndpoint(pos, 1));
			if (parts != null) for (TransmissionLinePart part : parts) out.add(part.persistentOwnerId);
		}
		return out;
	}

	private static CompoundTag disk(ServerLevel level, BlockPos pos) {
		// The read blocks on join, and orElseThrow fails if the chunk has never been written to
		// storage.
		var chunk = level.getChunkSource().chunkMap.read(new ChunkPos(pos)).join().orElseThrow();
		for (Tag tag : chunk.getList("block_entities", Tag.TAG_COMPOUND)) {
			var be = (CompoundTag) tag;
			// The block entity is matched by its saved x, y and z coordinates.
			if (be.getInt("x") == pos.getX() && be.getInt("y") == pos.getY() && be.getInt("z") == pos.getZ()) return be;
		}
		throw new IllegalStateException("Missing native saved lamp at " + pos);
	}

	private static void force(ServerLevel level, boolean value) {
		StationaryNetherGameTests.force(level, SOURCE, value);
	}
}
