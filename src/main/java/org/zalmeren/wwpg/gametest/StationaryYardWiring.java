/*
 * Builds the wiring stations of the stationary yard: one station per native wire material, a
 * duplex-cable station feeding a 12 V bulb, and a station for lineman decorations on a wire. Each
 * station is laid out at once, while its powering, cabling and item use are queued on
 * yard.configure as deferred steps. Each station also registers a check through yard.check that
 * reads the saved wire infrastructure and the metered lamp voltage. All placement, feeding,
 * metering and assertions go through the shared StationaryYardStations instance, including its
 * game-test helper.
 */
package org.zalmeren.wwpg.gametest;

import com.george_vi.electroenergetics.CEEBlocks;
import com.george_vi.electroenergetics.CEEItems;
import com.george_vi.electroenergetics.CEERegistries;
import com.george_vi.electroenergetics.CEEWireInteractionBehaviours;
import com.george_vi.electroenergetics.CEEWireTypes;
import com.george_vi.electroenergetics.content.bundled_wire.BundledWireTerminationBlock;
import com.george_vi.electroenergetics.content.wire.interaction.WireInteractionBehaviour;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNodeConnection;
import com.george_vi.electroenergetics.foundation.nodes.NodeConnectionPoint;
import com.george_vi.electroenergetics.simulation.WireType;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;
import com.george_vi.electroenergetics.simulation.infrastructure.WireData;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;

import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.patryk3211.powergrid.collections.ModdedItems;
import org.patryk3211.powergrid.electricity.base.IElectric;
import org.patryk3211.powergrid.electricity.electricswitch.SwitchBlockEntity;
import org.patryk3211.powergrid.electricity.light.fixture.AbstractLightFixtureBlockEntity;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;

/** Wire-family, duplex, bulb, and wire attachment stations. */
final class StationaryYardWiring {
    /**
     * Shared yard context. Its helper h, station factory, configure queue and check registration
     * are used by every method here.
     */
    private final StationaryYardStations yard;

    StationaryYardWiring(StationaryYardStations yard) { this.yard = yard; }

    /**
     * Lays out the three station groups in a fixed order, so the stations are registered in this
     * order too.
     */
    void build() {
        families();
        duplex();
        attachments();
    }

