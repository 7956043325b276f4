/*
 * Checks the readings that CEE's meters and wire logic take from the solve, each on a fresh
 * MeterWorld server. The clamp tests bind a held tool to a PG wire by interacting with the wire
 * entity, then read the values that ticks write into the stack's custom data under WWPG keys.
 * clientTick plays one client use tick against CEE's global overlay and crosshair, so values set
 * there are shared across calls. The other tests place CEE batteries, a variac, connectors and a
 * buzzer and read their state after a few ticks.
 */
package org.zalmeren.wwpg.meters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.george_vi.electroenergetics.CEEBlocks;
import com.george_vi.electroenergetics.CEEItems;
import com.george_vi.electroenergetics.client.ElectricPropertiesOverlay;
import com.george_vi.electroenergetics.content.buzzer.BuzzerBlockEntity;
import com.george_vi.electroenergetics.content.creative_battery.CreativeBatteryDevice;
import com.george_vi.electroenergetics.content.variac.VariacDevice;
import com.george_vi.electroenergetics.devices.device.DevicesSavedData;
import com.george_vi.electroenergetics.simulation.infrastructure.ConnectionEntry;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.patryk3211.powergrid.electricity.devices.VoltageSourceBlockEntity;
import org.patryk3211.powergrid.electricity.wire.WireEntity;

/**
 * Job T5: meters and readings follow the solve. A clamp meter on a PG wire shows that wire's solved current, or
 * the unavailable text when the solve has none; the variac reads its own input; wire lifetime ages only wires with
 * available results; a buzzer on the server plays no sound.
 */
class MetersTest {
    private static final InteractionHand MAIN = MeterWorld.MAIN;
    private MeterWorld world;
    private ServerLevel level;
    private MeterWorld.Aiming player;

    @BeforeAll
    static void load() {
        // Mods are loaded without CioMod.install, so no CIO root is put in front of the loader.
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
        // Stops the server so each test builds its circuit in an empty world.
        world.server.stopServer();
    }

    @Test
    void clampMeterOnPgWireShowsItsSolvedCurrent() {
        BlockPos source = new BlockPos(0, 64, 0), load = new BlockPos(4, 64, 0);
        // The returned wire leaves the source's terminal 0; the clamp tests bind to it.
        WireEntity wire = pgLoop(source, load);
        ItemStack clamp = CEEItems.CLAMP_METER.asStack();
        player.setItemInHand(MAIN, clamp);
        // Interacting with the wire entity, and not with a block, is what binds the clamp and
        // starts using it.
        assertTrue(player.interactOn(wire, MAIN).consumesAction());
        assertTrue(player.isUsingItem());
        // Bound before any solve: unavailable until the server has solved the wire.
        assertEquals(wire.getUUID(), data(clamp).getUUID("WWPG_PgWire"));
        // The flag is set at binding time because no tick has run and there is no solved current
        // yet.
        assertTrue(data(clamp).getBoolean("WWPG_ReadingUnavailable"));
        // Three ticks let PG solve the loop and the clamp copy the result into the stack.
        world.ticks(3);
        // 10 V over 100 ohm and the wires' few centiohms; the client shows the stored magnitude.
        float current = data(clamp).getFloat("WWPG_Current");
        // The stored value is the wire's signed solved current, not its magnitude.
        assertEquals(wire.getWire().current(), current, 1e-6);
        // 10 V over 100 ohm plus a few centiohms of wire gives about 10 / 100.04 ≈ 0.09996 A, well
        // within 1e-3 of 0.1.
        assertEquals(0.1, Math.abs(current), 1e-3);
        assertFalse(data(clamp).getBoolean("WWPG_ReadingUnavailable"));
        // With the crosshair on the bound wire the client keeps using the clamp.
        assertTrue(clientTick(clamp, new EntityHitResult(wire)).isUsingItem());
        // The overlay receives the magnitude, so a negative stored current still reads positive.
        assertEquals(Math.abs(current), ElectricPropertiesOverlay.INSTANCE.getAmmeter(), 1e-6);

        // A broken source setting leaves the circuit without a solution.
        ((VoltageSourceBlockEntity) level.getBlockEntity(source)).setVoltage(Double.NaN);
        // Two ticks are enough for the NaN setting to reach the solve and the stored reading.
        world.ticks(2);
        assertTrue(data(clamp).getBoolean("WWPG_ReadingUnavailable"));
        // An unavailable reading is stored as NaN, never as a stale number or zero.
        assertTrue(Float.isNaN(data(clamp).getFloat("WWPG_Current")));
        clientTick(clamp, new EntityHitResult(wire));
        // clientTick first sets the overlay to -1, so NaN here was written by this tick.
        assertTrue(Float.isNaN(ElectricPropertiesOverlay.INSTANCE.getAmmeter()));
        // The overlay text shows the unavailable key in place of a number.
        assertEquals("wwpg.reading.unavailable", ElectricPropertiesOverlay.INSTANCE.ammeterText());
    }

