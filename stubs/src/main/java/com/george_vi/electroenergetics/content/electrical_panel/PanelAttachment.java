/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.electrical_panel;

import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Something mounted in a slot of an electrical panel. One that switches or meters has a branch between the slot's
 * nodes 2·slot and 2·slot+1 ({@link #branch()}, null for none).
 */
public abstract class PanelAttachment {
    public static final double CLOSED_RESISTANCE = 0.001, OPEN_RESISTANCE = 1e9;
    public final int slot;

    protected PanelAttachment(int slot) { this.slot = slot; }

    /** The input voltage of the slot last tick (node 2·slot, to the circuit's reference). */
    protected double inputVoltage;

    public ElectricalProperties branch() { return null; }

    /** Takes the solved tick: the current through its branch from node 2·slot (0 without a branch). */
    public void tick(double current) {
    }

    public abstract ItemInteractionResult onInteract(ItemStack stack, Player player, InteractionHand hand, BlockHitResult hitResult);

    /** A branch that is open or closed. */
    protected static ElectricalProperties switched(boolean closed) {
        return new ElectricalProperties(closed ? CLOSED_RESISTANCE : OPEN_RESISTANCE, 0.0, 0.0);
    }

    protected static void set(ElectricalProperties branch, boolean closed) {
        branch.resistance = closed ? CLOSED_RESISTANCE : OPEN_RESISTANCE;
    }
}
