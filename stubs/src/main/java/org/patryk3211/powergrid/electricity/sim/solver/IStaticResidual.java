/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.solver;

/** A part that drives current or voltage: it writes its sources into the right-hand side. */
public interface IStaticResidual {
    void addStaticResidual(IResidualAdder residual);
}
