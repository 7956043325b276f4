/*
 * After CEE has filled its lazy connection list from the saved wire simulation state, appends
 * per-conductor connections for each duplex cable whose two end nodes carry bundled-wire ids. The
 * new entries go into the same list that was passed to loadLazyConnections, alongside whatever CEE
 * itself added.
 */
package org.zalmeren.wwpg.mixin;

import com.george_vi.electroenergetics.CEEWireTypes;
import com.george_vi.electroenergetics.foundation.nodes.DirectionalNodeConnection;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNodeConnection;
import com.george_vi.electroenergetics.simulation.WireType;
import com.george_vi.electroenergetics.simulation.infrastructure.ConnectionEntry;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;
import com.george_vi.electroenergetics.simulation.infrastructure.WireAssemblerModule;

import it.unimi.dsi.fastutil.objects.ObjectDoubleImmutablePair;
import it.unimi.dsi.fastutil.objects.ObjectDoublePair;

import java.util.List;
import java.util.Map;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Expands each duplex cable into one lazy connection per conductor. */
@Mixin(value = WireAssemblerModule.class, remap = false)
public abstract class BundledWireAssemblerMixin {
    /**
     * Shadow of the module's saved infrastructure data, which supplies both the connection map and
     * the node existence checks.
     */
    @Shadow @Final
    InfrastructureSavedData sd;

    /**
     * Injected at RETURN, so the duplex entries are appended after CEE's own entries.
     */
    @Inject(method = "loadLazyConnections", at = @At("RETURN"))
    private void wwpg$conductors(
            List<ObjectDoublePair<DirectionalNodeConnection>> lazyNodes,
            CallbackInfo callback) {
        for (Map.Entry<InWorldNodeConnection, ConnectionEntry> entry
                : this.sd.wireSimulationState.getAllConnections()) {
            if (entry.getValue().wireData.wireType()
                    != CEEWireTypes.DUPLEX.get()) {
                continue;
            }
            InWorldNodeConnection cable = entry.getKey();
            // Masking with 0xFFCF clears bits 4-5, so any side is accepted but every other bit
            // must match 0x1000. For example, 0x1020 & 0xFFCF gives 0x1000 and passes, while
            // 0x1021 gives 0x1001 and is skipped.
            if ((cable.node1().id() & 0xFFCF) != 0x1000
                    || (cable.node2().id() & 0xFFCF) != 0x1000) {
                continue;
            }
            // Each conductor gets the bundle conductor's per-length resistance times the cable
            // length, not the duplex type's own resistance.
            double resistance = CEEWireTypes.BUNDLE_CONDUCTOR.get()
                    .getResistance() * entry.getValue().wireData.length;
            // Conductors 1 and 2 are OR-ed into the low nibble of both end ids, so end id 0x1020
            // gives 0x1021 and 0x1022. A pair is added only when both of its nodes exist.
            for (int conductor = 0x1; conductor <= 0x2; ++conductor) {
                InWorldNode high = new InWorldNode(
                        cable.node1().id() | conductor,
                        cable.node1().sourcePos());
                InWorldNode low = new InWorldNode(
                        cable.node2().id() | conductor,
                        cable.node2().sourcePos());
                if (this.sd.hasNode(high) && this.sd.hasNode(low)) {
                    lazyNodes.add(new ObjectDoubleImmutablePair<>(
                            new DirectionalNodeConnection(high, low),
                            resistance));
                }
            }
        }
    }
}