    @Test
    void clampBindingRules() {
        BlockPos source = new BlockPos(0, 64, 0), load = new BlockPos(4, 64, 0);
        WireEntity wire = pgLoop(source, load);
        // Neither a stick without a clamp in the off hand nor another item binds.
        ItemStack stick = CEEItems.LINEMANS_STICK.asStack();
        player.setItemInHand(MAIN, stick);
        // A stick alone does not take the interaction.
        assertFalse(player.interactOn(wire, MAIN).consumesAction());
        player.setItemInHand(MAIN, CEEItems.EMPTY_SPOOL.asStack());
        // Any other item also leaves the wire unbound.
        assertFalse(player.interactOn(wire, MAIN).consumesAction());
        assertFalse(player.isUsingItem());
        // The stick's custom data must not have kept a wire binding from the refused attempts.
        assertFalse(data(stick).contains("WWPG_PgWire"));

        // A stick with a clamp in the off hand reads the wire; without the clamp it drops the binding.
        player.setItemInHand(MAIN, stick);
        // The clamp in the off hand is what lets the stick bind.
        player.setItemInHand(InteractionHand.OFF_HAND, CEEItems.CLAMP_METER.asStack());
        assertTrue(player.interactOn(wire, MAIN).consumesAction());
        world.ticks(3);
        // The reading is written onto the stick, the item in the main hand, not onto the clamp.
        assertEquals(0.1, Math.abs(data(stick).getFloat("WWPG_Current")), 1e-3);
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        // One tick without the clamp is enough for the server to end the use and drop the binding.
        world.ticks(1);
        assertFalse(player.isUsingItem());
        assertFalse(data(stick).contains("WWPG_PgWire"));

        // On the client, looking away from the bound wire ends the use.
        ItemStack clamp = CEEItems.CLAMP_METER.asStack();
        player.setItemInHand(MAIN, clamp);
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        // Binds a fresh clamp with the off hand emptied, so only the client check below can end
        // the use.
        assertTrue(player.interactOn(wire, MAIN).consumesAction());
        // The crosshair rests on the load block and not on the bound wire, so the use stops.
        assertFalse(clientTick(clamp, new BlockHitResult(Vec3.atCenterOf(load), Direction.UP, load, false)).isUsingItem());
        // CEE's own clamp meter shows a non-finite current as unavailable.
        CEEItems.CLAMP_METER.get().setMetering(Float.POSITIVE_INFINITY);
        // CEE's own setter turns a positive infinity into NaN on the overlay.
        assertTrue(Float.isNaN(ElectricPropertiesOverlay.INSTANCE.getAmmeter()));
    }

    @Test
    void variacReadsTheVoltageAtItsOwnPosition() {
        // The first device's nodes come first in CEE's circuit: a 24 V battery on a resistor.
        BlockPos first = new BlockPos(0, 64, 0), resistor = new BlockPos(2, 64, 0);
        // The second circuit is placed after the first, so the variac's nodes do not come first in
        // the circuit.
        BlockPos battery = new BlockPos(0, 64, 4), variac = new BlockPos(3, 64, 4);
        world.place(CEEBlocks.CREATIVE_BATTERY.get(), first);
        world.place(CEEBlocks.RESISTOR.get(), resistor);
        world.ceeWire(first, 0, resistor, 0);
        // The first battery runs at its default voltage, which the existing comment gives as 24 V.
        world.ceeWire(resistor, 1, first, 1);
        world.place(CEEBlocks.CREATIVE_BATTERY.get(), battery);
        ((CreativeBatteryDevice) DevicesSavedData.load(level).get(battery)).setVoltage(6);
        // The variac's input is wired across the second battery, set to 6 V.
        world.place(CEEBlocks.VARIAC.get(), variac);
        world.ceeWire(battery, 0, variac, 0);
        world.ceeWire(variac, 1, battery, 1);
        world.ticks(3);
        // Reading 6 V rather than 24 V shows the variac read its own input nodes and not the first
        // nodes of the circuit.
        assertEquals(6, ((VariacDevice) DevicesSavedData.load(level).get(variac)).getInputVoltage(), 0.01);
    }

