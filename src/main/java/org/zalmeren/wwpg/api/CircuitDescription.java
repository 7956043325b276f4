/*
 * Immutable, validated circuit graph for one device. Terminals and internal nodes share one key
 * namespace, elements join those nodes, and grounds pick declared nodes. The compact constructor
 * checks sizes, copies the collections, then builds the set of node keys. Every element endpoint,
 * every extra node a model names and every ground must appear in that set, and the first violation
 * throws IllegalArgumentException.
 */
package org.zalmeren.wwpg.api;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Device-local circuit graph.
 *
 * <p>Grounds are device-local and explicit; each ground must name a node declared in the same
 * description.
 */
public record CircuitDescription(List<Terminal> terminals, List<InternalNode> internalNodes,
                                 List<Element> elements, Set<String> grounds) {
    public CircuitDescription {
        Objects.requireNonNull(terminals, "terminals");
        Objects.requireNonNull(internalNodes, "internalNodes");
        Objects.requireNonNull(elements, "elements");
        Objects.requireNonNull(grounds, "grounds");
        // The sum is taken as long so two large list sizes cannot wrap around int before the limit
        // check.
        if ((long) terminals.size() + internalNodes.size() > WWPGApi.MAX_NODES) {
            throw new IllegalArgumentException("device has more than 4096 nodes");
        }
        if (elements.size() > WWPGApi.MAX_ELEMENTS) {
            throw new IllegalArgumentException("device has more than 8192 elements");
        }
        // The checks below run on these copies, so later changes to the caller's collections
        // cannot undo them. List.copyOf and Set.copyOf also throw on null entries.
        terminals = List.copyOf(terminals);
        internalNodes = List.copyOf(internalNodes);
        elements = List.copyOf(elements);
        grounds = Set.copyOf(grounds);
        Set<String> nodes = new HashSet<>();
        Set<Integer> nativeTerminalIds = new HashSet<>();
        // Terminal keys go in first and internal keys second, so a key used by both is reported at
        // the internal node. Native IDs need only be unique among terminals.
        for (Terminal terminal : terminals) {
            if (!nodes.add(terminal.key())) {
                throw new IllegalArgumentException("duplicate node key: " + terminal.key());
            }
            if (!nativeTerminalIds.add(terminal.nativeId())) {
                throw new IllegalArgumentException("duplicate native terminal ID "
                        + terminal.nativeId() + " at " + terminal.key());
            }
        }
        for (InternalNode node : internalNodes) {
            if (!nodes.add(node.key())) {
                throw new IllegalArgumentException("duplicate node key: " + node.key());
            }
        }
        Set<String> elementIds = new HashSet<>();
        for (Element element : elements) {
            if (!elementIds.add(element.id())) {
                throw new IllegalArgumentException("duplicate element ID: " + element.id());
            }
            requireNode(nodes, element.positiveNode(), "element " + element.id());
            requireNode(nodes, element.negativeNode(), "element " + element.id());
            // Transformer and the two controlled sources name extra nodes that must also be
            // declared. Every other model uses only the two endpoints already checked above.
            switch (element.model()) {
                case ElectricalModel.Transformer transformer -> {
                    requireNode(nodes, transformer.secondaryPositiveNode(), "transformer " + element.id());
                    requireNode(nodes, transformer.secondaryNegativeNode(), "transformer " + element.id());
                }
                case ElectricalModel.ControlledVoltageSource dependent -> {
                    requireNode(nodes, dependent.controlPositiveNode(), "controlled voltage source " + element.id());
                    requireNode(nodes, dependent.controlNegativeNode(), "controlled voltage source " + element.id());
                }
                case ElectricalModel.ControlledCurrentSource dependent -> {
                    requireNode(nodes, dependent.controlPositiveNode(), "controlled current source " + element.id());
                    requireNode(nodes, dependent.controlNegativeNode(), "controlled current source " + element.id());
                }
                default -> {
                }
            }
        }
        // Grounds come in as plain strings, so their key format is checked here before the
        // existence check.
        for (String ground : grounds) {
            ApiValidation.key(ground, "ground node");
            requireNode(nodes, ground, "ground");
        }
    }

    /**
     * A description with no nodes, elements or grounds, which passes every check trivially.
     */
    public static CircuitDescription empty() {
        return new CircuitDescription(List.of(), List.of(), List.of(), Set.of());
    }

    private static void requireNode(Set<String> nodes, String key, String owner) {
        if (!nodes.contains(key)) {
            throw new IllegalArgumentException(owner + " references undeclared node: " + key);
        }
    }
}
