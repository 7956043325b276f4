/*
 * Checks a duplex cable placed with a duplex spool between bundled wire terminations. It covers
 * which clicks are refused, what placing spends and gives back, that a battery and a resistor
 * wired through its two conductors draw the expected current, and what recovering it drops.
 * Placement goes through click, which uses the held item on the top face at a block's centre. A
 * first click selects a termination and a second one connects. Results are read from the
 * infrastructure ticker's last results after a few server ticks.
 */
package org.zalmeren.wwpg.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.george_vi.electroenergetics.CEEBlocks;
import com.george_vi.electroenergetics.CEEDataComponents;
import com.george_vi.electroenergetics.CEEItems;
import com.george_vi.electroenergetics.CEEWireTypes;
import com.george_vi.electroenergetics.config.CEEConfigs;
import com.george_vi.electroenergetics.content.bundled_wire.BundledWireNodeConfigurator;
import com.george_vi.electroenergetics.content.bundled_wire.BundledWireTerminationBlock;
import com.george_vi.electroenergetics.events.datagen.CEEAdvancements;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNodeConnection;
import com.george_vi.electroenergetics.simulation.SimulationResults;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;
import com.simibubi.create.AllSoundEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.Test;

/**
 * Job T2: a duplex cable between two bundled terminations keeps its native rules and carries both conductors.
 */
class BundledWireJobTest {
    /**
     * Fields, so that click can reach the player; the level is set once the server starts.
     */
    private ServerLevel level;
    private Player player;

