/*
 * Keeps a block-to-provider-ID ownership table that every capability registration made through
 * these helpers must fill in first. declare checks the ID, the target blocks and the existing
 * claims, then records the owners. Each registered capability provider is wrapped so that any
 * device it returns must report the same provider ID. validate applies the same ownership check to
 * a device obtained elsewhere, and freeze ends all further registration. All public members are
 * synchronized on the class, so OWNERS and frozen are read and written under one lock.
 */
package org.zalmeren.wwpg.api.neoforge;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.IBlockCapabilityProvider;
import net.neoforged.neoforge.capabilities.ICapabilityProvider;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.zalmeren.wwpg.api.ElectricalDevice;

/**
 * Tracks which provider owns each block's electrical capability.
 * {@link #validate} checks a returned device against the declared owner.
 */
public final class ElectricalProviders {
    /**
     * Identity map: blocks are compared by reference, and each block has at most one owner.
     */
    private static final Map<Block, String> OWNERS = new IdentityHashMap<>();
    /**
     * Set only by freeze and never cleared by the code shown; once true, every registration helper
     * throws.
     */
    private static boolean frozen;

    private ElectricalProviders() {}

    /**
     * Claims the given blocks for providerId and registers the provider for them, wrapped so that
     * every device it returns is checked against providerId.
     */
    public static synchronized void registerBlock(
            RegisterCapabilitiesEvent event,
            String providerId,
            IBlockCapabilityProvider<ElectricalDevice, Void> provider,
            Block... blocks) {
        Objects.requireNonNull(event, "event");
        Objects.requireNonNull(provider, "provider");
        Block[] targets = declare(event, providerId, blocks);
        // Registration goes to the cloned and checked targets array from declare, not the caller's
        // varargs.
        event.registerBlock(ElectricalCapabilities.DEVICE, (level, pos, state, blockEntity, context) ->
                checked(providerId, provider.getCapability(level, pos, state, blockEntity, context)), targets);
    }

    /**
     * Claims every valid block of the block entity type for providerId; a type with no valid
     * blocks fails in declare.
     */
    public static synchronized <BE extends BlockEntity> void registerBlockEntity(
            RegisterCapabilitiesEvent event,
            String providerId,
            BlockEntityType<BE> type,
            ICapabilityProvider<? super BE, Void, ElectricalDevice> provider) {
        Objects.requireNonNull(event, "event");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(provider, "provider");
        // The returned array is not needed here because NeoForge registers by type, not by block.
        declare(event, providerId, type.getValidBlocks().toArray(Block[]::new));
        event.registerBlockEntity(ElectricalCapabilities.DEVICE, type,
                (entity, context) -> checked(providerId, provider.getCapability(entity, context)));
    }

    /**
     * Validates a whole batch before claiming any block, so a failed call leaves OWNERS unchanged
     * and can be retried.
     */
    private static Block[] declare(RegisterCapabilitiesEvent event, String providerId, Block[] blocks) {
        // Registrations after freeze throw instead of adding owners.
        if (frozen) throw new IllegalStateException("WWPG electrical provider registrations are frozen");
        Objects.requireNonNull(providerId, "providerId");
        // The ID must parse as a ResourceLocation and contain a colon after at least one
        // character: "wwpg:grid" passes, while "grid" and ":grid" throw.
        if (ResourceLocation.tryParse(providerId) == null || providerId.indexOf(':') < 1) {
            throw new IllegalArgumentException("Electrical provider requires a namespaced ID: " + providerId);
        }
        Objects.requireNonNull(blocks, "blocks");
        // A copy, so the caller changing its array afterwards cannot change the set of blocks
        // claimed or registered.
        Block[] targets = blocks.clone();
        if (targets.length == 0) throw new IllegalArgumentException("Electrical provider " + providerId + " has no target blocks");
        // Identity set catches the same block listed twice in one call, which the OWNERS lookup
        // would miss because nothing is stored until the loop ends.
        Set<Block> unique = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Block block : targets) {
            Objects.requireNonNull(block, "target block");
            // For example, blocks {A, B, A} throw on the second A.
            if (!unique.add(block)) throw new IllegalArgumentException("Duplicate target block " + name(block) + " in provider " + providerId);
            String previous = OWNERS.get(block);
            if (previous != null) {
                // Sorting the two IDs makes the message the same whichever provider registered
                // first.
                String[] owners = {previous, providerId};
                Arrays.sort(owners);
                throw new IllegalStateException("Conflicting electrical providers " + owners[0] + " and " + owners[1] + " for " + name(block));
            }
            // Catches a provider attached to DEVICE directly on the event, which would have no
            // entry in OWNERS.
            if (event.isBlockRegistered(ElectricalCapabilities.DEVICE, block)) {
                throw new IllegalStateException("Provider " + providerId + " cannot claim " + name(block) +
                        ": an undeclared electrical capability provider is already registered; use ElectricalProviders registration helpers");
            }
        }
        // Reached only when every block passed, so all blocks in the batch are claimed together.
        for (Block block : targets) OWNERS.put(block, providerId);
        return targets;
    }

    /**
     * A null device means none at that position and passes through; a non-null device must report
     * exactly the declared provider ID.
     */
    private static ElectricalDevice checked(String declaredProvider, ElectricalDevice device) {
        if (device != null && !declaredProvider.equals(device.providerId())) {
            throw new IllegalStateException("Electrical provider " + declaredProvider + " returned device owned by " + device.providerId());
        }
        return device;
    }

    /** Returns the declared provider for a block, if any. */
    public static synchronized Optional<String> owner(Block block) { return Optional.ofNullable(OWNERS.get(block)); }
    /**
     * A copy, so the caller cannot change ownership and later registrations do not show up in it.
     */
    public static synchronized Set<Block> registeredBlocks() { return Set.copyOf(OWNERS.keySet()); }

    /** Checks that a returned device belongs to the block's declared provider. */
    public static synchronized void validate(Block block, ElectricalDevice device) {
        // A null device is rejected here, unlike in checked, because validation is about a device
        // actually returned.
        Objects.requireNonNull(device, "device");
        String expected = OWNERS.get(block);
        // A block with no owner means its device came from a provider that bypassed these helpers.
        if (expected == null) {
            throw new IllegalStateException("Undeclared electrical provider " + device.providerId() + " for " +
                    name(block) + "; register with ElectricalProviders during RegisterCapabilitiesEvent");
        }
        if (!expected.equals(device.providerId())) {
            throw new IllegalStateException("Electrical owner mismatch for " + name(block) +
                    ": declared " + expected + ", returned " + device.providerId());
        }
    }

    /**
     * One-way switch; afterwards registerBlock and registerBlockEntity throw in declare before
     * touching the event.
     */
    public static synchronized void freeze() { frozen = true; }
    public static synchronized boolean isFrozen() { return frozen; }

    /**
     * Uses the block's registry key for messages, such as a namespaced block ID.
     */
    private static String name(Block block) { return BuiltInRegistries.BLOCK.getKey(block).toString(); }
}
