/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.clamp_meter;

import com.george_vi.electroenergetics.client.ElectricPropertiesOverlay;
import com.george_vi.electroenergetics.foundation.nodes.Node;
import com.george_vi.electroenergetics.simulation.SimulationResults;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A clamp meter. While held in use it reads the current of the CEE wire nearest its user within {@link #REACH}
 * (at the wire's first piece, last solved tick) and shows its size; no wire in reach reads 0.
 */
public class ClampMeterItem extends Item {
    public static final double REACH = 3.0;

    public ClampMeterItem(Properties properties) { super(properties); }

    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remainingUseTicks) {
        if (!(level instanceof ServerLevel server)) return;
        InfrastructureSavedData infrastructure = InfrastructureSavedData.load(server);
        SimulationResults results = infrastructure.ticker.lastResults;
        if (results == null) return;
        double current = 0, distance = REACH * REACH;
        Vec3 at = user.position();
        for (var wire : infrastructure.wireSimulationState.getAllConnections()) {
            if (wire.getValue().wireData.wireType().isBundled()) continue;
            double t = wire.getKey().nearestPoint(level, at);
            double candidate = wire.getKey().pointAt(level, t).distanceToSqr(at);
            if (candidate > distance) continue;
            distance = candidate;
            Node next = wire.getValue().cuts.isEmpty() ? wire.getKey().node2() : wire.getValue().cuts.getFirst().node();
            current = results.getCurrentThrough(wire.getKey().node1(), next);
        }
        setMetering((float) Math.abs(current));
    }

    public void setMetering(float current) { ElectricPropertiesOverlay.INSTANCE.setAmmeter(current); }
}
