/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.solver;

/** Runs after every solver step of a network. */
public interface IMultiHooks {
    void postMicroTick();
}
