/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.solver;

/** Adds a value to one entry of the system matrix. */
@FunctionalInterface
public interface IAdmittanceAdder {
    void add(int row, int column, double value);
}
