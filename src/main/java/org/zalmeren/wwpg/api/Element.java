/*
 * Two-node element: validates the id and endpoint key formats, requires a model, and rejects
 * positive and negative nodes that are the same key.
 */
package org.zalmeren.wwpg.api;

import java.util.Objects;

/** A device-local two-terminal electrical element. */
public record Element(String id, String positiveNode, String negativeNode, ElectricalModel model) {
    public Element {
        ApiValidation.key(id, "element id");
        ApiValidation.key(positiveNode, "element " + id + " positiveNode");
        ApiValidation.key(negativeNode, "element " + id + " negativeNode");
        Objects.requireNonNull(model, "element " + id + " model");
        if (positiveNode.equals(negativeNode)) {
            throw new IllegalArgumentException("element " + id + " endpoints must differ");
        }
    }
}