    /** Identity and physics of each native wire material. */
    private void families() {
        // Each material gets its own station, powered from a 10 V source through a PG switch into
        // a CEE indicator bulb.
        GameTestHelper h = yard.h;
        List<WireType> types = List.of(CEEWireTypes.COPPER.get(), CEEWireTypes.STANDARD.get(),
                CEEWireTypes.HEAVILY_INSULATED.get(), CEEWireTypes.CREATIVE.get(), CEEWireTypes.IRON.get(),
                CEEWireTypes.IRON_BUS.get(), CEEWireTypes.IRON_RAIL.get(), CEEWireTypes.ELECTRUM.get(),
                CEEWireTypes.GLASS_INSULATOR.get());
        for (WireType type : types) {
            ResourceLocation id = CEERegistries.WIRE_TYPE.getKey(type);
            // A material counts as decorative if it says so or if its resistance is at least
            // 1.0e10. Such a material is then expected to leave the lamp at about 0 V instead of
            // 10 V.
            boolean decorative = type.isDecorative() || type.getResistance() >= 1.0e10D;
            StationaryYardStations.Station s = yard.station(id.getPath().replace('_', ' ') + " wire",
                    List.of(id.toString()),
                    decorative ? "Insulator: lamp OFF" : "10 V: lamp lights",
                    decorative ? "Carries no power" : "Feed stops the lamp",
                    "Spool / cutter demo",
                    decorative
                            ? "Glass insulation passes essentially no power in CEE 1.1.3. Its dark lamp and "
                                    + "near-zero meter reading are expected. The hanging-insulator item can also "
                                    + "create a loose native endpoint on a PG terminal."
                            : "The native wire carries power from a PG switch into a CEE lamp. Recover it using "
                                    + "an empty spool or cutters, then reconnect with its matching CEE spool. "
                                    + "Colored variants use dye in the offhand.");
            yard.feed(s, true);
            yard.block(s.device(), CEEBlocks.INDICATOR_BULB.get());
            yard.prepareMeter(s);
            // The native wire runs from node 1 at the switch block to node 0 at the bulb block.
            // The same two nodes are later used to look up the saved connection.
            InWorldNode a = new InWorldNode(1, s.control());
            InWorldNode b = new InWorldNode(0, s.device());
            // Kept outside the deferred step so the check can find this same connection in the
            // saved data.
            InWorldNodeConnection connection = new InWorldNodeConnection(a, b);
            yard.configure.add(() -> {
                yard.source(s.source(), 10.0D);
                ((SwitchBlockEntity) h.getLevel().getBlockEntity(s.control())).setState(true);
                // Source node 0 goes to switch node 0, and source node 1 goes to bulb node 1. The
                // native wire between switch node 1 and bulb node 0 is then the only link that
                // closes the loop through the lamp.
                ShowroomTools.wire(h, s.source(), 0, s.control(), 0, true);
                ShowroomTools.wire(h, s.source(), 1, s.device(), 1, true);
                // Place the wire as a survival player would, by using its spool on both nodes.
                Player player = h.makeMockPlayer(GameType.SURVIVAL);
                // The stack holds one spool. Using it on the first node starts the wire, and using
                // it on the second finishes it and uses up the stack.
                ItemStack spool = new ItemStack(type.getSpooledItem());
                player.setItemInHand(InteractionHand.MAIN_HAND, spool);
                for (InWorldNode node : List.of(a, b)) {
                    // Each click must report a consuming action. The hit uses the node's world
                    // position with an upward face and the node's source block.
                    h.assertTrue(spool.getItem().useOn(new UseOnContext(
                            player, InteractionHand.MAIN_HAND, new BlockHitResult(
                                    node.getPosition(h.getLevel()), Direction.UP, node.sourcePos(), false)))
                            .consumesAction(), "Yard native spool rejected " + id);
                }
                // An empty stack proves the spool was spent on a finished wire rather than left
                // half placed.
                h.assertTrue(spool.isEmpty(), "Yard wire consumed no spool: " + id);
                yard.blockMeter(s, s.device(), 0, 1, 10.0D);
            });
            yard.check(s, () -> {
                // The saved connection must exist and keep the very WireType instance it was
                // placed with; the comparison is by identity, not by equality.
                WireData data = InfrastructureSavedData.load(h.getLevel()).getConnectionData(connection);
                h.assertTrue(data != null && data.wireType() == type, "Native family cable lost identity: " + id);
                // Decorative wires must read 0 V within 1e-5. Conducting wires must read 10 V
                // within 1e-2, so resistive loss is allowed only up to that tolerance.
                ShowroomTools.near(h, ShowroomTools.volts(h, s.device(), 0, 1),
                        decorative ? 0.0D : 10.0D, decorative ? 1.0e-5D : 1.0e-2D, "Native wire family " + id);
            });
        }
    }

