/*
 * Wraps one API circuit element in exactly one native simulation object, chosen by its model: a
 * voltage-source coupling, a PN-junction wire, a transformer coupling, a controlled-source
 * coupling, or else a wire that carries a conductance plus a current. Each tick, update() resets
 * the accumulators, before() and after() bracket each substep solve, and valid()/result() or
 * rejectTick() close the tick. matches() decides whether an existing instance can take a new
 * element description. Capacitor voltage and inductor current live in storage, which after()
 * advances on each accepted substep and rejectTick() rolls back to the copy taken in update().
 */
package org.zalmeren.wwpg.extension;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.zalmeren.wwpg.api.ElectricalModel;
import org.zalmeren.wwpg.api.Element;
import org.zalmeren.wwpg.api.ElementResult;
import org.zalmeren.wwpg.api.ElementState;
import org.zalmeren.wwpg.api.TickContext;
import org.zalmeren.wwpg.bridge.PropertyCurrentSourceWire;
import org.zalmeren.wwpg.mixin.PnJunctionParametersAccessor;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.node.CouplingNode;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;
import org.patryk3211.powergrid.electricity.sim.node.TransformerCoupling;
import org.patryk3211.powergrid.electricity.sim.node.VoltageSourceCoupling;
import org.patryk3211.powergrid.electricity.sim.solver.IAdmittanceAdder;
import org.patryk3211.powergrid.electricity.sim.special.PNJunctionWire;

/**
 * Bridge from one neutral circuit element to the native stamp API.
 *
 * <p>Each substep overwrites the last value and folds it into the tick total; the tick is accepted only
 * when every one of its substeps converged.
 */
final class ApiElement {

    /**
     * The element as first built; matches() compares against it, so node names and model class
     * stay fixed for this instance while desired may change.
     */
    private final Element structure;
    /**
     * The latest element description from update(); its model parameters drive the per-substep
     * stamps.
     */
    private Element desired;
    private final IElectricNode positive;
    private final IElectricNode negative;
    /**
     * The constructor switch sets exactly one of these five native objects; current() and remove()
     * dispatch on whichever is non-null.
     */
    private PropertyCurrentSourceWire linear;
    private VoltageSourceCoupling voltage;
    private PNJunctionWire diode;
    private TransformerCoupling transformer;
    private ControlCoupling controlled;
    /**
     * Capacitor voltage in volts or inductor current in amps from the last accepted substep;
     * unused for other models.
     */
    private double storage;
    /**
     * Copy of storage taken in update(), restored by rejectTick() when the tick is discarded.
     */
    private double tickStorage;
    /**
     * Source term of the linear companion model for the current substep; the wire carries its
     * negation, and current() adds it back.
     */
    private double equivalentCurrent;
    /**
     * Running sums over the tick's accepted substeps, used for means, RMS and average power; lastV
     * and lastI keep the final sample.
     */
    private double sumV, squaresV, sumI, squaresI, sumP, lastV, lastI;
    private int samples;
    /**
     * Set on the first non-converged or non-finite substep; later after() calls in the tick then
     * record nothing.
     */
    private boolean failed;

