/*
 * Adapts CIO's inverter model to the CEE substep cycle. Parameters are read straight from the
 * model, and the adapter reports itself as dynamic. Before each substep the model is ticked with
 * no node voltages. Checkpointing and substep results go through the access interface, so every
 * source handed in must implement it.
 */
package org.zalmeren.wwpg.compat.cio;

import com.george_vi.electroenergetics.simulation.electrical_properties.MicroTickingElectricalProperties;

import org.zalmeren.wwpg.api.cee.CeeElectricalParameters;
import org.zalmeren.wwpg.api.cee.CeePropertyAdapter;
import org.zalmeren.wwpg.api.cee.CeeStateCheckpoint;
import org.zalmeren.wwpg.api.cee.CeeSubstepContext;
import org.zalmeren.wwpg.api.cee.CeeSubstepResult;

public final class CioInverterAdapter implements CeePropertyAdapter<MicroTickingElectricalProperties>
{
	private static final double[] NO_VOLTAGES = new double[0];

	@Override public CeeElectricalParameters prepare(MicroTickingElectricalProperties source)
	{
		return new CeeElectricalParameters(source.conductance(), source.currentSource(),
				source.voltageSource(), source.isVoltageSource());
	}

	@Override public boolean dynamic() { return true; }

	@Override public CeeStateCheckpoint checkpoint(MicroTickingElectricalProperties source)
	{
		// Throws ClassCastException for a source lacking the interface; registration checks the
		// type before this can be reached.
		return ((CioPhaseSourceAccess) source).wwpg$checkpoint();
	}

	@Override public void beforeSubstep(MicroTickingElectricalProperties source, CeeSubstepContext context)
	{
		source.tick(NO_VOLTAGES, context.substep(), context.totalSubsteps(), 0, 1);
	}

	@Override public void afterSubstep(MicroTickingElectricalProperties source, CeeSubstepResult result)
	{
		((CioPhaseSourceAccess) source).wwpg$accepted(result);
	}
}
