/*
 * Ties a per-test release action to both the normal end of a game test and its failure. register
 * subscribes a tick listener on the NeoForge bus, and each server tick runs the cleanup once this
 * helper's test has failed. run is the single exit: it latches done, removes the listener and
 * calls release once.
 */
package org.zalmeren.wwpg.gametest;

import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Releases what a sequence test holds beyond itself, such as a listener on the global bus or forced chunks. The
 * test's last step runs it; when the test fails or times out before that step, the next server tick runs it.
 */
final class TestCleanup implements Runnable {
    private final GameTestHelper helper;
    private final Runnable release;
    /** Held in a field so that the same listener instance is later passed to unregister. */
    private final Consumer<ServerTickEvent.Post> ticking = this::tick;
    /**
     * Set on the first run, so the later call from the other path returns at once.
     */
    private boolean done;

    private TestCleanup(GameTestHelper helper, Runnable release) {
        this.helper = helper;
        this.release = release;
    }

    static TestCleanup register(GameTestHelper helper, Runnable release) {
        TestCleanup cleanup = new TestCleanup(helper, release);
        // The listener is registered at creation, so a failure at any later step is caught on a
        // following tick.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, cleanup.ticking);
        return cleanup;
    }

    private void tick(ServerTickEvent.Post event) {
        // The server check ignores ticks of other servers on the shared bus. Ticks while the test
        // still passes do nothing.
        if (event.getServer() == helper.getLevel().getServer() && helper.testInfo.hasFailed()) run();
    }

    /** Idempotent, because it is reached from the last step and from a failure. */
    @Override
    public void run() {
        if (done) return;
        done = true;
        // The listener is removed before release runs, so it is gone even when release throws.
        NeoForge.EVENT_BUS.unregister(ticking);
        release.run();
    }
}
