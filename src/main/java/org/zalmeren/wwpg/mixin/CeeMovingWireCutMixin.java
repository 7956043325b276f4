/*
 * Gives WireSimulationState a wwpg$transferCut method, declared by MovingWireCuts. It moves an
 * endpoint's existing cut from one connection's cut list to another's instead of removing and
 * recreating it. The handle's id, read through CeeCutHandleAccessor, selects the per-handle map in
 * the shadowed cutsByHandle. That map, the two cut lists and the lazy connections are updated
 * together on success; nothing changes when false is returned.
 */
package org.zalmeren.wwpg.mixin;

import com.george_vi.electroenergetics.foundation.nodes.AttachedNode;
import com.george_vi.electroenergetics.simulation.infrastructure.ConnectionEntry;
import com.george_vi.electroenergetics.simulation.infrastructure.WireSimulationState;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.zalmeren.wwpg.bridge.MovingWireCuts;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = WireSimulationState.class, remap = false)
abstract class CeeMovingWireCutMixin implements MovingWireCuts {
    /**
     * One map per cut handle, indexed by the handle's id, from each cut endpoint to its current
     * CutWireEntry.
     */
    @Shadow @Final
    private List<Map<AttachedNode, WireSimulationState.CutWireEntry>> cutsByHandle;

    @Shadow
    public abstract void reloadLazyConnections();

    @Override
    public boolean wwpg$transferCut(
        WireSimulationState.WireCutHandle handle, AttachedNode endpoint,
        ConnectionEntry source, ConnectionEntry target, float point
    ) {
        // Rejects invalid handles, moves onto the same connection, and positions that are NaN,
        // infinite or outside 0 to 1. For example, point 1.2 returns false.
        if (!handle.valid() || source == target || !Float.isFinite(point)
                || point < 0f || point > 1f) {
            return false;
        }
        var cuts = cutsByHandle.get(((CeeCutHandleAccessor) handle).wwpg$id());
        var previous = cuts.get(endpoint);
        // The recorded cut must belong to this handle and still sit in source's list; a stale or
        // foreign entry aborts the move.
        if (previous == null || previous.handle() != handle || previous.originalList() != source.cuts) {
            return false;
        }

        // A new entry is needed because each entry records the list that owns it, which is now
        // target.cuts.
        var moved = new WireSimulationState.CutWireEntry(
            endpoint, point, handle, target.cuts);
        source.cuts.remove(previous);
        target.cuts.add(moved);
        // Re-sorting keeps target's cuts ordered by their position along the wire after the
        // append.
        target.cuts.sort(Comparator.comparingDouble(WireSimulationState.CutWireEntry::point));
        // Replaces the endpoint's map entry, so a later transfer's identity check finds the moved
        // entry.
        cuts.put(endpoint, moved);
        reloadLazyConnections();
        return true;
    }
}
