/*
 * Checks that CIO's inverter runs through WWPG's adapter and that CIO's grid couplers are inert,
 * each test on a fresh MeterWorld server. The mods are loaded once for the class, after
 * CioMod.install has put CIO's mod root in front of the loader, so the adapter is registered
 * before any test runs. The first test solves an inverter on a CEE resistor, reads the phase's
 * RMS, then rolls one tick back through the phase's checkpoint. The second test follows a coupler
 * from a refused placement to an existing block that sits in series in a PG loop and carries no
 * current.
 */
package org.zalmeren.wwpg.meters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.cio.createinteroperable.bridge.InteroperableCouplerBlock;
import com.cio.createinteroperable.bridge.InteroperableCouplerBlockEntity;
import com.cio.createinteroperable.inverter.cee.InverterDevice;
import com.george_vi.electroenergetics.CEEBlocks;
import com.george_vi.electroenergetics.devices.device.DevicesSavedData;
import com.george_vi.electroenergetics.foundation.device.DeviceGeometry;
import com.george_vi.electroenergetics.foundation.device.ElectricalDeviceBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.zalmeren.wwpg.api.cee.CeeStateCheckpoint;
import org.zalmeren.wwpg.compat.cio.CioPhaseSourceAccess;
import org.zalmeren.wwpg.extension.CeeAdapters;

/**
 * Job T6: with CIO installed at the verified version, its inverter's phases are solved through WWPG's adapter
 * (checkpoint and rollback through CioPhaseSourceAccess); CIO's grid couplers cannot be placed, say so in their
 * tooltips, and keep two passive terminals that carry nothing.
 */
