/*
 * Immutable per-device snapshot of node, element and reactive-state results with a status and
 * detail text. The constructor bounds map sizes and copies the maps. It then validates every key
 * and the detail, allows numbers only under VALID status, and requires each state entry to match a
 * measured element. The accessors return Optional.empty() for a key with no entry.
 */
package org.zalmeren.wwpg.api;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Device-local post-circuit snapshot and measurement status. */
public record DeviceResults(TickContext context, MeasurementStatus status, Map<String, NodeResult> nodes,
                            Map<String, ElementResult> elements,
                            Map<String, ElementState> electricalState, String detail) {
    public DeviceResults {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(nodes, "nodes");
        Objects.requireNonNull(elements, "elements");
        Objects.requireNonNull(electricalState, "electricalState");
        // Sizes are checked before Map.copyOf, so an oversized map is rejected without being
        // copied.
        if (nodes.size() > WWPGApi.MAX_NODES || elements.size() > WWPGApi.MAX_ELEMENTS
                || electricalState.size() > WWPGApi.MAX_ELEMENTS) {
            throw new IllegalArgumentException("result snapshot exceeds device circuit limits");
        }
        nodes = Map.copyOf(nodes);
        elements = Map.copyOf(elements);
        electricalState = Map.copyOf(electricalState);
        detail = ApiValidation.detail(detail);
        nodes.keySet().forEach(key -> ApiValidation.key(key, "result node key"));
        elements.keySet().forEach(key -> ApiValidation.key(key, "result element ID"));
        electricalState.keySet().forEach(key -> ApiValidation.key(key, "result state element ID"));
        // Any status other than VALID requires all three maps to be empty. For example, a
        // non-VALID status with a single node entry throws.
        if (status != MeasurementStatus.VALID
                && (!nodes.isEmpty() || !elements.isEmpty() || !electricalState.isEmpty())) {
            throw new IllegalArgumentException(
                    "invalid electrical status " + status
                            + " must not expose numeric results or new history");
        }
        // State keys must be a subset of element keys: state for "c1" needs an element result
        // "c1", but an element result without state is allowed.
        if (!elements.keySet().containsAll(electricalState.keySet())) {
            throw new IllegalArgumentException("electricalState must refer to measured element IDs");
        }
    }

    public Optional<NodeResult> node(String key) {
        return Optional.ofNullable(nodes.get(key));
    }

    public Optional<ElementResult> element(String id) {
        return Optional.ofNullable(elements.get(id));
    }

    public Optional<ElementState> state(String id) {
        return Optional.ofNullable(electricalState.get(id));
    }

    /**
     * The constructor alone would accept VALID with empty maps, so this explicit check keeps an
     * unavailable snapshot from claiming to be valid.
     */
    public static DeviceResults unavailable(TickContext context, MeasurementStatus status, String detail) {
        if (status == MeasurementStatus.VALID) {
            throw new IllegalArgumentException("unavailable status must not be VALID");
        }
        return new DeviceResults(context, status, Map.of(), Map.of(), Map.of(), detail);
    }
}
