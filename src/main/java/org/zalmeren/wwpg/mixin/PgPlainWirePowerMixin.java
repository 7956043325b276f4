/*
 * Replaces internal power on ElectricWire with a direct resistive calculation, squared potential
 * difference times conductance. This applies only to exact ElectricWire or TransmissionLine
 * instances that have a network and a positive finite conductance. Every other case defers to the
 * inherited implementation.
 */
package org.zalmeren.wwpg.mixin;

import org.patryk3211.powergrid.electricity.sim.AbstractElectricWire;
import org.patryk3211.powergrid.electricity.sim.ElectricWire;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLine;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = ElectricWire.class, remap = false)
public abstract class PgPlainWirePowerMixin extends AbstractElectricWire
{
    /**
     * Required only because the mixin class extends AbstractElectricWire; the constructor is never
     * used to build this class.
     */
    protected PgPlainWirePowerMixin(IElectricNode first, IElectricNode second)
    {
        super(first, second);
    }

    @Override
    public double internalPower()
    {
        // A wire without a network uses the inherited calculation.
        if (network == null) return super.internalPower();

        Class<?> type = getClass();
        // Exact class checks, so subclasses of either type keep the inherited calculation.
        if (type != ElectricWire.class && type != TransmissionLine.class)
            return super.internalPower();

        double conductance = conductance();
        // Zero, negative, infinite or NaN conductance falls back to the inherited calculation.
        if (!Double.isFinite(conductance) || conductance <= 0) return super.internalPower();

        // Resistive power computed directly as V * G * V.
        double voltage = potentialDifference();
        return voltage * conductance * voltage;
    }
}
