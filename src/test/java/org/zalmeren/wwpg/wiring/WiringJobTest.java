/*
 * Tests wiring between a PG resistor, a CEE creative battery and add-on pads, all in one server
 * world, across three cases: joins that work, joins the terminal layer must refuse, and CEE nodes
 * that follow their terminals. Each test starts its own server, places the blocks and gives the
 * `Hand` player a PG wire in the main hand. PG-side links are counted through `wires`, and
 * CEE-side links are read from `InfrastructureSavedData`. `WiringWorld.terminals` is static state
 * shared by every pad, so `stop` puts it back after each test.
 */
package org.zalmeren.wwpg.wiring;

import static net.minecraft.world.InteractionHand.MAIN_HAND;
import static net.minecraft.world.InteractionHand.OFF_HAND;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import com.george_vi.electroenergetics.CEEBlocks;
import com.george_vi.electroenergetics.CEEDataComponents;
import com.george_vi.electroenergetics.CEEItems;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.patryk3211.powergrid.electricity.base.IElectric;
import org.patryk3211.powergrid.electricity.deviceconnector.DeviceConnectorBlock;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.zalmeren.wwpg.api.LocalPoint;
import org.zalmeren.wwpg.api.Terminal;
import org.zalmeren.wwpg.extension.ApiElectric;

/**
 * Job W1: PG wires on CEE and API devices, CEE spools on PG and API terminals, and the refusals of the
 * terminal layer (device still loading, one PG terminal reached twice).
 */
class WiringJobTest {
    /** A PG resistor, a CEE battery and a pad in chunk 0,0; a far pad in chunk 1,0. */
    static final BlockPos PG = new BlockPos(2, 64, 2), CEE = new BlockPos(5, 64, 2), API = new BlockPos(8, 64, 2),
            FAR = new BlockPos(20, 64, 2);
    /**
     * Remade for every test in `world`, so no test sees another's blocks, wires or held items.
     */
    MinecraftServer server;
    ServerLevel level;
    WiringWorld.Hand hand;

    /**
     * Runs once, before any server exists, so the pad and load providers are registered before the
     * first pad is placed.
     */
    @BeforeAll
    static void load() {
        WiringWorld.loadMods();
    }

    @BeforeEach
    void world() {
        // The server must be started before `overworld()` is asked for the level the blocks go
        // into.
        server = new MinecraftServer();
        server.startServer();
        level = server.overworld();
        // PG at x 2, CEE at x 5 and API at x 8 all fall in chunk 0,0 (x 0 to 15). FAR at x 20
        // gives 20 >> 4 = 1, so it is in chunk 1,0, and unloading chunk 1,0 affects only FAR.
        level.setBlockAndUpdate(PG, ModdedBlocks.RESISTOR.defaultBlockState());
        level.setBlockAndUpdate(CEE, CEEBlocks.CREATIVE_BATTERY.get().defaultBlockState());
        level.setBlockAndUpdate(API, WiringWorld.PAD.defaultBlockState());
        level.setBlockAndUpdate(FAR, WiringWorld.PAD.defaultBlockState());
        // The player is bound to this test's level, and the PG wire in the main hand is what the
        // `hand.wire(MAIN_HAND, ...)` calls use.
        hand = new WiringWorld.Hand(level);
        hand.setItemInHand(MAIN_HAND, WiringWorld.Hand.wire());
    }

    @AfterEach
    void stop() {
        server.stopServer();
        // One test replaces the static terminal list. Without this reset, later tests would see
        // pads with only terminal b.
        WiringWorld.terminals = WiringWorld.TWO_TERMINALS;
    }

