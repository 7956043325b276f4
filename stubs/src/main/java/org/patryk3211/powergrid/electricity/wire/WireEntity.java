/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.wire;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.patryk3211.powergrid.electricity.GlobalElectricNetworks;
import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.base.ElectricBehaviour;
import org.patryk3211.powergrid.electricity.base.IElectric;
import org.patryk3211.powergrid.electricity.sim.ElectricWire;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLinePart;

/**
 * A wire that is one part in the networks, saved under its own UUID. It is made in the networks once both
 * endpoints have nodes, and is registered with the behaviours of the blocks it ends at.
 */
public class WireEntity extends BaseWireEntity {
    private ElectricWire wire;

    protected WireEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** A new wire between two endpoints, to be added to the level. */
    public static WireEntity create(Level level, IWireEndpoint first, IWireEndpoint second, double resistance) {
        WireEntity wire = HangingWireEntity.TYPE.create(level);
        wire.setEndpoint1(first);
        wire.setEndpoint2(second);
        wire.resistance = resistance;
        wire.setPos(first.getExactPosition(level).add(second.getExactPosition(level)).scale(.5));
        return wire;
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
        for (IWireEndpoint endpoint : new IWireEndpoint[]{endpoint1, endpoint2})
            if (endpoint instanceof BlockWireEndpoint block) {
                ElectricBehaviour behaviour = block.getElectricBehaviour(level);
                if (behaviour != null) behaviour.addConnection(block, this);
            }
    }

    /** Takes the part out of the networks and the wire off its blocks' behaviours. */
    private void dropWire() {
        if (wire == null) return;
        if (wire instanceof TransmissionLinePart part && part.owner == this) part.remove();
        wire = null;
        for (IWireEndpoint endpoint : new IWireEndpoint[]{endpoint1, endpoint2})
            if (endpoint instanceof BlockWireEndpoint block) {
                ElectricBehaviour behaviour = block.getElectricBehaviour(level());
                if (behaviour != null) behaviour.removeConnection(block, this);
            }
    }

    @Override public void onRemovedFromLevel() {
        dropWire();
        super.onRemovedFromLevel();
    }
}