    /**
     * A 12 V feed reaches a PG light fixture through a switch and a duplex cable between two CEE
     * terminations. The check rebuilds the expected lamp voltage from every series resistance.
     */
    private void duplex() {
        GameTestHelper h = yard.h;
        StationaryYardStations.Station s = yard.station("Duplex and 12 V bulb",
                List.of("electroenergetics:duplex_wire_termination", "electroenergetics:duplex",
                        "electroenergetics:bundle_conductor", "powergrid:lv_light_bulb"),
                "About 12 V: lamp ON", "One cable, two cores", "Feed controls light",
                "Use the duplex spool on the two terminations to reconnect the cable. Some voltage is lost in its "
                        + "wires. Measure current on a breakout wire; equal supply and return currents cancel around "
                        + "the whole cable. The spool retains CEE's native creative-only availability in 1.1.3.",
                "To replace a burned PG bulb, click once to remove it and again with a healthy bulb to install it. "
                        + "Use a 12 V bulb here; ordinary bulbs are rated for 120 V. Switch the feed OFF before repairs.");
        // This feed is created with false, unlike the other two stations in this file.
        yard.feed(s, false);
        yard.block(s.device(), ModdedBlocks.LIGHT_FIXTURE.get());
        yard.prepareMeter(s);
        // Both terminations sit four blocks south of the switch and the lamp, facing up, with roll
        // and flip off.
        BlockPos a = s.control().south(4);
        BlockPos b = s.device().south(4);
        for (BlockPos p : List.of(a, b)) {
            yard.state(p, CEEBlocks.DUPLEX_WIRE_TERMINATION.getDefaultState()
                    .setValue(BundledWireTerminationBlock.FACING, Direction.UP)
                    .setValue(BundledWireTerminationBlock.ROLL, false)
                    .setValue(BundledWireTerminationBlock.FLIP, false));
        }
        yard.configure.add(() -> {
            yard.source(s.source(), 12.0D);
            ((SwitchBlockEntity) h.getLevel().getBlockEntity(s.control())).setState(true);
            // These five wires form one loop. Source 1 runs through the switch into core 4097 at
            // a, across the cable to b, then into lamp node 0. Lamp node 1 returns through core
            // 4098 at b, across to a, and back to source node 0. Wires made with true are later
            // measured through pgResistance, and wires made with false through the CEE saved data.
            ShowroomTools.wire(h, s.source(), 1, s.control(), 0, true);
            ShowroomTools.wire(h, s.control(), 1, a, 4097, true);
            ShowroomTools.wire(h, s.source(), 0, a, 4098, false);
            ShowroomTools.wire(h, b, 4097, s.device(), 0, false);
            ShowroomTools.wire(h, b, 4098, s.device(), 1, true);
            Player player = h.makeMockPlayer(GameType.SURVIVAL);
            ItemStack spool = CEEItems.DUPLEX_WIRE_SPOOL.asStack();
            // Clicking the duplex spool on both terminations joins their 4096 nodes with the
            // cable. The check asserts exactly this connection.
            BundledWireGameTests.click(h, player, spool, a);
            BundledWireGameTests.click(h, player, spool, b);
            ItemStack bulb = ModdedItems.LV_LIGHT_BULB.asStack();
            player.setItemInHand(InteractionHand.MAIN_HAND, bulb);
            // Red dye sits in the offhand while the bulb is installed. The check below reports the
            // lamp as the red LV lamp.
            player.setItemInHand(InteractionHand.OFF_HAND, Items.RED_DYE.getDefaultInstance());
            // The swap must succeed and use up the one-bulb stack, so the fixture really holds the
            // new bulb.
            h.assertTrue(((AbstractLightFixtureBlockEntity) h.getLevel().getBlockEntity(s.device()))
                    .replaceBulb(player, InteractionHand.MAIN_HAND, bulb) && bulb.isEmpty(),
                    "Native yard LV bulb installation failed");
            yard.blockMeter(s, s.device(), 0, 1, 12.0D);
        });
        yard.check(s, () -> {
            // Without the 4096 to 4096 cable there is no path, and the voltage formula below would
            // fail on a missing connection.
            h.assertTrue(InfrastructureSavedData.load(h.getLevel()).isConnected(new InWorldNode(4096, a),
                    new InWorldNode(4096, b)), "Duplex cable is missing");
            // Every term is one element in series with the bulb: the switch, three PG wires, two
            // native breakout wires, and both cable cores. The cores are two lengths of bundle
            // conductor, which is why the factor is 2.
            var sd = InfrastructureSavedData.load(h.getLevel());
            // Expected lamp voltage from the switch and every wire in series with the bulb.
            double series = ((SwitchBlockEntity) h.getLevel().getBlockEntity(s.control())).resistance()
                    + pgResistance(s.source(), 1, s.control(), 0) + pgResistance(s.control(), 1, a, 4097)
                    + pgResistance(b, 4098, s.device(), 1)
                    + sd.getConnectionData(new InWorldNodeConnection(new InWorldNode(0, s.source()), new InWorldNode(4098, a))).getResistance()
                    + sd.getConnectionData(new InWorldNodeConnection(new InWorldNode(4097, b), new InWorldNode(0, s.device()))).getResistance()
                    + 2.0D * CEEWireTypes.BUNDLE_CONDUCTOR.get().getResistance()
                    * sd.getConnectionData(new InWorldNodeConnection(new InWorldNode(4096, a), new InWorldNode(4096, b))).length;
            double load = ((AbstractLightFixtureBlockEntity) h.getLevel().getBlockEntity(s.device())).getBulbState().resistance();
            // The lamp and the series resistance form a voltage divider. For example, a 100 ohm
            // bulb with 20 ohms in series gives 12 × 100 / 120 = 10 V, and the allowed error is
            // 0.1 %, or 0.01 V.
            double expected = 12.0D * load / (load + series);
            ShowroomTools.near(h, ShowroomTools.volts(h, s.device(), 0, 1), expected, expected * 0.001D,
                    "Duplex lamp and native series resistance");
            // Power level 1 is required in addition to the voltage. The voltage alone does not
            // show whether the fixture is lit.
            h.assertTrue(((AbstractLightFixtureBlockEntity) h.getLevel().getBlockEntity(s.device())).getPowerLevel() == 1,
                    "Native red LV lamp is dark");
        });
    }

