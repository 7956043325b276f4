/*
 * Makes a PowerGrid electrical network report zero for any node value while the network is paused
 * for restoration, unless the server schedule is preparing. It also reports zero instead of NaN or
 * infinite solver output. The network's per-instance pause epoch is stored here for
 * RestorationCoordinator.PauseMarker. A node whose stored index matches is read straight from the
 * solver state vector. Any other node goes through the network's own tryGetValue.
 */
package org.zalmeren.wwpg.mixin;

import java.util.List;

import org.zalmeren.wwpg.bridge.RestorationCoordinator;
import org.zalmeren.wwpg.bridge.ServerElectricalSchedule;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.node.INode;
import org.patryk3211.powergrid.electricity.sim.solver.IMNA;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = ElectricalNetwork.class, remap = false)
public abstract class PgRestorationValueMixin implements RestorationCoordinator.PauseMarker {
    /**
     * Each network instance keeps its own epoch, and it is set and read through the two marker
     * methods.
     */
    @Unique private long wwpg$pauseEpoch;
    @Shadow private IMNA mna;
    @Shadow protected List<INode> nodes;
    @Shadow protected abstract Double tryGetValue(INode node);

    @Override public long wwpg$pauseEpoch() { return wwpg$pauseEpoch; }
    @Override public void wwpg$pauseEpoch(long epoch) { wwpg$pauseEpoch = epoch; }

    @Overwrite
    public double getValue(INode node) {
        if (RestorationCoordinator.paused((ElectricalNetwork) (Object) this) && !ServerElectricalSchedule.preparing()) return 0D;
        if (mna == null) return 0D;
        int index = node.getIndex();
        // The index is used only when it is in range and that list slot holds this exact node
        // instance. A stale or foreign index falls through to tryGetValue.
        if (index >= 0 && index < nodes.size() && nodes.get(index) == node) {
            double value = mna.stateVector().safe_get(index, 0);
            // A diverged solve can leave NaN or infinity in the state vector, and that is reported
            // as 0.
            return Double.isFinite(value) ? value : 0D;
        }
        Double value = tryGetValue(node);
        return value == null || !Double.isFinite(value) ? 0D : value;
    }
}