    @Test
    void playerJoinsPgCeeAndApiTerminals() {
        // These checks make sure PG sees the battery and the pad as electric through these
        // classes, so the wiring below reaches both adapters.
        assertInstanceOf(CeeElectric.class, IElectric.getAt(level, CEE));
        assertInstanceOf(ApiElectric.class, IElectric.getAt(level, API));
        // PG wire item: PG terminal 0 to CEE node 0, PG terminal 1 to API terminal 0.
        assertTrue(hand.wire(MAIN_HAND, PG, 0) && hand.wire(MAIN_HAND, CEE, 0));
        // Each join takes two clicks: the first stores an end, the second completes the wire, and
        // both must report that they acted.
        assertTrue(hand.wire(MAIN_HAND, PG, 1) && hand.wire(MAIN_HAND, API, 0));
        // The wire counts are read only after a server tick has run.
        server.tickServer();
        assertEquals(1, wires(CEE, 0));
        assertEquals(1, wires(API, 0));
        // Each of the resistor's two terminals ends up with exactly one wire, one going to CEE and
        // one to the pad.
        assertEquals(List.of(1, 1), List.of(wires(PG, 0), wires(PG, 1)));

        // CEE spool clicked 0.32 from PG terminal 1, then on CEE node 1; then on API terminal 1 and CEE node 0.
        var infrastructure = InfrastructureSavedData.load(level);
        // From here the CEE copper spool joins PG and API terminals on the CEE side instead.
        hand.setItemInHand(MAIN_HAND, WiringWorld.Hand.spool());
        Vec3 pgTerminal = new BlockWireEndpoint(PG, 1).getExactPosition(level);
        // The offset (.1, 0, .3) lies sqrt(.01 + .09) ≈ 0.32 from terminal 1, well inside the 1.5
        // reach checked in the next test, and the click resolves to terminal 1.
        hand.use(PG, pgTerminal.add(.1, 0, .3));
        hand.use(CEE, new InWorldNode(1, CEE).getPosition(level));
        assertTrue(infrastructure.isConnected(new InWorldNode(1, PG), new InWorldNode(1, CEE)));
        // The CEE node sits exactly on the PG terminal, not at the point that was clicked.
        assertEquals(pgTerminal, new InWorldNode(1, PG).getPosition(level));
        // The pad's terminal 1 is clicked at its exact point and then joined to CEE node 0.
        hand.use(API, new BlockWireEndpoint(API, 1).getExactPosition(level));
        hand.use(CEE, new InWorldNode(0, CEE).getPosition(level));
        assertTrue(infrastructure.isConnected(new InWorldNode(1, API), new InWorldNode(0, CEE)));

        // A pad whose chunk is not loaded is still loading: the stored end is refused until it is back.
        hand.setItemInHand(MAIN_HAND, WiringWorld.Hand.wire());
        // This first click stores FAR terminal 0 as the pending end of a PG wire.
        assertTrue(hand.wire(MAIN_HAND, FAR, 0));
        // FAR's chunk is unloaded, so the stored end now belongs to a device that is still
        // loading.
        level.getChunkSource().unload(1, 0);
        assertFalse(hand.wire(MAIN_HAND, PG, 0));
        // `said` also clears the message, so a later check sees only newer messages.
        assertEquals("wwpg.device.loading", hand.said());
        // Loading the chunk again brings the pad back.
        level.getChunk(1, 0);
        // The same click now succeeds, which shows the stored end survived the refusal.
        assertTrue(hand.wire(MAIN_HAND, PG, 0));
        server.tickServer();
        assertEquals(1, wires(FAR, 0));
    }

    /** makeConnection (off hand), the spool's own check, one PG terminal through a connector, reach, hanging spool. */
    @Test
    void terminalLayerRefusesWhatItMust() {
        // The main hand is emptied so that the off-hand wire is the one used for the clicks.
        hand.setItemInHand(MAIN_HAND, ItemStack.EMPTY);
        hand.setItemInHand(OFF_HAND, WiringWorld.Hand.wire());
        assertTrue(hand.wire(OFF_HAND, FAR, 0));
        // The spool selects FAR terminal 1 (CEE node 1 of FAR) before the chunk goes away.
        hand.setItemInHand(MAIN_HAND, WiringWorld.Hand.spool());
        hand.use(FAR, new BlockWireEndpoint(FAR, 1).getExactPosition(level));
        level.getChunkSource().unload(1, 0);
        // The off-hand wire's stored FAR end is refused while FAR is unloaded, just as it is with
        // the main hand.
        assertFalse(hand.wire(OFF_HAND, PG, 0));
        assertEquals("wwpg.device.loading", hand.said());
        // The spool's own check refuses with the same key.
        hand.use(PG, new BlockWireEndpoint(PG, 0).getExactPosition(level));
        assertEquals("wwpg.device.loading", hand.said());
        // After the refusal, the spool still holds its selection of FAR node 1.
        assertEquals(new InWorldNode(1, FAR), hand.getMainHandItem().get(CEEDataComponents.SELECTED_NODE));
        // After a tick, neither PG wires nor CEE connections reach the resistor's terminal 0.
        server.tickServer();
        assertEquals(0, wires(PG, 0));
        assertTrue(InfrastructureSavedData.load(level).getConnections(new InWorldNode(0, PG)).isEmpty());

        // A connector lends the resistor's terminals: its terminal 0 is the resistor's terminal 0.
        BlockPos connector = PG.relative(Direction.WEST);
        // The connector sits west of the resistor and faces east, towards it.
        level.setBlockAndUpdate(connector, ModdedBlocks.DEVICE_CONNECTOR.defaultBlockState()
                .setValue(DeviceConnectorBlock.FACING, Direction.EAST));
        hand.setItemInHand(MAIN_HAND, WiringWorld.Hand.spool());
        // Both clicks land on the same PG terminal, once through the connector and once directly,
        // so the join is refused.
        hand.use(connector, new BlockWireEndpoint(connector, 0).getExactPosition(level));
        hand.use(PG, new BlockWireEndpoint(PG, 0).getExactPosition(level));
        assertEquals("wwpg.wire.same_terminal", hand.said());
        assertFalse(InfrastructureSavedData.load(level).isConnected(new InWorldNode(0, connector), new InWorldNode(0, PG)));

        // Farther than 1.5 from every terminal of the PG block: nothing is selected.
        hand.setItemInHand(MAIN_HAND, WiringWorld.Hand.spool());
        // 1.6 below terminal 0 is beyond the 1.5 reach. The spool was replaced just before this,
        // so no earlier selection can be left on it.
        hand.use(PG, new BlockWireEndpoint(PG, 0).getExactPosition(level).add(0, -1.6, 0));
        assertNull(hand.getMainHandItem().get(CEEDataComponents.SELECTED_NODE));

        // A hanging spool whose selection is a PG terminal CEE does not hold yet keeps it and wires it.
        var hanging = new ItemStack(CEEItems.HANGING_COPPER_WIRE_SPOOL.get());
        // PG node 1 is not yet held by CEE in this test, yet the preset selection is kept and used
        // when the spool is clicked on the battery.
        hanging.set(CEEDataComponents.SELECTED_NODE, new InWorldNode(1, PG));
        hand.setItemInHand(MAIN_HAND, hanging);
        hand.use(CEE, new InWorldNode(0, CEE).getPosition(level));
        assertTrue(InfrastructureSavedData.load(level).isConnected(new InWorldNode(1, PG), new InWorldNode(0, CEE)));
    }

