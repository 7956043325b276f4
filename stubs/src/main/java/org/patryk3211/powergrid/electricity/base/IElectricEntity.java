/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.base;

import org.patryk3211.powergrid.electricity.sim.AbstractElectricWire;
import org.patryk3211.powergrid.electricity.sim.node.FloatingNode;
import org.patryk3211.powergrid.electricity.sim.node.INode;
import org.patryk3211.powergrid.electricity.sim.node.OwnedFloatingNode;

/** A block entity with a circuit of its own between its terminals. */
public interface IElectricEntity {
    /** Describes the circuit; called each time its behaviour builds it. */
    void buildCircuit(CircuitBuilder builder);

    /** Collects a circuit for an {@link ElectricBehaviour}. */
    final class CircuitBuilder {
        private final ElectricBehaviour behaviour;
        int terminalCount;

        CircuitBuilder(ElectricBehaviour behaviour) {
            this.behaviour = behaviour;
        }

        public CircuitBuilder setTerminalCount(int count) {
            terminalCount = count;
            return this;
        }

        /** The node of a terminal, which wires attach to. */
        public OwnedFloatingNode terminalNode(int index) {
            if (index < 0 || index >= terminalCount) throw new IndexOutOfBoundsException("terminal " + index);
            return behaviour.terminalNode(index);
        }

        public FloatingNode addInternalNode() {
            return addNode(new FloatingNode());
        }

        /** An inner node or a coupling. */
        public <T extends INode> T addNode(T node) {
            behaviour.internalNode(node);
            return node;
        }

        public <T extends AbstractElectricWire> T addWire(T wire) {
            behaviour.internalWire(wire);
            return wire;
        }
    }
}