    @Test
    void duplexCableCarriesBothConductorsAndKeepsItsRules() {
        ModLoader.loadMods();
        MinecraftServer server = new MinecraftServer();
        server.startServer();
        level = server.overworld();
        // The connection store for this level, queried and changed throughout.
        InfrastructureSavedData infrastructure = InfrastructureSavedData.load(level);
        // a, b, c and d are each 6 apart. far is 30 from a, more than the duplex reaches.
        BlockPos a = new BlockPos(0, 64, 0), b = new BlockPos(6, 64, 0), c = new BlockPos(6, 64, 6), d = new BlockPos(0, 64, 6);
        BlockPos far = new BlockPos(30, 64, 0);
        BlockPos battery = new BlockPos(0, 64, 3), load = new BlockPos(6, 64, 3);
        for (BlockPos pos : new BlockPos[]{a, b, c, d, far})
            level.setBlockAndUpdate(pos, CEEBlocks.DUPLEX_TERMINATION.get().defaultBlockState());
        level.setBlockAndUpdate(battery, CEEBlocks.CREATIVE_BATTERY.get().defaultBlockState());
        level.setBlockAndUpdate(load, CEEBlocks.RESISTOR.get().defaultBlockState());
        player = new Player(level);
        ItemStack spool = CEEItems.DUPLEX_WIRE_SPOOL.asStack();
        // Three spools: the survival placement uses one, the placement with alternate placement on
        // uses a second, and the creative one uses none, leaving 1.
        spool.setCount(3);
        player.setItemInHand(InteractionHand.MAIN_HAND, spool);

        // A self-connection and a span over the duplex's reach play the deny sound, connect nothing and keep the
        // selection; a selection whose termination turned is dropped.
        click(a);
        assertEquals(InteractionResult.FAIL, click(a));
        assertEquals(InteractionResult.FAIL, click(far));
        // Two deny sounds: one for the self-connection, one for far.
        assertEquals(2, AllSoundEvents.DENY.playedAt(level).size());
        // Turning a after it was selected makes the next connection fail and clears the selection.
        level.setBlockAndUpdate(a, level.getBlockState(a).setValue(BundledWireTerminationBlock.ROLL, true));
        assertEquals(InteractionResult.FAIL, click(b));
        assertNull(spool.get(CEEDataComponents.SELECTED_WIRE_TERMINATION));
        level.setBlockAndUpdate(a, level.getBlockState(a).setValue(BundledWireTerminationBlock.ROLL, false));

        // A survival player spends one spool and gets an empty one back.
        click(a);
        assertEquals(InteractionResult.SUCCESS, click(b));
        // The cable's nodes at a and b; the same id is used for c and d below.
        InWorldNode cableA = new InWorldNode(0x1000, a), cableB = new InWorldNode(0x1000, b);
        assertTrue(infrastructure.isConnected(cableA, cableB));
        assertEquals(2, spool.getCount());
        // The empty spool lands in the first inventory slot.
        assertSame(CEEItems.EMPTY_SPOOL.get(), player.getInventory().items.getFirst().getItem());
        assertTrue(CEEAdvancements.CONNECT_WIRES.isAwarded(player));
        assertEquals(0x1031, BundledWireNodeConfigurator.getWireNodeFor(a, true, true, 1).id());
        // With alternate placement no empty spool comes back; a creative player keeps the spool.
        CEEConfigs.server().alternateWirePlacement.set(true);
        click(b);
        click(c);
        // Creative is switched on between the b–c and the c–d placements, so only the second of
        // them is free.
        player.getAbilities().instabuild = true;
        click(c);
        click(d);
        assertEquals(1, spool.getCount());
        // Still only the empty spool from the first placement: neither later placement added one.
        assertEquals(1, player.getInventory().items.size());
        assertTrue(infrastructure.isConnected(new InWorldNode(0x1000, c), new InWorldNode(0x1000, d)));

        // The battery drives the resistor out over conductor 1 and back over conductor 2.
        infrastructure.connect(new InWorldNode(0, battery), new InWorldNode(0x1001, a), CEEWireTypes.COPPER.get());
        infrastructure.connect(new InWorldNode(1, battery), new InWorldNode(0x1002, a), CEEWireTypes.COPPER.get());
        infrastructure.connect(new InWorldNode(0, load), new InWorldNode(0x1001, b), CEEWireTypes.COPPER.get());
        infrastructure.connect(new InWorldNode(1, load), new InWorldNode(0x1002, b), CEEWireTypes.COPPER.get());
        // Three ticks let the simulation produce results.
        for (int i = 0; i < 3; i++) server.tickServer();
        SimulationResults results = infrastructure.ticker.lastResults;
        double current = results.getCurrentThrough(new InWorldNode(0, load), new InWorldNode(1, load));
        // The expected 0.24 is 24 / 100; the tolerance of 0.002 leaves room for the drop over the
        // conductors.
        assertEquals(24 / 100.0, current, 0.002);
        // A conductor's resistance over the 6 blocks from a to b. Each conductor drops the current
        // times that, measured along the current: from a to b going out and from b to a coming
        // back.
        double conductor = CEEWireTypes.BUNDLE_CONDUCTOR.get().getResistance() * 6;
        assertEquals(current * conductor, results.getVoltageAt(new InWorldNode(0x1001, a), new InWorldNode(0x1001, b)), 1e-6);
        assertEquals(current * conductor, results.getVoltageAt(new InWorldNode(0x1002, b), new InWorldNode(0x1002, a)), 1e-6);

        // Recovering the cable gives a duplex spool and drops insulated wire.
        assertSame(CEEItems.DUPLEX_WIRE_SPOOL.get(), CEEWireTypes.DUPLEX.get().getSpooledItem());
        // Removes the cable and adds its drop to the infrastructure's drops; the newest drop is
        // checked next.
        infrastructure.removeAndDropConnection(new InWorldNodeConnection(cableA, cableB));
        assertSame(CEEItems.INSULATED_WIRE.get(), infrastructure.drops().getLast().getItem());
        assertFalse(infrastructure.isConnected(cableA, cableB));
        server.stopServer();
    }

    private InteractionResult click(BlockPos pos) {
        // Uses the held stack on the top face at the centre of pos, as a right click on that block
        // would.
        return player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }
}
