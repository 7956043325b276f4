/*
 * Checks that add-ons claim blocks and block-entity types for their electrical devices through
 * ElectricalProviders during the capability event, and that a capability lookup in a level reaches
 * the claimed provider. The first test registers claims and reads them back through a ServerLevel,
 * including a provider answering null and one returning a device under another provider's ID. The
 * second test checks each refused claim, and that a refused batch leaves none of its blocks
 * claimed. Method ordering runs the claim test before the refusal test. Blocks go into the shared
 * built-in registry under distinct paths.
 */
package org.zalmeren.wwpg.api.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockEntityTypes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.zalmeren.wwpg.api.CircuitDescription;
import org.zalmeren.wwpg.api.DeviceResults;
import org.zalmeren.wwpg.api.ElectricalDevice;
import org.zalmeren.wwpg.api.Terminal;
import org.zalmeren.wwpg.api.TickContext;

/** Job A1: add-ons claim blocks for their devices during RegisterCapabilitiesEvent. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ElectricalProvidersTest {
    /**
     * Static so the block-entity factory lambda can refer to the type it is passed to; a local
     * variable cannot be read inside its own initializer.
     */
    private static BlockEntityType<BlockEntity> meterType;
    /**
     * JUnit makes a new instance for each test method, so each test registers on a fresh event.
     */
    private final RegisterCapabilitiesEvent event = new RegisterCapabilitiesEvent();

    /**
     * Registers under the addon namespace, so every path must be unique across both tests.
     */
    private static Block block(String path) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("addon", path), new Block());
    }

    private record Device(String providerId) implements ElectricalDevice {
        @Override public List<Terminal> terminals() { return List.of(); }
        @Override public CircuitDescription prepare(TickContext context) { return CircuitDescription.empty(); }
        @Override public void commit(DeviceResults results) {}
    }

    @Test
    @Order(1)
    void claimedBlocksReturnTheirProvidersDevices() {
        Block lamp = block("lamp");
        Block meter = block("meter");
        Block other = block("other");
        Device device = new Device("addon:lamps");
        ElectricalProviders.registerBlock(event, "addon:lamps", (level, pos, state, entity, context) -> device, lamp);
        // The factory reads meterType only when it builds an entity, which happens after the
        // assignment.
        meterType = new BlockEntityType<>((pos, state) -> new BlockEntity(meterType, pos, state), Set.of(meter));
        BlockEntityTypes.bind(meterType);
        // This provider claims addon:meters but builds devices tagged addon:lamps, which sets up
        // the mismatch checked below.
        ElectricalProviders.registerBlockEntity(event, "addon:meters", meterType, (entity, context) -> new Device("addon:lamps"));
        // A provider that answers null for every position.
        ElectricalProviders.registerBlock(event, "addon:other", (level, pos, state, entity, context) -> null, other);

        ServerLevel level = new ServerLevel();
        BlockPos lampPos = new BlockPos(1, 64, 1);
        BlockPos meterPos = new BlockPos(2, 64, 1);
        level.setBlockAndUpdate(lampPos, lamp.defaultBlockState());
        level.setBlockAndUpdate(meterPos, meter.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(3, 64, 1), other.defaultBlockState());

        // The lookup hands back the very object the lamp provider returned.
        assertSame(device, level.getCapability(ElectricalCapabilities.DEVICE, lampPos, null));
        assertEquals("addon:lamps", ElectricalProviders.owner(lamp).orElseThrow());
        // A provider may answer no device for a position.
        assertNull(level.getCapability(ElectricalCapabilities.DEVICE, new BlockPos(3, 64, 1), null));
        // The meter provider returned a device owned by another provider.
        IllegalStateException mismatch = assertThrows(IllegalStateException.class,
                () -> level.getCapability(ElectricalCapabilities.DEVICE, meterPos, null));
        // The lookup refuses the mismatched device with a message that names both provider IDs.
        assertTrue(mismatch.getMessage().contains("addon:meters returned device owned by addon:lamps"));
        // validate fails when the block's owner differs from the device's provider, and also when
        // the block has no owner at all.
        assertThrows(IllegalStateException.class, () -> ElectricalProviders.validate(meter, device));
        assertThrows(IllegalStateException.class, () -> ElectricalProviders.validate(block("unclaimed"), device));
    }

    @Test
    @Order(2)
    void invalidClaimsAreRefusedAndRecordNothing() {
        Block free = block("free");
        Block taken = block("taken");
        Block foreign = block("foreign");
        // taken gets an owner before the conflicting batch below.
        ElectricalProviders.registerBlock(event, "addon:first", (l, p, s, e, c) -> null, taken);
        // foreign gets a DEVICE capability directly on the event, outside ElectricalProviders, so
        // the later claim of it is refused.
        event.registerBlock(ElectricalCapabilities.DEVICE, (l, p, s, e, c) -> null, foreign);

        // Three argument refusals follow: a provider ID without a namespace, no blocks at all, and
        // the same block twice in one batch.
        assertThrows(IllegalArgumentException.class,
                () -> ElectricalProviders.registerBlock(event, "bare", (l, p, s, e, c) -> null, free));
        assertThrows(IllegalArgumentException.class,
                () -> ElectricalProviders.registerBlock(event, "addon:none", (l, p, s, e, c) -> null));
        assertThrows(IllegalArgumentException.class,
                () -> ElectricalProviders.registerBlock(event, "addon:dup", (l, p, s, e, c) -> null, free, free));
        // free is unclaimed but taken belongs to addon:first, so the whole batch fails with a
        // message naming both providers and the block.
        IllegalStateException conflict = assertThrows(IllegalStateException.class,
                () -> ElectricalProviders.registerBlock(event, "addon:second", (l, p, s, e, c) -> null, free, taken));
        assertEquals("Conflicting electrical providers addon:first and addon:second for addon:taken", conflict.getMessage());
        assertThrows(IllegalStateException.class,
                () -> ElectricalProviders.registerBlock(event, "addon:late", (l, p, s, e, c) -> null, foreign));
        // A refused batch claims none of its blocks.
        assertTrue(ElectricalProviders.owner(free).isEmpty());
        // A block-entity type valid for no blocks gives nothing to claim, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> ElectricalProviders.registerBlockEntity(event, "addon:empty",
                new BlockEntityType<>((pos, state) -> null, Set.of()), (entity, context) -> null));
    }
}
