/*
 * Registers an add-on CEE property adapter and checks that the solver drives it through every
 * substep and rolls it back when a frame is rejected. A static block hooks a registration listener
 * into LampAddon.SETUP, so ModLoader.loadMods fires it, and the listener also tries two invalid
 * registrations. The test wires a creative battery to a block whose devices all share the single
 * LOAD instance. It then reads LOAD's counters after normal ticks and after a tick in which
 * afterSubstep is made to throw.
 */
package org.zalmeren.wwpg.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.george_vi.electroenergetics.CEEBlocks;
import com.george_vi.electroenergetics.devices.device.TwoTerminalDevice;
import com.george_vi.electroenergetics.foundation.device.DeviceGeometry;
import com.george_vi.electroenergetics.foundation.device.ElectricalDeviceBlock;
import com.george_vi.electroenergetics.foundation.electrical_properties.CapacitorProperties;
import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.Test;
import org.patryk3211.powergrid.collections.ModdedConfigs;
import org.zalmeren.wwpg.addon.LampAddon;
import org.zalmeren.wwpg.api.cee.CeeElectricalParameters;
import org.zalmeren.wwpg.api.cee.CeePropertyAdapter;
import org.zalmeren.wwpg.api.cee.CeeStateCheckpoint;
import org.zalmeren.wwpg.api.cee.CeeSubstepContext;
import org.zalmeren.wwpg.api.cee.CeeSubstepResult;
import org.zalmeren.wwpg.api.cee.RegisterCeePropertyAdaptersEvent;

/** Job A5: an add-on's CEE property adapter follows every substep of the solve and is rolled back with a rejected frame. */
class CeeAdaptersTest {
    /** The add-on's own CEE property: a 50 ohm load that counts the substeps it went through. */
    static final class Counted extends ElectricalProperties {
        /**
         * before counts beforeSubstep calls, accepted counts afterSubstep calls that got past the
         * failure check, and volts keeps the voltage of the last such call.
         */
        int before, accepted;
        double volts;
        Counted() { super(50, 0, 0); }
    }

    static final class CountedBlock extends ElectricalDeviceBlock<TwoTerminalDevice> {
        @Override public Map<Integer, Vec3> getNodePositions(Level level, BlockPos pos, BlockState state) { return DeviceGeometry.TWO_NODES; }
        @Override public TwoTerminalDevice createDevice(BlockPos pos, BlockState state) { return new TwoTerminalDevice(pos, LOAD); }
    }

