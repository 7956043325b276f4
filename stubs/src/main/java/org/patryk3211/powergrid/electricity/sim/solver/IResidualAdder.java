/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.solver;

/** Adds a value to one row of the right-hand side. */
@FunctionalInterface
public interface IResidualAdder {
    void add(int row, double value);
}
