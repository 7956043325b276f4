/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.wire;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.patryk3211.powergrid.electricity.GlobalElectricNetworks;
import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.base.ElectricBehaviour;
import org.patryk3211.powergrid.electricity.base.IElectric;
import org.patryk3211.powergrid.electricity.sim.ElectricWire;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLinePart;
import org.patryk3211.powergrid.electricity.wire.registry.WireRegistry;

/**
 * A wire that is one part in the networks, saved under its own UUID. It is made in the networks once both
 * endpoints have nodes, and is registered with the behaviours of the blocks it ends at.
 */
public class WireEntity extends BaseWireEntity {
    private ElectricWire wire;

    private Item item = Items.AIR;
    private int wireCount;

    public WireEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** A new wire of an item's kind between two endpoints, to be added to the level; it takes a wire per block. */
    public static WireEntity create(Level level, IWireEndpoint first, IWireEndpoint second, Item item,
            WireRegistry.WireType type) {
        WireEntity wire = HangingWireEntity.TYPE.create(level);
        Vec3 from = first.getExactPosition(level), to = second.getExactPosition(level);
        wire.setEndpoint1(first);
        wire.setEndpoint2(second);
        wire.resistance = type.resistance(from.distanceTo(to));
        wire.item = item;
        wire.wireCount = Math.max(1, (int) Math.ceil(from.distanceTo(to)));
        wire.setPos(from.add(to).scale(.5));
        return wire;
    }

    /** The item the wire was laid with. */
    public Item getItem() { return item; }

    /** How many of its item the wire took. */
    public int getWireCount() { return wireCount; }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        Item saved = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(tag.getString("Item")));
        item = saved == null ? Items.AIR : saved;
        wireCount = tag.getInt("WireCount");
    }

    /** Read back on a server level, the wire takes again at once the part it left waiting when it unloaded. */
    @Override protected void endpointsRead() {
        if (!(level() instanceof ServerLevel level) || endpoint1 == null || endpoint2 == null) return;
        WorldNetworks networks = GlobalElectricNetworks.getWorldNetworks(level);
        WorldNetworks.SimpleId id = new WorldNetworks.SimpleId(getUUID());
        TransmissionLinePart waiting = networks.getPart(id);
        if (waiting == null || waiting.owner != null) return;
        wire = networks.makeTransmissionLine(endpoint1, endpoint2, this, id);
        if (wire == null) return;
        deferEndpointResolution = 0;
        attachToBehaviours(level);
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        if (id != null) tag.putString("Item", id.toString());
        tag.putInt("WireCount", wireCount);
    }

    /** The part in the networks, or null while the wire is not made. */
    public ElectricWire getWire() { return wire; }

    @Override public void onAddedToLevel() {
        super.onAddedToLevel();
        if (wire == null && deferEndpointResolution == 0) makeWire();
    }

    @Override protected void resolveEndpoints() { makeWire(); }

    /**
     * Makes the part between the endpoints. An endpoint without a node waits for a later tick, unless its block
     * is loaded and has no terminals, which ends the wire.
     */
    public void makeWire() {
        if (!(level() instanceof ServerLevel level) || isRemoved() || endpoint1 == null || endpoint2 == null) return;
        for (IWireEndpoint endpoint : new IWireEndpoint[]{endpoint1, endpoint2})
            if (!endpoint.isValid(level)) {
                if (endpoint instanceof BlockWireEndpoint block && level.hasChunkAt(block.getPos())
                        && IElectric.getAt(level, block.getPos()) == null) kill();
                else redeferEndpoints();
                return;
            }
        dropWire();
        WorldNetworks networks = GlobalElectricNetworks.getWorldNetworks(level);
        wire = networks.makeTransmissionLine(endpoint1, endpoint2, this, new WorldNetworks.SimpleId(getUUID()));
        if (wire == null) {
            redeferEndpoints();
            return;
        }
        attachToBehaviours(level);
    }

    private void attachToBehaviours(Level level) {
        for (IWireEndpoint endpoint : new IWireEndpoint[]{endpoint1, endpoint2})
            if (endpoint instanceof BlockWireEndpoint block) {
                ElectricBehaviour behaviour = block.getElectricBehaviour(level);
                if (behaviour != null) behaviour.addConnection(block, this);
            }
    }

    /** Takes the part out of the networks and the wire off its blocks' behaviours. */
    private void dropWire() {
        if (wire instanceof TransmissionLinePart part && part.owner == this) part.remove();
        wire = null;
        detachFromBehaviours();
    }

    /** Unloaded with its chunk: the part stays in the networks without an owner, waiting under its id. */
    private void releaseWire() {
        if (wire instanceof TransmissionLinePart part && part.owner == this) part.owner = null;
        wire = null;
        detachFromBehaviours();
    }

    private void detachFromBehaviours() {
        for (IWireEndpoint endpoint : new IWireEndpoint[]{endpoint1, endpoint2})
            if (endpoint instanceof BlockWireEndpoint block) {
                ElectricBehaviour behaviour = block.getElectricBehaviour(level());
                if (behaviour != null) behaviour.removeConnection(block, this);
            }
    }

    @Override public void onRemovedFromLevel() {
        RemovalReason reason = getRemovalReason();
        if (reason != null && !reason.shouldDestroy()) releaseWire();
        else dropWire();
        super.onRemovedFromLevel();
    }
}
