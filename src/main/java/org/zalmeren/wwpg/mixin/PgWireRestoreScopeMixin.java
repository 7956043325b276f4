/*
 * Gives each wire entity a single slot for a TransmissionLine handed over by WireTreeBatch. It
 * also runs the entity's save-data read inside WireTreeBatch.reading, scoped to this wire.
 */
package org.zalmeren.wwpg.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.nbt.CompoundTag;

import org.zalmeren.wwpg.experimental.WireTreeBatch;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLine;
import org.patryk3211.powergrid.electricity.wire.BaseWireEntity;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = BaseWireEntity.class, remap = false)
public abstract class PgWireRestoreScopeMixin implements WireTreeBatch.Reattachment {
    @Unique private TransmissionLine wwpg$reclaimedLine;

    @Override
    public void wwpg$reclaimedInterior(TransmissionLine line) {
        // Overwrites any line still held that has not been taken.
        wwpg$reclaimedLine = line;
    }

    @Override
    public TransmissionLine wwpg$takeReclaimedInterior() {
        // Taking the line clears the slot, so a stored line is returned once. Later calls get null
        // until a new line is stored.
        TransmissionLine line = wwpg$reclaimedLine;
        wwpg$reclaimedLine = null;
        return line;
    }

    @WrapMethod(method = "readAdditionalSaveData")
    private void wwpg$readingSavedWire(CompoundTag tag, Operation<Void> original) {
        WireTreeBatch.reading((BaseWireEntity) (Object) this, () -> original.call(tag));
    }
}