class CioInverterTest {
    private static final InteractionHand MAIN = MeterWorld.MAIN;
    /** CIO's inverter has no block of its own here: an add-on block for one with a 100 V peak. */
    private static final Block INVERTER = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("lampaddon", "inverter"), new ElectricalDeviceBlock<InverterDevice>() {
                // Hands the block CEE's four-node layout; the inverter test wires nodes 0 and 3
                // only.
                @Override
                public Map<Integer, Vec3> getNodePositions(Level level, BlockPos pos, BlockState state) { return DeviceGeometry.FOUR_NODES; }

                // Each placement builds a new InverterDevice at that position, and the expected
                // RMS of 100 / √2 (about 70.7 V) in the solve test rests on the 100 passed here.
                @Override
                public InverterDevice createDevice(BlockPos pos, BlockState state) { return new InverterDevice(pos, 100); }
            });
    /**
     * All three fields are replaced by start() before every test, so no test sees another's blocks
     * or wires.
     */
    private MeterWorld world;
    private ServerLevel level;
    private MeterWorld.Aiming player;

    @BeforeAll
    static void load() {
        // Must run before loadMods: the adapter check in the solve test holds only when this
        // version matches the one the adapter accepts, as CioVersionTest shows for any other.
        CioMod.install("0.1.240-experimental");
        ModLoader.loadMods();
    }

    @BeforeEach
    void start() {
        world = new MeterWorld();
        level = world.level;
        player = world.player;
    }

    @AfterEach
    void stop() {
        // Stops this test's server so the next test starts from an empty world.
        world.server.stopServer();
    }

    @Test
    void inverterIsSolvedThroughTheAdapter() {
        // Registration happens during loadMods in load(); without it the phase would not be solved
        // through the adapter.
        assertTrue(CeeAdapters.registered(InverterDevice.PhaseSource.class));
        BlockPos inverter = new BlockPos(0, 64, 0), load = new BlockPos(3, 64, 0);
        world.place(INVERTER, inverter);
        world.place(CEEBlocks.RESISTOR.get(), load);
        // The inverter's node 0 feeds the resistor's node 0, and the next wire returns from the
        // resistor's node 1 to inverter node 3, so the resistor sits between nodes 0 and 3.
        world.ceeWire(inverter, 0, load, 0);
        world.ceeWire(load, 1, inverter, 3);
        // Three ticks give the placements and wires time to join a circuit and be solved at least
        // once.
        world.ticks(3);
        // The device is looked up by position in CEE's saved devices, and the cast holds because
        // the custom block creates InverterDevice.
        InverterDevice device = (InverterDevice) DevicesSavedData.load(level).get(inverter);
        // A sine of 100 V peak across 100 ohm behind 0.05 ohm: its RMS over whole ticks.
        assertEquals(100 / Math.sqrt(2), device.getRmsVoltage(0), 1.5);

        // A checkpoint taken through the access restores the phase's state after a solved tick.
        InverterDevice.PhaseSource phase = device.phase(0);
        // Kept as the reference for the rollback: the later checks need these entries to still
        // hold the pre-tick values after another tick has run.
        double[] before = phase.terminal();
        // The cast holds only when CioPhaseSourceAccess is applied to the phase class; the
        // checkpoint records the phase's state at this moment.
        CeeStateCheckpoint checkpoint = ((CioPhaseSourceAccess) phase).wwpg$checkpoint();
        world.ticks(1);
        // Proves the extra tick changed the first entry, without which the restore check below
        // would pass trivially.
        assertNotEquals(before[0], phase.terminal()[0]);
        // Restoring has to bring back both entries, which the next two assertions check.
        checkpoint.restore();
        assertEquals(before[0], phase.terminal()[0]);
        assertEquals(before[1], phase.terminal()[1]);
    }

    @Test
    void gridCouplersAreDisabled() {
        BlockPos coupler = new BlockPos(0, 64, 0);
        // A player cannot place one, and its item says why.
        ItemStack item = new ItemStack(new BlockItem(InteroperableCouplerBlock.INSTANCE, new Item.Properties()));
        // The coupler item is built directly around the block, since the test does not rely on a
        // registered item for it.
        player.setItemInHand(MAIN, item);
        // The click targets the coupler position with the top face and its centre as the hit
        // point, just as MeterWorld.place does.
        item.useOn(new UseOnContext(player, MAIN, MeterWorld.hit(coupler, Vec3.atCenterOf(coupler))));
        // The block must still be absent, so the placement was refused rather than delayed.
        assertFalse(level.getBlockState(coupler).is(InteroperableCouplerBlock.INSTANCE));
        // The refusal is reported on the action bar with the same key the tooltip uses.
        assertEquals("wwpg.cio.coupler_disabled", player.getActionBarMessage().getString());
        assertTrue(item.getTooltipLines(player).stream().anyMatch(line -> line.getString().equals("wwpg.cio.coupler_disabled")));

        // One already in the world keeps two passive terminals: a PG source across it drives nothing.
        level.setBlockAndUpdate(coupler, InteroperableCouplerBlock.INSTANCE.defaultBlockState());
        // Setting the block state directly puts a coupler in the world without the item, and that
        // is the only way one can exist here.
        var entity = (InteroperableCouplerBlockEntity) level.getBlockEntity(coupler);
        var behaviour = entity.getElectricBehaviour();
        // Exactly terminals 0 and 1 exist; a third terminal would mean the coupler still has its
        // active side.
        assertTrue(behaviour.hasTerminal(0) && behaviour.hasTerminal(1) && !behaviour.hasTerminal(2));
        BlockPos source = new BlockPos(0, 64, 4), resistor = new BlockPos(4, 64, 4);
        world.place(ModdedBlocks.VOLTAGE_SOURCE, source);
        world.place(ModdedBlocks.RESISTOR, resistor);
        // The loop runs from source 0 to resistor 0, from resistor 1 into coupler 0, and out of
        // coupler 1 back to source 1, so any current must pass through the coupler.
        world.pgWire(source, 0, resistor, 0);
        world.pgWire(resistor, 1, coupler, 0);
        world.pgWire(coupler, 1, source, 1);
        world.ticks(3);
        // No transfer object exists, so the coupler moves no power between grids.
        assertNull(entity.getTransfer());
        // With the coupler in series and conducting nothing, the resistor has 0 V across it even
        // though the source drives the loop.
        assertEquals(0, world.volts(resistor), 1e-6);
        List<Component> goggles = new ArrayList<>();
        // Returning true means the goggle overlay is shown, and the list check below proves the
        // disabled key is its only line.
        assertTrue(entity.addToGoggleTooltip(goggles, false));
        assertEquals(List.of("wwpg.cio.coupler_disabled"), goggles.stream().map(Component::getString).toList());
    }
}