    /**
     * Every device the block creates holds this one instance, so its counters build up across
     * ticks and the test reads them directly.
     */
    static final Counted LOAD = new Counted();
    static final CountedBlock BLOCK = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("lampaddon", "counted"), new CountedBlock());
    /** The accepted count at which the adapter fails its next after-substep call; -1 never. */
    static int failAt = -1;
    /**
     * Collects the exceptions thrown by the listener's deliberate wrong registrations, so the test
     * can check their types after loading.
     */
    static final List<RuntimeException> refused = new ArrayList<>();
    /**
     * The event is kept so the test can try to register again after it has finished firing.
     */
    static RegisterCeePropertyAdaptersEvent event;

    static final CeePropertyAdapter<Counted> ADAPTER = new CeePropertyAdapter<>() {
        // The conductance 1/50 matches the 50 ohm resistance given to the superclass.
        @Override public CeeElectricalParameters prepare(Counted load) { return new CeeElectricalParameters(1 / 50.0, 0, 0, false); }
        @Override public boolean dynamic() { return true; }
        // Copies the three fields by value now; running the returned checkpoint writes them back,
        // undoing every increment made since.
        @Override public CeeStateCheckpoint checkpoint(Counted load) {
            int before = load.before, accepted = load.accepted;
            double volts = load.volts;
            return () -> { load.before = before; load.accepted = accepted; load.volts = volts; };
        }
        @Override public void beforeSubstep(Counted load, CeeSubstepContext context) { load.before++; }
        @Override public void afterSubstep(Counted load, CeeSubstepResult result) {
            // failAt is compared with the count before it is raised, so with failAt = accepted + 2
            // two substeps succeed and the third throws.
            if (load.accepted == failAt) throw new IllegalStateException("the load failed");
            load.accepted++;
            load.volts = result.voltageVolts();
        }
    };

    static {
        // Runs during static initialisation, so the listener is already in LampAddon.SETUP when
        // the test loads the mods.
        LampAddon.SETUP.add(bus -> bus.addListener(RegisterCeePropertyAdaptersEvent.class, registration -> {
            event = registration;
            registration.register("lampaddon:counted", Counted.class, ADAPTER);
            // The first attempt adapts CapacitorProperties, a native CEE class, and the second
            // registers Counted again under a new id; each throw is caught so the listener keeps
            // going.
            for (Runnable wrong : List.<Runnable>of(
                    () -> registration.register("lampaddon:native", CapacitorProperties.class, properties -> null),
                    () -> registration.register("lampaddon:again", Counted.class, ADAPTER))) {
                try { wrong.run(); } catch (RuntimeException refusal) { refused.add(refusal); }
            }
        }));
    }

    @Test
    void adapterFollowsEverySubstepAndIsRestoredOnARejectedFrame() {
        ModLoader.loadMods();
        // Both wrong registrations must have been refused with IllegalArgumentException, in order.
        assertEquals(List.of(IllegalArgumentException.class, IllegalArgumentException.class), refused.stream().map(Object::getClass).toList());
        // Once loading is over, the stored event must refuse further registrations with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> event.register("lampaddon:late", Counted.class, ADAPTER));

        MinecraftServer server = new MinecraftServer();
        server.startServer();
        ServerLevel level = server.overworld();
        BlockPos battery = new BlockPos(0, 64, 0), load = new BlockPos(3, 64, 0);
        Play.place(level, battery, CEEBlocks.CREATIVE_BATTERY.get());
        Play.place(level, load, BLOCK);
        // Node 0 is joined to node 0 and node 1 to node 1.
        for (int node = 0; node < 2; node++) Play.spool(level, battery, node, load, node);
        Play.tick(server, 2);
        // multiTicks from the server solver config is the number of substeps per tick, so one tick
        // must add exactly that many accepted calls.
        int substeps = ModdedConfigs.server().electricity.solver.multiTicks.get(), accepted = LOAD.accepted;
        Play.tick(server, 1);
        assertEquals(accepted + substeps, LOAD.accepted);
        // Each accepted afterSubstep was preceded by one beforeSubstep, so the counts stay equal.
        assertEquals(LOAD.accepted, LOAD.before);
        assertEquals(24, LOAD.volts, .05);

        // The load fails in the middle of the next frame: the frame is rejected and the adapter is back where it began.
        accepted = LOAD.accepted;
        // For example, with accepted at 100, failAt is 102: substeps 1 and 2 raise accepted to
        // 102, the third throws, and the checkpoint restores 100.
        failAt = accepted + 2;
        Play.tick(server, 1);
        // before is also back at the frame's starting count, which shows the checkpoint undid the
        // beforeSubstep increments too.
        assertEquals(accepted, LOAD.accepted);
        assertEquals(accepted, LOAD.before);
        // Once failAt is back at -1, the next tick runs every substep normally.
        failAt = -1;
        Play.tick(server, 1);
        assertEquals(accepted + substeps, LOAD.accepted);
        // The rejected frame, committed at the start of this tick, is published to CEE as unavailable.
        var results = InfrastructureSavedData.load(level).ticker.lastResults;
        // The voltage at the load's nodes 0 and 1 reads NaN because the last committed frame is
        // the rejected one.
        assertTrue(Double.isNaN(results.getVoltageAt(load, 0, 1)), "published " + results.getVoltageAt(load, 0, 1));
        server.stopServer();
    }
}