    ApiElement(
            Element desired,
            Map<String, ? extends IElectricNode> nodes,
            ElectricalNetwork network
    ) {
        this.desired = desired;
        this.structure = desired;
        this.positive = nodes.get(desired.positiveNode());
        this.negative = nodes.get(desired.negativeNode());
        // Both voltage source kinds start at 0 V; before() sets the real value on each substep.
        switch (desired.model()) {
            case ElectricalModel.VoltageSource m ->
                    voltage = new VoltageSourceCoupling(positive, negative, 0.0f);
            case ElectricalModel.AcVoltageSource m ->
                    voltage = new VoltageSourceCoupling(positive, negative, 0.0f);
            case ElectricalModel.Diode m -> {
                diode = new PNJunctionWire(
                        m.saturationCurrentAmps(),
                        m.seriesResistanceOhms(),
                        m.temperatureCelsius(),
                        m.idealityFactor(),
                        positive,
                        negative
                );
            }
            case ElectricalModel.Transformer m -> transformer = TransformerCoupling.create(
                    (float) m.ratio(),
                    positive,
                    negative,
                    nodes.get(m.secondaryPositiveNode()),
                    nodes.get(m.secondaryNegativeNode())
            );
            case ElectricalModel.ControlledVoltageSource m -> controlled = new ControlCoupling(
                    positive,
                    negative,
                    nodes.get(m.controlPositiveNode()),
                    nodes.get(m.controlNegativeNode()),
                    m.gain(),
                    false
            );
            case ElectricalModel.ControlledCurrentSource m -> controlled = new ControlCoupling(
                    positive,
                    negative,
                    nodes.get(m.controlPositiveNode()),
                    nodes.get(m.controlNegativeNode()),
                    m.transconductanceSiemens(),
                    true
            );
            // Resistors, switches, current sources, capacitors, inductors and any other unlisted
            // model get a wire with a zero initial argument; before() sets its conductance and
            // current.
            default -> linear = new PropertyCurrentSourceWire(positive, negative, 0.0);
        }

        if (desired.model() instanceof ElectricalModel.Capacitor model) {
            storage = model.initialVoltageVolts();
        }
        if (desired.model() instanceof ElectricalModel.Inductor model) {
            storage = model.initialCurrentAmps();
        }

        // Two-terminal wires join the network through addWire, while the couplings join through
        // addNode.
        if (linear != null) {
            network.addWire(linear);
        }
        if (diode != null) {
            network.addWire(diode);
        }
        if (voltage != null) {
            network.addNode(voltage);
        }
        if (transformer != null) {
            network.addNode(transformer);
        }
        if (controlled != null) {
            network.addNode(controlled);
        }
    }

    /**
     * Reports whether this instance can serve next without being rebuilt. Terminal names, model
     * class and the resolved node objects must all match, so a node recreated under the same name
     * still fails the identity check. Transformers also compare secondary names and require both
     * resolved secondaries among the coupling's nodes. Controlled sources require the same control
     * node objects.
     */
    boolean matches(Element next, Map<String, ? extends IElectricNode> nodes) {
        return structure.positiveNode().equals(next.positiveNode())
                && structure.negativeNode().equals(next.negativeNode())
                && structure.model().getClass() == next.model().getClass()
                && positive == nodes.get(next.positiveNode())
                && negative == nodes.get(next.negativeNode())
                && switch (next.model()) {
                    case ElectricalModel.Transformer m ->
                            m.secondaryPositiveNode().equals(((ElectricalModel.Transformer) structure.model()).secondaryPositiveNode())
                                    && m.secondaryNegativeNode().equals(((ElectricalModel.Transformer) structure.model()).secondaryNegativeNode())
                                    && transformer.coupledNodes().contains(nodes.get(m.secondaryPositiveNode()))
                                    && transformer.coupledNodes().contains(nodes.get(m.secondaryNegativeNode()));
                    case ElectricalModel.ControlledVoltageSource m ->
                            controlled.matches(nodes.get(m.controlPositiveNode()), nodes.get(m.controlNegativeNode()));
                    case ElectricalModel.ControlledCurrentSource m ->
                            controlled.matches(nodes.get(m.controlPositiveNode()), nodes.get(m.controlNegativeNode()));
                    default -> true;
                };
    }

    /**
     * Adopts next for a new tick. Only parameters held inside the native objects are pushed here;
     * the rest are read in before(). The old and new models are cast by type, so next must already
     * have passed matches().
     */
    void update(Element next) {
        ElectricalModel old = desired.model();
        desired = next;
        tickStorage = storage;

        if (next.model() instanceof ElectricalModel.Transformer model) {
            transformer.setRatio((float) model.ratio());
        }
        if (next.model() instanceof ElectricalModel.Diode model) {
            ElectricalModel.Diode oldDiode = (ElectricalModel.Diode) old;
            // Saturation current and series resistance go through the mixin accessor only when one
            // of them differs; Double.compare counts NaN as equal to NaN, so a NaN-to-NaN change
            // is not pushed.
            if (Double.compare(model.saturationCurrentAmps(), oldDiode.saturationCurrentAmps()) != 0
                    || Double.compare(model.seriesResistanceOhms(), oldDiode.seriesResistanceOhms()) != 0) {
                PnJunctionParametersAccessor parameters = (PnJunctionParametersAccessor) diode;
                parameters.wwpg$setSaturationCurrent(model.saturationCurrentAmps());
                parameters.wwpg$setSeriesResistance(model.seriesResistanceOhms());
            }
            diode.setTemperatureCelsius(model.temperatureCelsius());
            diode.setIdealityFactor(model.idealityFactor());
        }
        if (next.model() instanceof ElectricalModel.ControlledVoltageSource model) {
            controlled.update(model.gain());
        }
        if (next.model() instanceof ElectricalModel.ControlledCurrentSource model) {
            controlled.update(model.transconductanceSiemens());
        }

        // Clears the accumulators and the failure flag so that valid() counts only this tick's
        // substeps.
        lastV = 0.0;
        lastI = 0.0;
        sumV = 0.0;
        squaresV = 0.0;
        sumI = 0.0;
        squaresI = 0.0;
        sumP = 0.0;
        samples = 0;
        failed = false;
    }

