/*
 * Walks depth first over wire endpoints and the parts that join them, through a Graph the caller
 * supplies. trace keeps one frame per entered endpoint, holding its parts, the index of the next
 * part and the part whose far-end walk is pending. open visits one endpoint: it checks visited,
 * checks validity and enters it. A boolean carried between loop passes acts as the return value of
 * a recursive call, and each frame ANDs those results into its own validity.
 */
package org.zalmeren.wwpg.wiring;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Set;

/**
 * Walks a wire tree with an explicit stack instead of recursion, so trees of thousands of wires
 * cannot overflow the thread's stack. It visits endpoints and resolves parts in the same order as
 * the recursive walk it replaces:
 * <pre>
 * walk(node): if node is already visited, true; mark it visited; if it is not valid, false;
 *             parts = enter(node); if null, true;
 *             for each part: walk(other end) (skipped when other is null);
 *                            then resolve the part if it is still unresolved;
 *             true only if every walk above was true
 * </pre>
 */
public final class WireTreeTraversal {
    private WireTreeTraversal() {}

    /** What the walk needs from the wire graph. */
    public interface Graph<N, P> {
        /** Enters a valid endpoint: the parts that end there, or null when it has none. */
        List<P> enter(N node);

        /** Whether the part already belongs to a line. */
        boolean resolved(P part);

        /** The far end of the part seen from node, or null when the part does not touch node. */
        N other(P part, N node);

        /** Whether the endpoint is valid in the world. */
        boolean valid(N node);

        /** Makes the line of an unresolved part. */
        void resolve(P part);
    }

    /**
     * Walks the tree from start, adding every endpoint it reaches to visited. False once an endpoint
     * reached here for the first time is not valid; an endpoint already in visited counts as valid.
     */
    public static <N, P> boolean trace(N start, Set<N> visited, Graph<N, P> graph) {
        ArrayDeque<Frame<N, P>> stack = new ArrayDeque<>();
        // The result of the last finished walk: a leaf's answer or a popped frame's.
        boolean returned = open(start, visited, graph, stack);
        while (!stack.isEmpty()) {
            Frame<N, P> frame = stack.peek();
            // current is non-null only when the frame resumes after its part's far end has been
            // walked, whether that end was a leaf or a popped child frame.
            if (frame.current != null) {
                // The walk behind frame.current has finished: its part is resolved after it, as in
                // the recursion.
                frame.valid &= returned;
                if (!graph.resolved(frame.current)) graph.resolve(frame.current);
                frame.current = null;
            }
            // Example: A has part p to B, and B lists [p]. A's frame opens B. B's frame finds
            // other(p, B) = A, already visited, so the result is true and B's frame resolves p.
            // Back in A's frame, p is already resolved and is left alone.
            if (frame.next < frame.parts.size()) {
                P part = frame.parts.get(frame.next++);
                frame.current = part;
                // A part that does not touch this endpoint has no far end to walk. It is still
                // resolved on the next pass, with returned true.
                N other = graph.other(part, frame.node);
                // A new frame makes this value meaningless until that frame pops.
                returned = other == null || open(other, visited, graph, stack);
            } else {
                stack.pop();
                // The popped frame's validity becomes the result its parent folds in, or trace's
                // answer when it was the bottom frame.
                returned = frame.valid;
            }
        }
        return returned;
    }

    /** Visits a node: the leaf result, or true after pushing the frame of an entered node. */
    private static <N, P> boolean open(N node, Set<N> visited, Graph<N, P> graph, ArrayDeque<Frame<N, P>> stack) {
        // add doubles as the visited check, so a cycle back to an earlier endpoint stops there and
        // counts as valid.
        if (!visited.add(node)) return true;
        // An invalid endpoint stays in visited, so a later path reaching it gets true.
        if (!graph.valid(node)) return false;
        List<P> parts = graph.enter(node);
        // A valid endpoint with null parts is a leaf. One with an empty list gets a frame that
        // pops on the next pass with valid still true.
        if (parts != null) stack.push(new Frame<>(node, parts));
        return true;
    }

    private static final class Frame<N, P> {
        final N node;
        final List<P> parts;
        int next;
        /**
         * Set to a part before its far end is opened, and cleared once that part has been
         * resolved.
         */
        P current;
        boolean valid = true;

        Frame(N node, List<P> parts) {
            this.node = node;
            this.parts = parts;
        }
    }
}
