/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.electrical_panel;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import com.george_vi.electroenergetics.devices.device.SimulatedDevice;
import com.george_vi.electroenergetics.simulation.CircuitBuilder;
import com.george_vi.electroenergetics.simulation.SimulationResults;

import net.minecraft.core.BlockPos;

/** An electrical panel: its attachments by slot, each adding its branch. */
public class ElectricalPanelDevice extends SimulatedDevice {
    public static final int SLOTS = 4;
    private final Map<Integer, PanelAttachment> attachments = new TreeMap<>();

    public ElectricalPanelDevice(BlockPos pos) { super(pos); }

    public void attach(PanelAttachment attachment) {
        if (attachment.slot < 0 || attachment.slot >= SLOTS) throw new IllegalArgumentException("No panel slot " + attachment.slot);
        attachments.put(attachment.slot, attachment);
    }

    public Map<Integer, PanelAttachment> attachments() { return Collections.unmodifiableMap(attachments); }

    @Override
    public void buildCircuit(CircuitBuilder builder) {
        for (PanelAttachment attachment : attachments.values())
            if (attachment.branch() != null)
                builder.addBranch(node(2 * attachment.slot), node(2 * attachment.slot + 1), attachment.branch(), this);
    }

    @Override
    public void finishSimulation(SimulationResults results) {
        for (PanelAttachment attachment : attachments.values()) {
            attachment.inputVoltage = results.getVoltageAt(node(2 * attachment.slot));
            double current = attachment.branch() == null ? 0
                    : results.getCurrentThrough(node(2 * attachment.slot), node(2 * attachment.slot + 1));
            attachment.tick(current);
        }
    }
}
