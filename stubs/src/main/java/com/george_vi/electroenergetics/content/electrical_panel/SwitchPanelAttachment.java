/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.electrical_panel;

import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;

import net.minecraft.world.ItemInteractionResult;

/** A panel attachment that opens and closes its slot's branch. */
public abstract class SwitchPanelAttachment extends PanelAttachment {
    private final ElectricalProperties branch;
    private boolean closed;

    protected SwitchPanelAttachment(int slot, boolean closed) {
        super(slot);
        this.closed = closed;
        this.branch = switched(closed);
    }

    @Override
    public ElectricalProperties branch() { return branch; }

    public boolean isClosed() { return closed; }

    protected void setClosed(boolean closed) {
        this.closed = closed;
        set(branch, closed);
    }

    protected ItemInteractionResult toggle() {
        setClosed(!closed);
        return ItemInteractionResult.SUCCESS;
    }
}
