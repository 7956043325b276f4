/*
 * When a saved wire carries the schematic defer flag and is loaded on the server, the loaded
 * endpoints go straight into the fields instead of through setEndpoint1 or setEndpoint2, and
 * resolution is re-armed. The flag is read at the head of the load, so it is known before the
 * redirected setter calls run. While the flag is pending it is written back on save, so it
 * survives a save and reload. At the end of each tick the flag is cleared once
 * deferEndpointResolution reaches 0. Client-side loads always use the normal setters.
 */
package org.zalmeren.wwpg.mixin;

import net.minecraft.nbt.CompoundTag;

import org.zalmeren.wwpg.compat.schematic.PgSchematicWires;
import org.patryk3211.powergrid.electricity.wire.BaseWireEntity;
import org.patryk3211.powergrid.electricity.wire.IWireEndpoint;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the endpoints of a schematic-placed wire unattached on the server and
 * re-arms PowerGrid's deferred endpoint resolution until that counter completes.
 */
@Mixin(value = BaseWireEntity.class, remap = false)
abstract class PgSchematicWireLoadMixin {
    @Shadow protected IWireEndpoint endpoint1;
    @Shadow protected IWireEndpoint endpoint2;
    @Shadow protected byte deferEndpointResolution;

    /**
     * Set from the saved tag on each load and cleared in tick, so it stays true across several
     * ticks while resolution is pending.
     */
    @Unique private boolean wwpg$pendingSchematicAttachment;

    @Inject(method = "readAdditionalSaveData", at = @At("HEAD"))
    private void wwpg$readSchematicAttachment(CompoundTag tag, CallbackInfo callback) {
        // This must run at HEAD, before the endpoint setters below are reached. getBoolean gives
        // false when the key is missing, so ordinary wires take the normal setter path.
        wwpg$pendingSchematicAttachment = tag.getBoolean(PgSchematicWires.DEFER_ATTACHMENT);
    }

    @Redirect(
            method = "readAdditionalSaveData",
            at = @At(value = "INVOKE", target = "Lorg/patryk3211/powergrid/electricity/wire/BaseWireEntity;setEndpoint1(Lorg/patryk3211/powergrid/electricity/wire/IWireEndpoint;)V")
    )
    private void wwpg$loadFirstEndpoint(BaseWireEntity wire, IWireEndpoint endpoint) {
        if (wwpg$pendingSchematicAttachment && !wire.level().isClientSide) {
            // Assigning the field skips setEndpoint1, so the wire is not attached now.
            // redeferEndpoints re-arms resolution for a later tick.
            endpoint1 = endpoint;
            wire.redeferEndpoints();
        } else wire.setEndpoint1(endpoint);
    }

    @Redirect(
            method = "readAdditionalSaveData",
            at = @At(value = "INVOKE", target = "Lorg/patryk3211/powergrid/electricity/wire/BaseWireEntity;setEndpoint2(Lorg/patryk3211/powergrid/electricity/wire/IWireEndpoint;)V")
    )
    private void wwpg$loadSecondEndpoint(BaseWireEntity wire, IWireEndpoint endpoint) {
        if (wwpg$pendingSchematicAttachment && !wire.level().isClientSide) {
            // Same handling as the first endpoint. If both endpoints load this way,
            // redeferEndpoints is called twice during one read.
            endpoint2 = endpoint;
            wire.redeferEndpoints();
        } else wire.setEndpoint2(endpoint);
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void wwpg$savePendingSchematicAttachment(CompoundTag tag, CallbackInfo callback) {
        // The key is written only while the flag is pending. Once the flag is cleared the key is
        // omitted, and the next load reads it as false.
        if (wwpg$pendingSchematicAttachment) tag.putBoolean(PgSchematicWires.DEFER_ATTACHMENT, true);
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void wwpg$finishSchematicAttachment(CallbackInfo callback) {
        // The flag waits for the counter to reach 0, so it keeps blocking the normal setters on
        // any reload until resolution has finished.
        if (wwpg$pendingSchematicAttachment && deferEndpointResolution == 0) wwpg$pendingSchematicAttachment = false;
    }
}
