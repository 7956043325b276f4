/*
 * Declares hooks to record, initialize and clear a hazard value, with a per-tick damage limit.
 */
package org.zalmeren.wwpg.bridge;

public interface ContactHazardHistory {
	void wwpg$recordHazard(double hazard, long maxDamagePerTick);
	double wwpg$initializingHazard(long maxDamagePerTick);
	void wwpg$clearHazard();
}
