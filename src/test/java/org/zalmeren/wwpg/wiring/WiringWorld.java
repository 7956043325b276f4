/*
 * Provides the world pieces the wiring tests use: three lampaddon blocks, two device records and a
 * player whose aim the test sets. `Pad` reads the shared `terminals` list on every call, so a test
 * that replaces the list changes every pad's terminals from then on. `Load` always declares
 * `TWO_TERMINALS` with a 50 ohm resistor between a and b, and records each committed result in
 * `LOADS` under its position. `loadMods` must queue the capability listener before the mods load.
 * `Hand.wire` sets the aim that `pick` returns, and `use` passes its hit point directly.
 */
package org.zalmeren.wwpg.wiring;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.george_vi.electroenergetics.CEEItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import org.patryk3211.powergrid.collections.ModdedItems;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.patryk3211.powergrid.electricity.wire.WireItem;
import org.zalmeren.wwpg.addon.LampAddon;
import org.zalmeren.wwpg.api.CircuitDescription;
import org.zalmeren.wwpg.api.DeviceResults;
import org.zalmeren.wwpg.api.ElectricalDevice;
import org.zalmeren.wwpg.api.ElectricalModel;
import org.zalmeren.wwpg.api.Element;
import org.zalmeren.wwpg.api.LocalPoint;
import org.zalmeren.wwpg.api.Terminal;
import org.zalmeren.wwpg.api.TickContext;
import org.zalmeren.wwpg.api.neoforge.ElectricalProviders;

/** The wiring tests' world: two add-on pad blocks whose device has the terminals in {@link #terminals}, and a player. */
final class WiringWorld {
    /**
     * The blocks are registered in the lampaddon namespace when the class first initialises, which
     * happens before `loadMods` runs.
     */
    static final Block PAD = block("pad"), OTHER_PAD = block("other_pad"), LOAD = block("load");
    /**
     * Terminals a (id 0) and b (id 1) both sit on the top face at y 1, at z .25 and .75, so they
     * are 0.5 apart.
     */
    static final List<Terminal> TWO_TERMINALS = List.of(new Terminal("a", 0, new LocalPoint(.5, 1, .25), .2),
            new Terminal("b", 1, new LocalPoint(.5, 1, .75), .2));
    /** What every pad device declares now; a test may change it. */
    static volatile List<Terminal> terminals = TWO_TERMINALS;

    /**
     * A new `Pad` is made on every lookup, and it holds no state of its own; its terminals come
     * only from `terminals`.
     */
    record Pad() implements ElectricalDevice {
        @Override public String providerId() { return "lampaddon:pads"; }
        @Override public List<Terminal> terminals() { return terminals; }
        @Override public CircuitDescription prepare(TickContext context) {
            // Declares only the terminals, with no elements between them. `commit` discards the
            // results.
            return new CircuitDescription(terminals, List.of(), List.of(), Set.of());
        }
        @Override public void commit(DeviceResults results) {}
    }

    /** The results last committed to each load. */
    static final Map<BlockPos, DeviceResults> LOADS = new ConcurrentHashMap<>();

    /** A pad with 50 ohm between its terminals. */
    record Load(BlockPos pos) implements ElectricalDevice {
        @Override public String providerId() { return "lampaddon:loads"; }
        @Override public List<Terminal> terminals() { return TWO_TERMINALS; }
        @Override public CircuitDescription prepare(TickContext context) {
            // Element r joins terminals a and b as a 50 ohm resistor.
            return new CircuitDescription(TWO_TERMINALS, List.of(), List.of(new Element("r", "a", "b", new ElectricalModel.Resistor(50))), Set.of());
        }
        /**
         * Each commit overwrites the previous result for the same position.
         */
        @Override public void commit(DeviceResults results) { LOADS.put(pos, results); }
    }

    private WiringWorld() {}

    /**
     * Each call registers a fresh plain `Block` under `lampaddon:<name>`.
     */
    private static Block block(String name) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("lampaddon", name), new Block());
    }

    /** Claims both pads for the pad device and the load for its own, then loads the mods. */
    static void loadMods() {
        // The listener must be added to `LampAddon.SETUP` before `ModLoader.loadMods`, or the
        // providers would not be registered when capabilities are set up.
        LampAddon.SETUP.add(bus -> bus.addListener(RegisterCapabilitiesEvent.class, event -> {
            // Both pad blocks use the same provider id and device. A load is built with its own
            // position so its commits are recorded under it.
            ElectricalProviders.registerBlock(event, "lampaddon:pads", (level, pos, state, entity, context) -> new Pad(), PAD, OTHER_PAD);
            ElectricalProviders.registerBlock(event, "lampaddon:loads", (level, pos, state, entity, context) -> new Load(pos), LOAD);
        }));
        ModLoader.loadMods();
    }

    /** A player whose eyes point where the test aims, as PG's wire handler reads the click from {@code pick}. */
    static final class Hand extends Player {
        /**
         * Null until `wire` first runs. `use` never changes it, so the spool paths read only their
         * context's hit point.
         */
        private BlockHitResult aim;

        Hand(Level level) {
            super(level);
        }

        @Override public HitResult pick(double distance, float partialTicks, boolean fluids) { return aim; }

        /**
         * A stack of 64 PG wires.
         */
        static ItemStack wire() { return new ItemStack(ModdedItems.WIRE, 64); }

        static ItemStack spool() { return new ItemStack(CEEItems.COPPER_WIRE_SPOOL.get()); }

        /** Right-clicks a terminal's point with the PG wire held in that hand; true when it acted. */
        boolean wire(InteractionHand hand, BlockPos pos, int terminal) {
            // Aims at the terminal's exact point on the block, hitting the top face.
            aim = new BlockHitResult(new BlockWireEndpoint(pos, terminal).getExactPosition(level()), Direction.UP, pos, false);
            var result = WireItem.useOn(this, hand, pos, Direction.UP);
            // Counts as acted only when the result both stops further evaluation and is not a
            // false result.
            return result.interruptsFurtherEvaluation() && !result.isFalse();
        }

        /** Uses the main-hand item on a point of a block. */
        void use(BlockPos pos, Vec3 point) {
            // Builds the click from the given point and block, with the top face as the side hit.
            getMainHandItem().useOn(new UseOnContext(this, InteractionHand.MAIN_HAND, new BlockHitResult(point, Direction.UP, pos, false)));
        }

        /** The key of the last action-bar message, then clears it. */
        String said() {
            Component message = getActionBarMessage();
            // Clearing the message here means the next `said` returns null unless a new message
            // arrives.
            displayClientMessage(null, true);
            // The tests compare this string with message keys such as `wwpg.device.loading`.
            return message == null ? null : message.getString();
        }
    }
}
