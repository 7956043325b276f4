/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.special;

import java.util.Collection;
import java.util.List;

import org.patryk3211.powergrid.electricity.sim.node.CouplingNode;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;
import org.patryk3211.powergrid.electricity.sim.solver.IAdmittanceAdder;
import org.patryk3211.powergrid.electricity.sim.solver.IResidualAdder;
import org.patryk3211.powergrid.electricity.sim.solver.IStaticResidual;

/**
 * One end of a transmission line split between networks; the two ends agree on the line's current. The leading
 * end's unknown is the current into the line, (end voltage - far end's last voltage) / resistance; the other end's
 * unknown is the current into the line there, set to minus the leading end's last solved one.
 */
public class TransmissionLinePort extends CouplingNode implements IStaticResidual {
    private final IElectricNode node;
    private final double resistance;
    private final boolean leads;
    TransmissionLinePort partner;

    TransmissionLinePort(IElectricNode node, double resistance, boolean leads) {
        this.node = node;
        this.resistance = resistance;
        this.leads = leads;
    }

    @Override public boolean isSource() { return true; }

    @Override public Collection<IElectricNode> coupledNodes() { return List.of(node); }

    @Override public void couple(IAdmittanceAdder a) {
        a.add(node.getIndex(), index, 1);
        if (leads) {
            a.add(index, node.getIndex(), 1);
            a.add(index, index, -resistance);
        } else a.add(index, index, 1);
    }

    @Override public void addStaticResidual(IResidualAdder residual) {
        residual.add(index, leads ? partner.node.getVoltage() : -partner.getStateValue());
    }
}
