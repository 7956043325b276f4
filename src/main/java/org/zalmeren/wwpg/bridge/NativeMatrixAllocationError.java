/*
 * Wraps a native allocation OutOfMemoryError, keeping the cause's message and chaining the cause,
 * and adds operation, dimension and a square matrix size to the reported message. The dimension
 * can be set later through inDimension; until then it prints as unavailable, and for example rows
 * 3 prints matrix=3x3.
 */
package org.zalmeren.wwpg.bridge;

import net.minecraft.resources.ResourceLocation;

/** Out-of-memory error for a native matrix allocation that reports operation, dimension and size. */
public final class NativeMatrixAllocationError extends OutOfMemoryError {
    private final String operation;
    private final int rows;
    private ResourceLocation dimension;

    public NativeMatrixAllocationError(String operation, int rows, OutOfMemoryError cause) {
        super(cause.getMessage());
        this.operation = operation;
        this.rows = rows;
        initCause(cause);
    }

    public void inDimension(ResourceLocation dimension) { this.dimension = dimension; }

    @Override public String getMessage() {
        return "Power Grid native matrix allocation failed (operation=" + operation + ", dimension="
            + (dimension == null ? "unavailable" : dimension) + ", matrix=" + rows + "x" + rows + "): "
            + super.getMessage();
    }
}
