/*
 * Permits at most MAX_REJECTED_STEPS successful hold calls; after that, hold always returns false.
 */
package org.zalmeren.wwpg.bridge;

public final class InitializationWindow {
	public static final int MAX_REJECTED_STEPS = 16;

	private int rejected;

	public boolean hold() {
		if (rejected >= MAX_REJECTED_STEPS)
			return false;
		rejected++;
		return true;
	}
}