    /**
     * Loads the stamp values for zero-based substep step of the tick, using the desired model and
     * the storage left by the previous after().
     */
    void before(TickContext time, int step) {
        double dt = time.substepSeconds();
        equivalentCurrent = 0.0;
        switch (desired.model()) {
            case ElectricalModel.Resistor m -> linear.setConductance(1.0 / m.resistanceOhms());
            // An open switch gets zero conductance instead of an infinite resistance.
            case ElectricalModel.Switch m -> linear.setConductance(m.closed() ? 1.0 / m.onResistanceOhms() : 0.0);
            case ElectricalModel.CurrentSource m -> {
                linear.setConductance(0.0);
                equivalentCurrent = m.currentAmps();
            }
            case ElectricalModel.VoltageSource m -> voltage.setVoltage(m.voltageVolts());
            case ElectricalModel.AcVoltageSource m -> {
                // Evaluated at the end of the substep. With a tick starting at 2 s and dt of 0.01
                // s, step 0 uses 2.01 s, which matches the backward Euler end point.
                double time_now = time.startTimeSeconds() + (step + 1) * dt;
                voltage.setVoltage(
                        m.offsetVoltageVolts()
                                + m.peakVoltageVolts()
                                * Math.sin(2.0 * Math.PI * m.frequencyHertz() * time_now + m.phaseRadians())
                );
            }
            case ElectricalModel.Capacitor m -> {
                // Backward Euler: i_{n+1} = C(v_{n+1}-v_n)/dt.
                double g = m.capacitanceFarads() / dt;
                linear.setConductance(g);
                // Example: C = 1 mF and dt = 0.05 s give g = 0.02 S; with 10 V stored,
                // equivalentCurrent is -0.2 A and the wire's current is set to +0.2 A.
                equivalentCurrent = -g * storage;
            }
            case ElectricalModel.Inductor m -> {
                // Backward Euler: v_{n+1}=L(i_{n+1}-i_n)/dt.
                linear.setConductance(dt / m.inductanceHenries());
                // The companion conductance is dt/L, so L = 0.5 H with dt = 0.01 s gives 0.02 S;
                // the previous current is carried as the source term.
                equivalentCurrent = storage;
            }
            default -> {
                // Diodes, transformers, and controlled sources need no per-substep stamp values.
            }
        }
        // Every linear wire gets its current reset on each substep, so models that fall to the
        // default case carry zero.
        if (linear != null) {
            linear.setCurrent(-equivalentCurrent);
        }
    }

    /**
     * Records one substep after the network solve; it must run in substep order so that storage
     * feeds the next before().
     */
    void after() {
        if (failed) {
            return;
        }

        ElectricalNetwork network = network();
        double voltageValue = positive.getVoltage() - negative.getVoltage();
        double currentValue = current();
        // A missing network, a non-converged solve or a non-finite reading marks the whole tick
        // failed without touching the sums or storage.
        if (network == null || !network.isConverged() || !Double.isFinite(voltageValue) || !Double.isFinite(currentValue)) {
            failed = true;
            return;
        }

        lastV = voltageValue;
        lastI = currentValue;
        sumV += voltageValue;
        squaresV += voltageValue * voltageValue;
        sumI += currentValue;
        squaresI += currentValue * currentValue;
        sumP += voltageValue * currentValue;
        samples++;

        // Storage advances only on an accepted substep, which gives the next companion model its
        // previous value.
        if (desired.model() instanceof ElectricalModel.Capacitor) {
            storage = voltageValue;
        }
        if (desired.model() instanceof ElectricalModel.Inductor) {
            storage = currentValue;
        }
    }

    /**
     * Returns the element current from whichever native object exists; for the linear wire, the
     * companion source term is added back to the wire's own current.
     */
    double current() {
        if (linear != null) {
            return linear.current() + equivalentCurrent;
        }
        if (voltage != null) {
            return voltage.getCurrent();
        }
        if (diode != null) {
            return diode.current();
        }
        if (controlled != null) {
            return controlled.getStateValue();
        }
        // Only the transformer case is left here; its coupling state value is scaled by the
        // configured ratio.
        return ((ElectricalModel.Transformer) desired.model()).ratio() * transformer.getStateValue();
    }

