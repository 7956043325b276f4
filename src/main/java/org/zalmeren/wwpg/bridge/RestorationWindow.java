/*
 * Tracks a restoration period as union-find sets: merged windows share one root, and only the
 * root's tick range and flags take effect. touch opens or extends the period, absorb merges two
 * sets and combines their ranges and readiness, and hold decides each tick whether the merged
 * period still holds its networks, closing it for good once it expires.
 */
package org.zalmeren.wwpg.bridge;

public final class RestorationWindow {
    /**
     * Ticks of the first and latest touch, meaningful only on a root.
     */
    private long first;
    private long last;
    private boolean active;
    /**
     * A window that is its own parent is a root.
     */
    private RestorationWindow parent = this;
    /**
     * Set by the first touch and never cleared; begin uses it together with inactivity to drop
     * finished records.
     */
    private boolean activated;
    /**
     * The AND of readiness observed since the last resetReady, so one chunk that is not ready
     * makes the whole merged window not ready.
     */
    private boolean ready = true;

    // Union-find lookup with path compression
    public RestorationWindow root() {
        RestorationWindow root = this;
        while (root.parent != root)
            root = root.parent;

        RestorationWindow current = this;
        while (current.parent != current) {
            RestorationWindow next = current.parent;
            current.parent = root;
            current = next;
        }
        return root;
    }

    /**
     * Only an inactive root restarts its first tick, so repeated touches extend a window without
     * resetting its 20-tick limit.
     */
    public void touch(long tick) {
        RestorationWindow root = root();
        if (!root.active) {
            root.first = tick;
            root.active = true;
        }
        root.last = tick;
        root.activated = true;
    }

    /**
     * Example: with first 100 and last 118, tick 119 holds because 119 - 118 < 2; at tick 120, 120
     * - 100 is not below 20, so the window closes and returns false whatever the readiness.
     */
    public boolean hold(long tick, boolean ready) {
        RestorationWindow root = root();
        if (root != this) return root.hold(tick, ready);
        if (!active) return false;

        // Hold for at most 20 ticks, while not ready or touched within the last 2 ticks
        if (tick - first < 20 && (!ready || !this.ready || tick - last < 2)) {
            return true;
        }

        active = false;
        return false;
    }

    public boolean active() {
        return root().active;
    }

    public boolean activated() {
        return root().activated;
    }

    public void resetReady() {
        root().ready = true;
    }

    public void observeReady(boolean ready) {
        root().ready &= ready;
    }

    /**
     * Two inactive windows stay separate. Otherwise right's root joins left; an inactive left
     * takes right's tick range, an inactive right leaves left's range unchanged, and readiness and
     * activated are combined in every case.
     */
    public void absorb(RestorationWindow other) {
        RestorationWindow left = root();
        RestorationWindow right = other.root();
        if (left == right || (!left.active && !right.active))
            return;
        if (!left.active) {
            left.first = right.first;
            left.last = right.last;
            left.active = true;
        } else if (right.active) {
            left.first = Math.min(left.first, right.first);
            left.last = Math.max(left.last, right.last);
        }
        left.ready &= right.ready;
        left.activated |= right.activated;
        right.parent = left;
    }
}