    /** CEE's nodes follow PG and API terminals: removal, moved and vanished terminals. */
    @Test
    void ceeNodesFollowTheirTerminals() {
        // The same instance is checked after the block changes, so it must reflect them without
        // being loaded again.
        var infrastructure = InfrastructureSavedData.load(level);
        hand.setItemInHand(MAIN_HAND, WiringWorld.Hand.spool());
        // PG terminal 1 is joined to CEE node 1.
        hand.use(PG, new BlockWireEndpoint(PG, 1).getExactPosition(level));
        hand.use(CEE, new InWorldNode(1, CEE).getPosition(level));
        // Pad terminal 0 is joined to CEE node 0, and pad terminal 1 to CEE node 1.
        for (int id = 0; id < 2; id++) {
            hand.use(API, new BlockWireEndpoint(API, id).getExactPosition(level));
            hand.use(CEE, new InWorldNode(id, CEE).getPosition(level));
        }
        // CEE node 1 holds the PG link and pad terminal 1 (2), and CEE node 0 holds pad terminal 0
        // (1), giving 3.
        assertEquals(3, infrastructure.getConnections(new InWorldNode(0, CEE)).size()
                + infrastructure.getConnections(new InWorldNode(1, CEE)).size());

        // Removing the resistor drops its node and its link, while CEE node 1 stays because the
        // pad's link still holds it.
        level.setBlockAndUpdate(PG, Blocks.AIR.defaultBlockState());
        assertFalse(infrastructure.hasNode(new InWorldNode(1, PG)));
        assertFalse(infrastructure.isConnected(new InWorldNode(1, PG), new InWorldNode(1, CEE)));
        assertTrue(infrastructure.hasNode(new InWorldNode(1, CEE)));

        // The pad's terminal b moves up and terminal a goes away.
        WiringWorld.terminals = List.of(new Terminal("b", 1, new LocalPoint(.5, 1.5, .75), .2));
        // The new terminal list takes effect on the next tick: b keeps id 1 but rises from y 1 to
        // 1.5, and a (id 0) is gone.
        server.tickServer();
        // The pad at (8, 64, 2) plus the local point (.5, 1.5, .75) gives (8.5, 65.5, 2.75).
        assertEquals(Vec3.atLowerCornerOf(API).add(.5, 1.5, .75), new InWorldNode(1, API).getPosition(level));
        // The link to CEE node 1 survives the move.
        assertTrue(infrastructure.isConnected(new InWorldNode(1, API), new InWorldNode(1, CEE)));
        // The terminal that vanished takes its CEE node and that node's link with it.
        assertFalse(infrastructure.hasNode(new InWorldNode(0, API)));
        assertFalse(infrastructure.isConnected(new InWorldNode(0, API), new InWorldNode(0, CEE)));
    }

    /**
     * Reads the PG behaviour's connection map for the block. An endpoint missing from the map
     * counts as 0 wires.
     */
    private int wires(BlockPos pos, int terminal) {
        var electric = IElectric.getAt(level, pos);
        return electric.getBehaviour(level, pos, level.getBlockState(pos)).getConnections()
                .getOrDefault(new BlockWireEndpoint(pos, terminal), Set.of()).size();
    }
}
