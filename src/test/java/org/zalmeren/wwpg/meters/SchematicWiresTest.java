/*
 * Checks that a Create schematic carries PG wires and that its cannon prints them again once each.
 * A block with a SchematicannonBlockEntity type is registered and bound before the mods load, so
 * placing that block creates a cannon. The test builds a PG source and load with a pair of
 * side-by-side wires and a return wire, saves them into a StructureTemplate with entities, and
 * prints it rotated at a second site. It then checks when printed wires attach, what the cannon
 * charges, the voltage at the copy, a reprint over the copy and a schematic that leaves out the
 * load.
 */
package org.zalmeren.wwpg.meters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.simibubi.create.content.schematics.SchematicItem;
import com.simibubi.create.content.schematics.cannon.SchematicannonBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockEntityTypes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.patryk3211.powergrid.collections.ModdedItems;
import org.patryk3211.powergrid.electricity.base.ElectricBlockEntity;
import org.patryk3211.powergrid.electricity.wire.BaseWireEntity;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.patryk3211.powergrid.electricity.wire.WireEntity;

/**
 * Job T7: a Create schematic saves PG wires and its cannon places them again for their wire items, each wire
 * attached only once its endpoints resolve; the cannon skips a wire whose endpoints are already joined or in flight.
 */
class SchematicWiresTest {
    /**
     * Registered during class initialization, before load() runs, so the type bound in load() can
     * name it.
     */
    private static final Block CANNON = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("lampaddon", "schematicannon"), new Block());
    /**
     * A list is used as a holder because the factory lambda needs the type it belongs to; getFirst
     * is only called when a block entity is created, after the type has been added.
     */
    private static final List<BlockEntityType<SchematicannonBlockEntity>> CANNON_TYPE = new ArrayList<>();
    private MeterWorld world;

    @BeforeAll
    static void load() {
        CANNON_TYPE.add(new BlockEntityType<>((pos, state) -> new SchematicannonBlockEntity(CANNON_TYPE.getFirst(), pos, state), Set.of(CANNON)));
        // Binding before loadMods lets placing CANNON create a cannon block entity.
        BlockEntityTypes.bind(CANNON_TYPE.getFirst());
        ModLoader.loadMods();
    }

    @BeforeEach
    void start() {
        // Each test gets a fresh server and level.
        world = new MeterWorld();
    }

    @AfterEach
    void stop() {
        // Stops the server so no printed block or wire is left for the next test.
        world.server.stopServer();
    }

    @Test
    void cannonPrintsPgWiresOnceEach() {
        // A 10 V source on a load, with two wires side by side from the source's plus terminal.
        BlockPos source = new BlockPos(0, 64, 0), load = new BlockPos(3, 64, 0);
        // At 10 V and 3 blocks apart the wires fit within one 4-wide template.
        world.place(ModdedBlocks.VOLTAGE_SOURCE, source);
        world.place(ModdedBlocks.RESISTOR, load);
        WireEntity first = world.pgWire(source, 0, load, 0);
        // A second wire with the same ends as the first; the cannon must skip it while the first
        // is in flight.
        world.pgWire(source, 0, load, 0);
        WireEntity back = world.pgWire(load, 1, source, 1);
        StructureTemplate template = new StructureTemplate();
        // The 4 by 2 by 1 box from the source spans x 0 to 3, so both blocks and the three wires
        // are saved, with entities included and air blocks left out.
        template.fillFromWorld(world.level, source, new Vec3i(4, 2, 1), true, Blocks.AIR);
        // Placed turned a quarter clockwise: the load comes to lie south of the source.
        BlockPos copy = new BlockPos(0, 64, 8), copyLoad = copy.offset(0, 0, 3);
        // The schematic is anchored at z 8, away from the originals at z 0.
        ItemStack schematic = SchematicItem.create(template, copy);
        // A quarter turn clockwise maps the load's offset (3, 0, 0) to (0, 0, 3), which is why
        // copyLoad is copy offset by 3 in z.
        schematic.set(SchematicItem.ROTATION, Rotation.CLOCKWISE_90);

        // Printed: the blocks, then the wires; the second wire of a pair is skipped while the first flies.
        SchematicannonBlockEntity cannon = cannon(new BlockPos(0, 64, 14), schematic);
        // Each printed wire is recorded on the first tick it is seen, so the checks inside run
        // once per wire.
        List<WireEntity> landed = new ArrayList<>();
        // A 40-tick cap ends the loop even if printing stalls, and the assertion after it then
        // fails.
        for (int tick = 0; tick < 40 && !cannon.isPrintingDone(); tick++) {
            world.ticks(1);
            // Only wires starting at z 8 or beyond are printed copies, since the originals start
            // at z 0.
            for (WireEntity wire : wiresFrom(copy.getZ())) {
                if (landed.contains(wire)) continue;
                // Attached only once its endpoints resolve, a tick after it landed.
                landed.add(wire);
                assertNull(wire.getWire());
                // On the tick it lands, the wire is not yet held by the terminal at its first
                // endpoint.
                assertFalse(attached((BlockWireEndpoint) wire.getEndpoint1()).contains(wire));
            }
        }
        assertTrue(cannon.isPrintingDone());
        // Three more ticks let the last landed wires resolve their endpoints and attach.
        world.ticks(3);
        // Two, not three: the duplicate was skipped while the first of its pair was in flight.
        assertEquals(2, landed.size());
        landed.forEach(wire -> assertNotNull(wire.getWire()));
        assertEquals(List.of(ModdedItems.WIRE, ModdedItems.WIRE), wireCost(cannon).stream().map(ItemStack::getItem).toList());
        // The cannon charges each printed wire its own wire count, so the paid total equals the
        // two originals' counts.
        assertEquals(first.getWireCount() + back.getWireCount(), wireCost(cannon).stream().mapToInt(ItemStack::getCount).sum());
        // The copy works as a circuit: the full 10 V appears across its load.
        assertEquals(10, world.volts(copyLoad), 0.01);

        // Printed again over the copy: its wires are joined already, so none is placed, paid or attached.
        SchematicannonBlockEntity again = cannon(new BlockPos(4, 64, 14), schematic);
        // Before the reprint the copy's terminal 0 holds exactly one wire.
        assertEquals(1, attached(new BlockWireEndpoint(copy, 0)).size());
        for (int tick = 0; tick < 40 && !again.isPrintingDone(); tick++) world.ticks(1);
        assertTrue(again.isPrintingDone());
        // No wire items are spent, since every wire in the schematic is already joined at the
        // copy.
        assertEquals(List.of(), wireCost(again));
        // Still just the two wires from the first print.
        assertEquals(2, wiresFrom(copy.getZ()).size());
        assertEquals(1, attached(new BlockWireEndpoint(copy, 0)).size());

        // A schematic without the load leaves out the wires that end there.
        template.fillFromWorld(world.level, source, new Vec3i(3, 2, 1), true, Blocks.AIR);
        // The refilled box is 3 wide, x 0 to 2, so the load at x 3 is left out of the schematic
        // printed at z 20.
        SchematicannonBlockEntity part = cannon(new BlockPos(8, 64, 14), SchematicItem.create(template, new BlockPos(0, 64, 20)));
        for (int tick = 0; tick < 40 && !part.isPrintingDone(); tick++) world.ticks(1);
        // The template still has the three wire entities, yet none of them is printed.
        assertEquals(3, template.entityInfos().size());
        // No wire lands at z 20 or beyond and none is paid, because every wire ends at or passes
        // through the missing load.
        assertEquals(0, wiresFrom(20).size() + wireCost(part).size());
    }

    private SchematicannonBlockEntity cannon(BlockPos pos, ItemStack schematic) {
        world.place(CANNON, pos);
        SchematicannonBlockEntity cannon = (SchematicannonBlockEntity) world.level.getBlockEntity(pos);
        // Gives the cannon the two blocks and 64 wires, enough to print the whole schematic once.
        cannon.inventory.addAll(List.of(new ItemStack(ModdedItems.VOLTAGE_SOURCE), new ItemStack(ModdedItems.RESISTOR),
                new ItemStack(ModdedItems.WIRE, 64)));
        // The cannon must accept the schematic or the test stops here.
        assertTrue(cannon.setSchematic(schematic));
        return cannon;
    }

    private static List<ItemStack> wireCost(SchematicannonBlockEntity cannon) {
        // Only wire stacks count, so the block items the cannon uses are left out.
        return cannon.usedItems().stream().filter(stack -> stack.getItem() == ModdedItems.WIRE).toList();
    }

    /** The wires in the world that start at that z or further south. */
    private List<WireEntity> wiresFrom(int z) {
        List<WireEntity> wires = new ArrayList<>();
        for (Entity entity : world.level.getAllEntities())
            if (entity instanceof WireEntity wire && wire.getEndpoint1() instanceof BlockWireEndpoint end && end.getPos().getZ() >= z)
                wires.add(wire);
        // The order follows the level's entity listing.
        return wires;
    }

    /** The wires a block terminal holds. */
    private Set<BaseWireEntity> attached(BlockWireEndpoint end) {
        var behaviour = ((ElectricBlockEntity) world.level.getBlockEntity(end.getPos())).getElectricBehaviour();
        // A terminal with no connections gives an empty set rather than failing.
        return behaviour.getConnections().getOrDefault(end, Set.of());
    }
}