    @Test
    void wireLifetimeAgesOnlyWiresWithAvailableResults() {
        // Two overloaded copper wires: a battery shorted through a connector, and a wire across a PG source
        // whose broken setting leaves its circuit without a solution.
        BlockPos battery = new BlockPos(0, 64, 0), connector = new BlockPos(3, 64, 0), source = new BlockPos(0, 64, 6);
        // Both battery wires end on connector node 0, so the battery is shorted through two copper
        // wires.
        world.place(CEEBlocks.CREATIVE_BATTERY.get(), battery);
        world.place(CEEBlocks.CONNECTOR.get(), connector);
        world.ceeWire(battery, 0, connector, 0);
        world.ceeWire(connector, 0, battery, 1);
        world.place(ModdedBlocks.VOLTAGE_SOURCE, source);
        // A CEE wire joins the PG source's two terminals; its circuit gets no solution once the
        // setting below is NaN.
        world.ceeWire(source, 0, source, 1);
        ((VoltageSourceBlockEntity) level.getBlockEntity(source)).setVoltage(Double.NaN);
        world.ticks(3);
        var lifetime = InfrastructureSavedData.load(level).wireLifetime;
        // The shorted wire has a solved current, so its overheating is counted.
        assertTrue(lifetime.overheatTicks(wire(battery)) > 0);
        // The wire across the unsolved source stays at zero overheat ticks.
        assertEquals(0, lifetime.overheatTicks(wire(source)));
    }

    @Test
    void serverBuzzerNeverTicksAudio() {
        BlockPos battery = new BlockPos(0, 64, 0), buzzer = new BlockPos(3, 64, 0);
        world.place(CEEBlocks.CREATIVE_BATTERY.get(), battery);
        world.place(CEEBlocks.BUZZER.get(), buzzer);
        world.ceeWire(battery, 0, buzzer, 0);
        world.ceeWire(buzzer, 1, battery, 1);
        // Four ticks give the battery time to power the buzzer.
        world.ticks(4);
        BuzzerBlockEntity entity = (BuzzerBlockEntity) level.getBlockEntity(buzzer);
        // Buzzing shows it is powered, so the zero sound count below cannot come from a dead
        // circuit.
        assertTrue(entity.isBuzzing());
        // A server-side buzzer counts no sound ticks however long it buzzes.
        assertEquals(0, entity.soundTicks());
    }

    /** PG's 10 V source on its 100 ohm resistor by two PG wires; the wire from the source's plus terminal. */
    private WireEntity pgLoop(BlockPos source, BlockPos load) {
        world.place(ModdedBlocks.VOLTAGE_SOURCE, source);
        world.place(ModdedBlocks.RESISTOR, load);
        // The return wire is laid first, so the wire that closes the loop is the one returned.
        world.pgWire(load, 1, source, 1);
        return world.pgWire(source, 0, load, 0);
    }

    /** One client use tick of the tool, held in use, while the crosshair rests on that hit; the client's player. */
    private static LocalPlayer clientTick(ItemStack tool, HitResult hit) {
        // Each call builds a new client level and player, so no use state is carried between
        // calls.
        LocalPlayer client = new LocalPlayer(new ClientLevel(Level.OVERWORLD));
        client.setItemInHand(MAIN, tool);
        client.startUsingItem(MAIN);
        assertTrue(client.isUsingItem());
        // Sets the global crosshair hit that the clamp's use tick reads.
        Minecraft.getInstance().hitResult = hit;
        // Resets the overlay so assertions see only what this tick writes.
        ElectricPropertiesOverlay.INSTANCE.setAmmeter(-1);
        // One use tick with 100 ticks of use remaining.
        CEEItems.CLAMP_METER.get().onUseTick(client.level(), client, tool, 100);
        return client;
    }

    private static CompoundTag data(ItemStack stack) {
        // Stacks without custom data give an empty tag, so missing keys read as false, zero or
        // absent, and each call reads the stack's current state.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    private ConnectionEntry wire(BlockPos pos) {
        var state = InfrastructureSavedData.load(level).wireSimulationState;
        // Picks the first connection whose first node lies at that block; orElseThrow fails the
        // test when there is none, and when several match, stream order decides.
        return state.getAllConnections().stream().filter(e -> e.getKey().node1().sourcePos().equals(pos))
                .findFirst().orElseThrow().getValue();
    }
}
