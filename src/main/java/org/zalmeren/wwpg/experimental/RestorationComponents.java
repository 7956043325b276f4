/*
 * Disjoint-set forest whose sets each carry one held flag, stored on the root. join merges two
 * sets by rank, and the merged set is held if either part was; hold marks the whole set. The flag
 * only becomes true; nothing clears it.
 */
package org.zalmeren.wwpg.experimental;

/** Union-find of restoration components sharing a held flag. */
public final class RestorationComponents {
    private RestorationComponents() {}

    /** One component element. Callers must not mutate it concurrently with unions. */
    public static final class Node {
        private Node parent = this;
        private int rank;
        private boolean held;

        /**
         * The first loop finds the root, and the second points every node on the path straight at
         * it, so later lookups are short.
         */
        private Node root() {
            Node root = this;
            while (root.parent != root) root = root.parent;
            for (Node node = this; node.parent != node; ) {
                Node next = node.parent;
                node.parent = root;
                node = next;
            }
            return root;
        }

        public boolean held() { return root().held; }
        public void hold() { root().held = true; }
    }

    public static void join(Node first, Node second) {
        if (first == null || second == null) return;
        Node a = first.root();
        Node b = second.root();
        if (a == b) return;
        // Union by rank attaches the lower-rank root under the higher one; rank grows only when
        // both ranks are equal.
        if (a.rank < b.rank) { Node swap = a; a = b; b = swap; }
        b.parent = a;
        // OR keeps the hold after the merge, because only the surviving root's flag is read from
        // now on.
        a.held |= b.held;
        if (a.rank == b.rank) a.rank++;
    }
}
