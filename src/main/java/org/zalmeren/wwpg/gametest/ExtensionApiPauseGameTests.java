/*
 * Builds a creative voltage source wired to an add-on capacitor and to a CEE electrical panel
 * attachment, lets the capacitor charge, then issues the real tick freeze, tick step 1 and tick
 * unfreeze commands and checks what happens to saved state, bridge counters, game time and meter
 * readings. The test method places the blocks and, at tick 5, wires them and hands control to
 * PauseCheck. PauseCheck listens to server tick-post events and moves through numbered stages, one
 * stage method per frame. Each stage checks against snapshots and counters stored by earlier
 * stages. Cleanup unfreezes the server and unregisters both listeners on success, failure or
 * shutdown.
 */
package org.zalmeren.wwpg.gametest;

import com.george_vi.electroenergetics.CEEBlocks;
import com.george_vi.electroenergetics.CEERegistries;
import com.george_vi.electroenergetics.content.electrical_panel.ElectricalPanelBlock;
import com.george_vi.electroenergetics.content.electrical_panel.ElectricalPanelBlockEntity;
import com.george_vi.electroenergetics.content.electrical_panel.ElectricalPanelSlot;
import com.george_vi.electroenergetics.content.electrical_panel.attachments.PanelAttachment;
import com.mojang.logging.LogUtils;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerTickRateManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.zalmeren.wwpg.api.DeviceResults;
import org.zalmeren.wwpg.api.ElementState;
import org.zalmeren.wwpg.api.MeasurementStatus;
import org.zalmeren.wwpg.api.neoforge.ElectricalMeasurements;
import org.zalmeren.wwpg.bridge.Bridges;
import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.patryk3211.powergrid.collections.ModdedConfigs;
import org.patryk3211.powergrid.electricity.creative.CreativeSourceBlockEntity;

@PrefixGameTestTemplate(false)
@GameTestHolder("wwpg_api_pause")
public final class ExtensionApiPauseGameTests {
    /**
     * The same id is looked up as an item for installation and as the panel attachment type that
     * identifies the installed adapter.
     */
    private static final ResourceLocation PANEL =
            ResourceLocation.fromNamespaceAndPath("wwpg_api_upstream", "panel_storage_indicator");

    /**
     * The test can only finish through PauseCheck; its own 150-frame budget is counted in tick
     * events, separate from this timeout.
     */
    @GameTest(template = "empty", timeoutTicks = 220)
    public static void freezeAndOneTickStepPreserveApiAndCeeCommittedHistory(GameTestHelper helper) {
        BlockPos sourceRelative = new BlockPos(1, 2, 1);
        BlockPos capacitorRelative = new BlockPos(4, 2, 1);
        BlockPos panelRelative = new BlockPos(7, 2, 1);
        ResourceLocation capacitorId = ResourceLocation.fromNamespaceAndPath("wwpg_api_example", "capacitor");
        // Both add-ons must be registered, otherwise the placed blocks and item lookups below
        // would resolve to other entries.
        helper.assertTrue(BuiltInRegistries.BLOCK.containsKey(capacitorId), "Independent API capacitor add-on is required");
        helper.assertTrue(BuiltInRegistries.ITEM.containsKey(PANEL), "Independent CEE adapter add-on is required");
        // A server left frozen by an earlier test would break the warmup charging and the
        // freeze-boundary counts.
        helper.assertTrue(!helper.getLevel().getServer().tickRateManager().isFrozen(),
                "Pause fixture must start on an unfrozen server");
        // Each device gets a stone block beneath it.
        for (BlockPos relative : new BlockPos[]{sourceRelative, capacitorRelative, panelRelative}) {
            helper.setBlock(relative.below(), Blocks.STONE);
        }
        helper.setBlock(sourceRelative, ModdedBlocks.CREATIVE_VOLTAGE_SOURCE.get());
        helper.setBlock(capacitorRelative, BuiltInRegistries.BLOCK.get(capacitorId));
        helper.setBlock(panelRelative, CEEBlocks.ELECTRICAL_PANEL.getDefaultState()
                .setValue(ElectricalPanelBlock.FACING, Direction.NORTH));
        BlockPos source = helper.absolutePos(sourceRelative);
        BlockPos capacitor = helper.absolutePos(capacitorRelative);
        BlockPos panel = helper.absolutePos(panelRelative);
        // Wiring and the checker start only once the test reaches tick 5, after the blocks placed
        // above exist.
        helper.runAtTickTime(5L, () -> {
            ((CreativeSourceBlockEntity) helper.getLevel().getBlockEntity(source)).setValue(20f);
            PanelAttachment attachment = installPanel(helper, panel);
            // Terminals 0 and 1 of the source feed both the capacitor terminals and the two nodes
            // of the panel attachment, so both devices share one circuit.
            WiringGameTests.connect(helper, source, 0, capacitor, 0, true);
            WiringGameTests.connect(helper, source, 1, capacitor, 1, false);
            WiringGameTests.connect(helper, source, 0, panel, attachment.nodes[0].id(), false);
            WiringGameTests.connect(helper, source, 1, panel, attachment.nodes[1].id(), true);
            // The lambda returns after this; all further checks run from server tick events
            // registered by start().
            new PauseCheck(helper, source, capacitor, attachment).start();
        });
    }

