/*
 * Lets the inverter adapter snapshot a phase source and hand it each substep result.
 */
package org.zalmeren.wwpg.compat.cio;

import org.zalmeren.wwpg.api.cee.CeeStateCheckpoint;
import org.zalmeren.wwpg.api.cee.CeeSubstepResult;

public interface CioPhaseSourceAccess
{
	CeeStateCheckpoint wwpg$checkpoint();
	void wwpg$accepted(CeeSubstepResult result);
}
