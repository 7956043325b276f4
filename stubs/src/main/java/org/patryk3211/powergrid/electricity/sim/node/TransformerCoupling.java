/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.node;

import java.util.Arrays;
import java.util.Collection;

import org.patryk3211.powergrid.electricity.sim.solver.IAdmittanceAdder;

/**
 * An ideal transformer: the secondary voltage is ratio times the primary one, and the primary carries ratio
 * times the secondary current. Its unknown is the secondary current.
 */
public class TransformerCoupling extends CouplingNode {
    private final IElectricNode primaryPositive, primaryNegative, secondaryPositive, secondaryNegative;
    private double ratio;

    private TransformerCoupling(double ratio, IElectricNode primaryPositive, IElectricNode primaryNegative,
            IElectricNode secondaryPositive, IElectricNode secondaryNegative) {
        this.ratio = ratio;
        this.primaryPositive = primaryPositive;
        this.primaryNegative = primaryNegative;
        this.secondaryPositive = secondaryPositive;
        this.secondaryNegative = secondaryNegative;
    }

    public static TransformerCoupling create(float ratio, IElectricNode primaryPositive, IElectricNode primaryNegative,
            IElectricNode secondaryPositive, IElectricNode secondaryNegative) {
        return new TransformerCoupling(ratio, primaryPositive, primaryNegative, secondaryPositive, secondaryNegative);
    }

    /** A new ratio; a built network is built again with it. */
    public void setRatio(float ratio) {
        this.ratio = ratio;
        if (network != null) network.setDirty();
    }

    @Override public Collection<IElectricNode> coupledNodes() {
        return Arrays.asList(primaryPositive, primaryNegative, secondaryPositive, secondaryNegative);
    }

    @Override public void couple(IAdmittanceAdder a) {
        stamp(a, primaryPositive, ratio);
        stamp(a, primaryNegative, -ratio);
        stamp(a, secondaryPositive, -1);
        stamp(a, secondaryNegative, 1);
    }

    private void stamp(IAdmittanceAdder a, IElectricNode node, double factor) {
        if (node == null) return;
        a.add(node.getIndex(), index, factor);
        a.add(index, node.getIndex(), factor);
    }
}
