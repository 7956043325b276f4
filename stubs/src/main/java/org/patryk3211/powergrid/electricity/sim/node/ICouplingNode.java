/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.node;

import java.util.Collection;

import org.patryk3211.powergrid.electricity.sim.solver.IAdmittanceAdder;

/** An extra unknown that ties electric nodes together by an equation of its own (a source, a transformer, ...). */
public interface ICouplingNode extends INode {
    /** The nodes it ties; null stands for ground. */
    Collection<IElectricNode> coupledNodes();

    /** Writes its matrix entries: its column into the coupled nodes' rows, its equation into its own row. */
    void couple(IAdmittanceAdder admittance);

    boolean isSource();
}
