/*
 * True only when a rejected substep lowered a positive count by exactly one.
 */
package org.zalmeren.wwpg.bridge;

public final class SubstepAcceptance
{
	private SubstepAcceptance() {}

	public static boolean settling(int before, int after, boolean accepted)
	{
		return !accepted && before > 0 && after == before - 1;
	}
}