    /**
     * Returns the resistance of the PG wire that leaves endpoint first on block a and ends at
     * endpoint second on block b. It looks up the wire through a's electric behaviour and that
     * endpoint's connection list, and orElseThrow fails if no wire matches.
     */
    private double pgResistance(BlockPos a, int first, BlockPos b, int second) {
        ServerLevel level = yard.h.getLevel();
        return IElectric.getAt(level, a).getBehaviour(level, a, level.getBlockState(a))
                .getConnections().get(new BlockWireEndpoint(a, first)).stream()
                .filter(w -> w.isConnectedTo(b, second)).findFirst().orElseThrow().getResistance();
    }

    /**
     * A switched 10 V wire gets a banner and a damper hung on it with the lineman's stick. The
     * lamp must still read 10 V afterwards.
     */
    private void attachments() {
        GameTestHelper h = yard.h;
        StationaryYardStations.Station s = yard.station("Lineman decorations",
                List.of("electroenergetics:wire_damper", "electroenergetics:linemans_stick", "electroenergetics:banner",
                        "electroenergetics:damper"), "Banner and damper", "10 V: lamp stays ON", "Stick edits offhand",
                "Hold the lineman's stick in your main hand and a banner or wire damper in your offhand, then "
                        + "click the wire. Shift-click with an empty offhand to remove the attachment. Decorations "
                        + "do not change electrical power.");
        yard.feed(s, true);
        yard.block(s.device(), CEEBlocks.INDICATOR_BULB.get());
        yard.prepareMeter(s);
        // These are the same node pair that yard.switchedPair is expected to connect. The stick's
        // interactions and the attachment count both refer to this connection.
        InWorldNode a = new InWorldNode(1, s.control());
        InWorldNode b = new InWorldNode(0, s.device());
        yard.configure.add(() -> {
            yard.switchedPair(s, s.device(), 10.0D, true);
            Player player = h.makeMockPlayer(GameType.SURVIVAL);
            ItemStack stick = CEEItems.LINEMANS_STICK.asStack();
            player.setItemInHand(InteractionHand.MAIN_HAND, stick);
            player.setItemInHand(InteractionHand.OFF_HAND, Items.RED_BANNER.getDefaultInstance());
            WireInteractionBehaviour stickBehaviour = CEEWireInteractionBehaviours.LINEMANS_STICK.get();
            // The first click lands a quarter of the way along the wire and uses the banner in the
            // offhand. The damper is then placed three quarters along, so the two are at separate
            // points.
            stickBehaviour.interactWire(new NodeConnectionPoint(a, b, 0.25F), h.getLevel(), player, stick);
            player.setItemInHand(InteractionHand.OFF_HAND, CEEItems.WIRE_DAMPER.asStack());
            stickBehaviour.interactWire(new NodeConnectionPoint(a, b, 0.75F), h.getLevel(), player, stick);
        });
        yard.check(s, () -> {
            // Exactly two attachments must be saved on the connection, one per stick click, and
            // the voltage must still be 10 V within 1e-2.
            h.assertTrue(InfrastructureSavedData.load(h.getLevel()).getConnectionData(new InWorldNodeConnection(a, b))
                    .attachments().size() == 2, "Native decorations are missing");
            ShowroomTools.near(h, ShowroomTools.volts(h, s.device(), 0, 1), 10.0D, 1.0e-2D, "Decorated mixed cable");
        });
    }
}
