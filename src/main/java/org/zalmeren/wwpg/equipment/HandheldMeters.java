/*
 * Lets clamp-meter tools read current from power-grid wire entities by keeping a wire UUID and the
 * latest reading in the tool stack's custom data. The right-click handler checks the tool, then on
 * the server writes the binding and a first reading, and starts item use on both sides. The
 * per-tick use handler re-finds the wire by UUID in the server level and refreshes the reading, or
 * drops the binding when the tool no longer qualifies. All state lives in the stack's custom-data
 * tag, which is copied, edited and written back each time.
 */
package org.zalmeren.wwpg.equipment;

import com.george_vi.electroenergetics.content.clamp_meter.ClampMeterItem;
import com.george_vi.electroenergetics.content.linemans_stick.LinemansStickItem;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.zalmeren.wwpg.bridge.RestorationCoordinator;
import org.patryk3211.powergrid.electricity.sim.ElectricWire;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;
import org.patryk3211.powergrid.electricity.wire.BaseWireEntity;
import org.patryk3211.powergrid.electricity.wire.WireEntity;

/**
 * The server side of CEE's clamp meter on a PG wire. Using a clamp meter, or a lineman's stick with a clamp meter
 * in the off hand, on a PG wire binds the tool to that wire (custom data WWPG_PgWire). While the tool stays in use,
 * every use tick writes the wire's solved current to WWPG_Current, or NaN with WWPG_ReadingUnavailable when the
 * solve has no available result. ClampMeterClientMixin shows the stored reading.
 */
public final class HandheldMeters {
    private static final String WIRE = "WWPG_PgWire";
    private static final String CURRENT = "WWPG_Current";
    private static final String UNAVAILABLE = "WWPG_ReadingUnavailable";

    private HandheldMeters() {
    }

    /** Game-bus listener: a right click on a PG wire with a clamp binds it instead of the wire's own use. */
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof BaseWireEntity wire)) return;
        InteractionResult result = attachClamp(wire, event.getEntity(), event.getHand());
        // Only a consuming result cancels the event, so a non-clamp tool (PASS) leaves the wire's
        // own interaction untouched.
        if (!result.consumesAction()) return;
        event.setCancellationResult(result);
        event.setCanceled(true);
    }

    /**
     * Binds the clamp (or the stick with an off-hand clamp) in that hand to the wire and starts using it. The binding
     * and readings are written on the server; the client only starts the use.
     */
    public static InteractionResult attachClamp(BaseWireEntity wire, Player player, InteractionHand hand) {
        ItemStack tool = player.getItemInHand(hand);
        if (!clamp(tool, player)) return InteractionResult.PASS;
        boolean client = player.level().isClientSide();
        if (!client) {
            CompoundTag data = data(tool);
            data.putUUID(WIRE, wire.getUUID());
            read(wire, data);
            // data() returns a copy, so the edits reach the stack only through this write.
            tool.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        }
        player.startUsingItem(hand);
        return InteractionResult.sidedSuccess(client);
    }

    /**
     * Game-bus listener, each tick a tool stays in use: a bound tool takes its wire's reading. A stick whose off-hand
     * clamp has gone loses the binding and stops being used.
     */
    public static void useTick(LivingEntityUseItemEvent.Tick event) {
        LivingEntity user = event.getEntity();
        ItemStack tool = event.getItem();
        // Client-side ticks stop here, so readings are refreshed only on the server.
        if (!(user.level() instanceof ServerLevel level)) return;
        CompoundTag data = data(tool);
        // Items in use without a binding are ignored.
        if (!data.hasUUID(WIRE)) return;
        if (clamp(tool, user)) {
            // If the UUID no longer resolves to a wire entity, read gets null and stores NaN with
            // the unavailable flag, but the binding is kept.
            read(level.getEntity(data.getUUID(WIRE)) instanceof BaseWireEntity wire ? wire : null, data);
        } else {
            data.remove(WIRE);
            data.remove(CURRENT);
            data.remove(UNAVAILABLE);
            user.stopUsingItem();
        }
        // Other keys on the stack survive. When the binding was the only data, for example on a
        // stick whose clamp left the off hand, the component is removed rather than left as an
        // empty tag.
        if (data.isEmpty()) tool.remove(DataComponents.CUSTOM_DATA);
        else tool.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
    }

    private static boolean clamp(ItemStack tool, LivingEntity user) {
        // && binds tighter than ||, so a clamp meter counts in either hand, while a lineman's
        // stick counts only with a clamp meter in the off hand.
        return tool.getItem() instanceof ClampMeterItem
                || tool.getItem() instanceof LinemansStickItem && user.getOffhandItem().getItem() instanceof ClampMeterItem;
    }

    private static CompoundTag data(ItemStack tool) {
        return tool.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    private static void read(BaseWireEntity wire, CompoundTag data) {
        // A null wire, or any other BaseWireEntity subtype, fails the instanceof and reads NaN.
        double current = wire instanceof WireEntity live && live.isAlive() ? current(live.getWire()) : Double.NaN;
        // isFinite also rejects infinite currents. For example, NaN from current() stores
        // Float.NaN and sets the unavailable flag to true.
        boolean available = Double.isFinite(current);
        data.putFloat(CURRENT, available ? (float) current : Float.NaN);
        data.putBoolean(UNAVAILABLE, !available);
    }

    /**
     * The part's current in the last solve. NaN while the wire is not made, or while a network at either end is
     * missing, restoring or did not converge.
     */
    private static double current(ElectricWire part) {
        if (part == null) return Double.NaN;
        // A missing node is skipped. A node whose network is absent, paused by
        // RestorationCoordinator or not converged makes the whole reading NaN, even if the other
        // end is fine.
        for (IElectricNode node : new IElectricNode[]{part.getNode1(), part.getNode2()}) {
            if (node == null) continue;
            var network = node.getNetwork();
            if (network == null || RestorationCoordinator.paused(network) || !network.isConverged()) return Double.NaN;
        }
        return part.current();
    }
}
