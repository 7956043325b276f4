/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.wire;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.patryk3211.powergrid.electricity.base.ElectricBehaviour;

/**
 * A wire in the world between two endpoints, saved with its chunk. Its endpoints are resolved (the wire is made
 * in the networks) on a later tick when {@link #deferEndpointResolution} is set, as after loading.
 */
public abstract class BaseWireEntity extends Entity {
    protected IWireEndpoint endpoint1;
    protected IWireEndpoint endpoint2;
    /** Ticks until the endpoints are resolved; 0 when they are not waiting. */
    protected byte deferEndpointResolution;
    protected double resistance;

    protected BaseWireEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public IWireEndpoint getEndpoint1() { return endpoint1; }

    public IWireEndpoint getEndpoint2() { return endpoint2; }

    /** Sets an end; on a server level the wire is attached to the new end's block and off the old one's. */
    public void setEndpoint1(IWireEndpoint endpoint) {
        attach(endpoint1, endpoint);
        endpoint1 = endpoint;
    }

    public void setEndpoint2(IWireEndpoint endpoint) {
        attach(endpoint2, endpoint);
        endpoint2 = endpoint;
    }

    private void attach(IWireEndpoint previous, IWireEndpoint next) {
        if (!(level() instanceof ServerLevel level) || Objects.equals(previous, next)) return;
        if (previous instanceof BlockWireEndpoint block) {
            ElectricBehaviour behaviour = block.getElectricBehaviour(level);
            if (behaviour != null) behaviour.removeConnection(block, this);
        }
        if (next instanceof BlockWireEndpoint block) {
            ElectricBehaviour behaviour = block.getElectricBehaviour(level);
            if (behaviour != null) behaviour.addConnection(block, this);
        }
    }

    public double getResistance() { return resistance; }

    /** Resolves the endpoints again on the next tick. */
    public void redeferEndpoints() { deferEndpointResolution = 1; }

    /** Makes the wire in the networks from its endpoints. */
    protected abstract void resolveEndpoints();

    @Override public void tick() {
        super.tick();
        if (deferEndpointResolution > 0 && --deferEndpointResolution == 0) resolveEndpoints();
    }

    /** Whether one end is the given block terminal. */
    public boolean isConnectedTo(BlockPos pos, int terminal) {
        BlockWireEndpoint endpoint = new BlockWireEndpoint(pos, terminal);
        return endpoint.equals(endpoint1) || endpoint.equals(endpoint2);
    }

    /** An endpoint's holder is gone, and the wire with it. */
    public void endpointRemoved(IWireEndpoint endpoint) {
        kill();
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        setEndpoint1(IWireEndpoint.load(tag.getCompound("Endpoint1")));
        setEndpoint2(IWireEndpoint.load(tag.getCompound("Endpoint2")));
        resistance = tag.getDouble("Resistance");
        deferEndpointResolution = 1;
        endpointsRead();
    }

    /** The endpoints were just read back from saved data (still inside the read). */
    protected void endpointsRead() {
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("LastKnownPos", NbtUtils.writeBlockPos(blockPosition()));
        if (endpoint1 != null) tag.put("Endpoint1", IWireEndpoint.save(endpoint1));
        if (endpoint2 != null) tag.put("Endpoint2", IWireEndpoint.save(endpoint2));
        tag.putDouble("Resistance", resistance);
    }
}
