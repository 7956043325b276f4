/*
 * Adds per-network state for the experimental plain-wire batch. In singleTick, the read of
 * multiHooks is intercepted. While the feature is enabled, the set is swapped for whatever a
 * lazily compiled PlainWireBatch selects. A per-tick flag records whether the swap happened. At
 * the end of the tick, the flag decides whether the step and contribution counters grow. Any
 * method that changes network structure or backend discards the compiled batch, so the next tick
 * compiles it again.
 */
package org.zalmeren.wwpg.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import java.util.Set;

import org.zalmeren.wwpg.experimental.PlainWireBatch;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.solver.IMultiHooks;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets a network swap its multi-hook set for the experimental plain-wire batch
 * during a tick and counts how often the batch was used.
 */
@Mixin(value = ElectricalNetwork.class, remap = false)
public abstract class PgPlainWireBatchMixin implements PlainWireBatch.NetworkAccess
{
    /**
     * Null means no compiled batch; it is rebuilt on the next tick that reads multiHooks.
     */
    @Unique private PlainWireBatch wwpg$wireBatch;
    /**
     * Reset at the start of every singleTick and set when the field read is redirected.
     */
    @Unique private boolean wwpg$batchSelected;
    /**
     * Number of ticks in which the batch replaced the original hook set.
     */
    @Unique private long wwpg$batchSteps;
    @Unique private long wwpg$batchContributions;
    @Unique private long wwpg$propertyContributions;

    /**
     * Also called from the wire mixin through PlainWireBatch.invalidate, so wire-level changes
     * reach this cache.
     */
    @Override
    public void wwpg$invalidateWireBatch() { wwpg$wireBatch = null; }

    @Override public long wwpg$batchedSteps() { return wwpg$batchSteps; }
    @Override public long wwpg$batchedContributions() { return wwpg$batchContributions; }
    @Override
    public long wwpg$batchedPropertyContributions() { return wwpg$propertyContributions; }

    /**
     * Runs before each listed method, so a batch compiled against the old topology never survives
     * into the changed network.
     */
    @Inject(method = {
            "setDirty", "addWire", "removeWire", "internalRemoveNode", "swapNodes",
            "makeLeaf", "removeLeaf", "populateConductanceMatrix", "clear", "cleanup",
            "switchBackend"}, at = @At("HEAD"))
    private void wwpg$discardWireBatch(CallbackInfo ci) { if (PlainWireBatch.ENABLED) wwpg$invalidateWireBatch(); }

    /**
     * Applies to every read of the multiHooks field inside singleTick, including any repeated
     * ones.
     */
    @ModifyExpressionValue(method = "singleTick", at = @At(
            value = "FIELD",
            target = "Lorg/patryk3211/powergrid/electricity/sim/ElectricalNetwork;multiHooks:Ljava/util/Set;"))
    private Set<IMultiHooks> wwpg$selectWireBatch(Set<IMultiHooks> original)
    {
        // With the feature disabled, the original set is returned and the flag stays false from
        // the HEAD reset.
        if (!PlainWireBatch.ENABLED) return original;
        if (wwpg$wireBatch == null)
            wwpg$wireBatch = PlainWireBatch.compile((ElectricalNetwork) (Object) this, original);
        Set<IMultiHooks> selected = wwpg$wireBatch.select(original);
        // Identity comparison: the batch counts as used only when select returned a different set
        // object than the original.
        wwpg$batchSelected = selected != original;
        return selected;
    }

    /**
     * Clearing here keeps a previous tick's selection from being counted again.
     */
    @Inject(method = "singleTick", at = @At("HEAD"))
    private void wwpg$beginWireBatch(CallbackInfo ci) { wwpg$batchSelected = false; }

    @Inject(method = "singleTick", at = @At("RETURN"))
    private void wwpg$countWireBatch(CallbackInfo ci)
    {
        if (wwpg$batchSelected) {
            ++wwpg$batchSteps;
            // Reads the batch's last totals; the flag guarantees the field was used this tick, so
            // the batch was compiled.
            wwpg$batchContributions += wwpg$wireBatch.lastContributions();
            wwpg$propertyContributions += wwpg$wireBatch.lastPropertyContributions();
        }
    }
}