    /**
     * Installs the panel item the way a survival player would, by using it on a north-facing panel
     * at the THIRD_LEFT slot, and returns the attachment stored at that slot's ordinal.
     */
    private static PanelAttachment installPanel(GameTestHelper helper, BlockPos pos) {
        ServerLevel level = helper.getLevel();
        ElectricalPanelSlot slot = ElectricalPanelSlot.THIRD_LEFT;
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(PANEL));
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The hit point is the block's lower corner shifted to the slot centre in x and y and 0.1
        // in z, which lies just inside the north face the hit result names.
        Vec3 point = Vec3.atLowerCornerOf(pos).add(slot.center.x, slot.center.y, .1d);
        ItemInteractionResult installed = level.getBlockState(pos).useItemOn(stack,
                level,
                player,
                InteractionHand.MAIN_HAND,
                new BlockHitResult(point, Direction.NORTH, pos, false));
        // Installation counts only if the interaction returned SUCCESS and consumed the
        // single-item stack.
        helper.assertTrue(installed == ItemInteractionResult.SUCCESS && stack.isEmpty(),
                "Native CEE panel item installation failed");
        PanelAttachment attachment = ((ElectricalPanelBlockEntity) level.getBlockEntity(pos)).getAttachments()[slot.ordinal()];
        helper.assertTrue(attachment != null
                        && attachment.type == CEERegistries.PANEL_ATTACHMENT_TYPE.get(PANEL),
                "Native CEE adapter attachment identity was not preserved");
        return attachment;
    }

    private static final class PauseCheck {
        /**
         * Pulls the prepared, committed and substep counters out of the bridge status text; find()
         * lets them appear anywhere in that string.
         */
        private static final Pattern COUNTERS = Pattern.compile(
                ", prepared=(\\d+), committed=(\\d+), PG substeps=(\\d+)");
        private final GameTestHelper helper;
        private final BlockPos capacitor, source;
        private final PanelAttachment attachment;
        /**
         * Kept as a field so the exact listener instance that was registered can later be
         * unregistered.
         */
        private final Consumer<ServerTickEvent.Post> ticking = this::tick;
        private final Consumer<ServerStoppingEvent> stopping;
        /**
         * frames counts every handled frame for the overall limit, stage selects the next check,
         * and stageFrames counts frames spent inside the current waiting stage.
         */
        private int frames, stage, stageFrames;
        private boolean closed;
        /**
         * Counter and game-time baselines, advanced by the stages as each expected change is
         * accounted for.
         */
        private long prepared, committed, substeps;
        private long frozenGameTime;
        private long frozenCallbacks, steppedCommits;
        private CompoundTag frozenApi, frozenCee, steppedApi, steppedCee;
        private ApiMeterFixture meters;

        PauseCheck(GameTestHelper helper, BlockPos source, BlockPos capacitor, PanelAttachment attachment) {
            this.helper = helper;
            this.capacitor = capacitor;
            this.source = source;
            this.attachment = attachment;
            // Cleans up only when the stopping server is this test's server, so other servers'
            // shutdowns are ignored.
            this.stopping = event -> {
                if (event.getServer() == helper.getLevel().getServer()) cleanup();
            };
        }

        void start() {
            NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, ticking);
            NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, stopping);
        }

        private void tick(ServerTickEvent.Post event) {
            // After cleanup the listener may still be invoked until unregistration takes effect,
            // so closed frames and frames from other servers are ignored.
            if (closed || event.getServer() != helper.getLevel().getServer()) return;
            // If the framework has already failed the test, the server is restored without running
            // further stages.
            if (helper.testInfo.hasFailed()) {
                cleanup();
                return;
            }
            try {
                // Caps the run at 150 handled frames, so a stage that never advances fails instead
                // of waiting indefinitely.
                if (++frames > 150) {
                    throw new IllegalStateException("Freeze/step fixture exceeded its real server-frame limit");
                }
                switch (stage) {
                    case 0 -> warmup();
                    case 1 -> captureFrozenBoundary();
                    case 2 -> waitFrozenAndRequestOneStep();
                    case 3 -> verifySteppedSolve();
                    case 4 -> captureSteppedCommit();
                    case 5 -> verifyPausedAfterStep();
                    case 6 -> verifyResumed();
                    default -> throw new IllegalStateException("Unknown pause fixture stage");
                }
            } catch (RuntimeException | AssertionError failure) {
                cleanup();
                helper.testInfo.fail(failure);
            }
        }

        /**
         * Waits until frame 20, then confirms the circuit is healthy and still charging, records
         * the pre-freeze CEE history and counters, and freezes the server.
         */
        private void warmup() {
            if (frames < 20) return;
            DeviceResults reading = ElectricalMeasurements.read(helper.getLevel(), capacitor);
            helper.assertTrue(reading.status() == MeasurementStatus.VALID,
                    "API capacitor did not reach a healthy state before freeze");
            CompoundTag api = apiState();
            // Requiring a voltage still below the source's 20 ensures a later single step can show
            // a measurable increase.
            helper.assertTrue(api.getDouble("StoredVoltage") > 1d
                            && api.getDouble("StoredVoltage") < 19d,
                    "Freeze fixture requires a capacitor that is still charging");
            frozenCee = ceeState();
            helper.assertTrue(frozenCee.getLong("ApiAcceptedSubsteps") > 0L,
                    "CEE custom adapter has no accepted history before freeze");
            meters = new ApiMeterFixture(helper, source, 0, capacitor, 0, 1, 1);
            meters.assertAvailable("Before freeze");
            long[] counters = counters();
            prepared = counters[0];
            committed = counters[1];
            substeps = counters[2];
            // The counters are read before the command so the next stage can tell which counters
            // the freeze frame moved.
            command("tick freeze");
            helper.assertTrue(helper.getLevel().getServer().tickRateManager().isFrozen(),
                    "Actual /tick freeze command failed");
            stage = 1;
        }

        /**
         * On the first frame after freezing, only the frame already in flight may commit. For
         * example, warmup counters prepared=40, committed=39 must now read prepared=40,
         * committed=40 with substeps unchanged.
         */
        private void captureFrozenBoundary() {
            frozenApi = apiState();
            frozenGameTime = helper.getLevel().getGameTime();
            long[] counters = counters();
            helper.assertTrue(counters[0] == prepared && counters[2] == substeps,
                    "Freeze started an extra CEE preparation or PG electrical frame");
            helper.assertTrue(counters[1] == committed + 1L,
                    "The final pre-freeze frame did not commit exactly once");
            committed = counters[1];
            // CEE history is compared against the snapshot taken before freeze, so that final
            // commit must not have changed it.
            sameCee(frozenCee, ceeState(), "First frozen frame");
            stage = 2;
            stageFrames = 0;
        }

        /**
         * Holds the frozen state for ten frames, checking each one against the boundary snapshot,
         * before requesting a single step.
         */
        private void waitFrozenAndRequestOneStep() {
            assertFrozen(frozenApi, frozenCee, prepared, committed, substeps, frozenGameTime, "Frozen server");
            if (++stageFrames < 10) return;
            command("tick step 1");
            helper.assertTrue(helper.getLevel().getServer().tickRateManager().isSteppingForward(),
                    "Actual /tick step 1 command was not accepted");
            stage = 3;
        }

        private void verifySteppedSolve() {
            // One step should run one preparation and multiTicks substeps; with multiTicks 4,
            // substeps 120 must become 124 and accepted CEE substeps rise by 4.
            int steps = ModdedConfigs.server().electricity.solver.multiTicks.get();
            long[] counters = counters();
            helper.assertTrue(counters[0] == prepared + 1L && counters[2] == substeps + steps,
                    "One requested step did not prepare and solve exactly one shared PG frame");
            steppedCee = ceeState();
            helper.assertTrue(steppedCee.getLong("ApiAcceptedSubsteps")
                            - frozenCee.getLong("ApiAcceptedSubsteps") == steps,
                    "One requested step advanced custom CEE history a different number of times than PG substeps");
            // A step request must advance the simulation while leaving the server frozen.
            helper.assertTrue(helper.getLevel().getServer().tickRateManager().isFrozen(),
                    "One requested step unexpectedly unfroze the server");
            stage = 4;
        }

        /**
         * The step's gameplay commit is checked one frame after its solve, then every baseline is
         * advanced by exactly one step before the frozen state is checked again.
         */
        private void captureSteppedCommit() {
            steppedApi = apiState();
            steppedCommits = steppedApi.getLong("CommitCount") - frozenApi.getLong("CommitCount");
            helper.assertTrue(steppedCommits == 1L,
                    "One requested step did not deliver exactly one API gameplay commit");
            helper.assertTrue(steppedApi.getDouble("StoredVoltage")
                            > frozenApi.getDouble("StoredVoltage"),
                    "One requested step did not advance the charging API capacitor");
            DeviceResults reading = ElectricalMeasurements.read(helper.getLevel(), capacitor);
            // While paused, the public query must report NOT_READY with no storage state instead
            // of returning the last solved frame.
            helper.assertTrue(reading.status() == MeasurementStatus.NOT_READY
                            && reading.state("storage").isEmpty(),
                    "Paused API query exposed a stale numerical frame");
            prepared += 1L;
            committed += 1L;
            // The config is read again here so the substep baseline matches the step verified in
            // the previous stage.
            substeps += ModdedConfigs.server().electricity.solver.multiTicks.get();
            frozenGameTime += 1L;
            assertFrozen(steppedApi, steppedCee, prepared, committed, substeps, frozenGameTime,
                    "After one tick step");
            stage = 5;
            stageFrames = 0;
        }

        /**
         * After the step, ten more frames must pass with nothing changing before the server is
         * unfrozen.
         */
        private void verifyPausedAfterStep() {
            assertFrozen(steppedApi, steppedCee, prepared, committed, substeps, frozenGameTime,
                    "Paused after one tick step");
            if (++stageFrames < 10) return;
            command("tick unfreeze");
            stage = 6;
            stageFrames = 0;
        }

        /**
         * Gives the resumed server three frames, then requires fresh commits, fresh CEE history
         * and valid readings again.
         */
        private void verifyResumed() {
            if (++stageFrames < 3) return;
            helper.assertTrue(apiState().getLong("CommitCount") > steppedApi.getLong("CommitCount"),
                    "Unfreezing did not resume API commits");
            helper.assertTrue(ceeState().getLong("ApiAcceptedSubsteps")
                            > steppedCee.getLong("ApiAcceptedSubsteps"),
                    "Unfreezing did not resume custom CEE accepted history");
            DeviceResults reading = ElectricalMeasurements.read(helper.getLevel(), capacitor);
            helper.assertTrue(reading.status() == MeasurementStatus.VALID,
                    "Unfreezing did not restore public API readings");
            ElementState.Capacitor history = (ElementState.Capacitor) reading.state("storage").orElseThrow();
            // The storage voltage reported by the API must equal the add-on's saved NBT exactly,
            // not merely approximately.
            helper.assertTrue(history.voltageVolts() == apiState().getDouble("StoredVoltage"),
                    "Resumed API result and owning add-on NBT disagree about committed storage");
            meters.assertAvailable("After unfreeze");
            DynamicGameTests.audit(helper);
            LogUtils.getLogger().info("API_PAUSE_PASSED: frozenCallbacks={}; steppedCommits={}; resumed=true; pausedMeasurementsUnavailable=true",
                    frozenCallbacks, steppedCommits);
            // Cleanup precedes succeed so the server is already unfrozen and the listeners are
            // detached when the test is marked passed.
            cleanup();
            helper.succeed();
        }

        /**
         * Checks that the given snapshots, the three counters and game time all still match
         * expectations and that meters report nothing while frozen.
         */
        private void assertFrozen(CompoundTag api,
                                  CompoundTag cee,
                                  long expectedPrepared,
                                  long expectedCommitted,
                                  long expectedSubsteps,
                                  long expectedGameTime,
                                  String context) {
            sameApi(api, apiState(), context);
            sameCee(cee, ceeState(), context);
            long[] actual = counters();
            // Records any preparations beyond the expected count before the assertion below fails
            // on them; a passing run therefore logs zero.
            frozenCallbacks += Math.max(0L, actual[0] - expectedPrepared);
            helper.assertTrue(actual[0] == expectedPrepared
                            && actual[1] == expectedCommitted
                            && actual[2] == expectedSubsteps,
                    context + " changed preparation, gameplay commits, or electrical substeps");
            helper.assertTrue(helper.getLevel().getGameTime() == expectedGameTime,
                    context + " unexpectedly advanced game time");
            meters.assertUnavailable(context);
        }

        /**
         * Full saved NBT of the capacitor block entity, compared key by key in sameApi.
         */
        private CompoundTag apiState() {
            BlockEntity entity = helper.getLevel().getBlockEntity(capacitor);
            helper.assertTrue(entity != null, "API capacitor block entity vanished");
            return entity.saveWithoutMetadata(helper.getLevel().registryAccess());
        }

        /**
         * Writes the attachment into a fresh tag on each call, so each snapshot is independent of
         * later ones.
         */
        private CompoundTag ceeState() {
            CompoundTag tag = new CompoundTag();
            attachment.write(tag, false, helper.getLevel().registryAccess());
            return tag;
        }

        private void sameApi(CompoundTag before, CompoundTag after, String context) {
            // Only these keys are compared; Objects.equals treats a key missing from both tags as
            // unchanged.
            for (String key : new String[]{"StoredVoltage", "StoredCurrent", "CommitCount", "WWPGExampleStateVersion"}) {
                helper.assertTrue(Objects.equals(before.get(key), after.get(key)),
                        context + " changed API " + key);
            }
        }

        private void sameCee(CompoundTag before, CompoundTag after, String context) {
            for (String key : new String[]{"ApiStoredVoltage", "ApiAcceptedSubsteps", "ApiStateVersion"}) {
                helper.assertTrue(Objects.equals(before.get(key), after.get(key)),
                        context + " changed CEE " + key);
            }
        }

        /**
         * Returns prepared, committed and substeps in that order; a status without the expected
         * pattern fails the test.
         */
        private long[] counters() {
            Matcher matcher = COUNTERS.matcher(Bridges.get(helper.getLevel()).status());
            helper.assertTrue(matcher.find(), "Electrical lifecycle diagnostic counters are unavailable");
            return new long[]{
                    Long.parseLong(matcher.group(1)),
                    Long.parseLong(matcher.group(2)),
                    Long.parseLong(matcher.group(3))
            };
        }

        /**
         * Runs the text as a server-sourced command; the result is not checked here, so callers
         * assert the tick manager state afterwards.
         */
        private void command(String text) {
            MinecraftServer server = helper.getLevel().getServer();
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), text);
        }

        /**
         * Safe to call repeatedly; stopping any pending step and unfreezing keeps later tests from
         * inheriting a paused server.
         */
        private void cleanup() {
            if (closed) return;
            closed = true;
            ServerTickRateManager manager = helper.getLevel().getServer().tickRateManager();
            manager.stopStepping();
            manager.setFrozen(false);
            NeoForge.EVENT_BUS.unregister(ticking);
            NeoForge.EVENT_BUS.unregister(stopping);
        }
    }
}