    /**
     * True only when no substep failed and every one of the tick's substeps was recorded.
     */
    boolean valid(TickContext time) {
        return !failed && samples == time.substeps();
    }

    /**
     * Means divide the sums by samples, RMS is the square root of the mean square, and energy is
     * average power times tick length. For example, samples of 3 V and 5 V give a mean of 4 V and
     * an RMS of sqrt(17), about 4.12 V. Throws unless valid().
     */
    ElementResult result(TickContext time) {
        if (!valid(time)) {
            throw new IllegalStateException("Element " + desired.id() + " has no complete accepted solve");
        }
        return new ElementResult(
                lastV,
                sumV / samples,
                Math.sqrt(squaresV / samples),
                lastI,
                sumI / samples,
                Math.sqrt(squaresI / samples),
                sumP / samples,
                (sumP / samples) * time.tickSeconds()
        );
    }

    /**
     * Returns persistable state for storage elements only; other models return null.
     */
    ElementState state() {
        if (desired.model() instanceof ElectricalModel.Capacitor) {
            return new ElementState.Capacitor(storage);
        }
        if (desired.model() instanceof ElectricalModel.Inductor) {
            return new ElementState.Inductor(storage);
        }
        return null;
    }

    /**
     * Rolls storage back to the update() snapshot, so a rejected tick leaves capacitor voltage and
     * inductor current as they were.
     */
    void rejectTick() {
        storage = tickStorage;
    }

    /**
     * May be null; after() treats that as a failed substep.
     */
    ElectricalNetwork network() {
        return positive.getNetwork();
    }

    /**
     * Detaches whichever native object the constructor created.
     */
    void remove() {
        if (linear != null) {
            linear.remove();
        }
        if (voltage != null) {
            voltage.remove();
        }
        if (diode != null) {
            diode.remove();
        }
        if (transformer != null) {
            transformer.remove();
        }
        if (controlled != null) {
            controlled.remove();
        }
    }

    /**
     * Adds one extra unknown at index, the branch value that getStateValue() reads back; gain is a
     * voltage gain or a transconductance, depending on currentSource.
     */
    private static final class ControlCoupling extends CouplingNode {
        private final IElectricNode p;
        private final IElectricNode n;
        private final IElectricNode cp;
        private final IElectricNode cn;
        private double gain;
        private final boolean currentSource;

        ControlCoupling(
                IElectricNode p,
                IElectricNode n,
                IElectricNode cp,
                IElectricNode cn,
                double gain,
                boolean currentSource
        ) {
            this.p = p;
            this.n = n;
            this.cp = cp;
            this.cn = cn;
            this.gain = gain;
            this.currentSource = currentSource;
        }

        @Override
        public boolean isSource() {
            return true;
        }

        @Override
        public Collection<IElectricNode> coupledNodes() {
            return List.of(p, n, cp, cn);
        }

        @Override
        public void couple(IAdmittanceAdder a) {
            // Column index puts the branch value into p's row with +1 and into n's row with -1.
            a.add(p.getIndex(), index, 1.0);
            a.add(n.getIndex(), index, -1.0);
            // Row index holds the constraint coefficients. For the current source they are x -
            // gain·(Vcp - Vcn), which makes the branch value follow the control voltage. For the
            // voltage source they are Vp - Vn - gain·(Vcp - Vcn).
            if (currentSource) {
                a.add(index, index, 1.0);
            } else {
                a.add(index, p.getIndex(), 1.0);
                a.add(index, n.getIndex(), -1.0);
            }
            a.add(index, cp.getIndex(), -gain);
            a.add(index, cn.getIndex(), gain);
        }

        /**
         * Compares control nodes by identity, so a recreated node with the same name does not
         * match.
         */
        boolean matches(IElectricNode controlPositive, IElectricNode controlNegative) {
            return cp == controlPositive && cn == controlNegative;
        }

        void update(double nextGain) {
            // Gain is baked into couple()'s matrix entries, so the network is marked dirty only
            // when the gain actually changes and the coupling belongs to a network.
            if (Double.compare(gain, nextGain) != 0 && network != null) {
                network.setDirty();
            }
            gain = nextGain;
        }
    }
}
