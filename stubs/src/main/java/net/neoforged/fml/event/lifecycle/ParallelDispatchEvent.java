/* Stand-in for NeoForge FML, which cannot be had here: only what WWPG calls, written from its callers. */
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** A loading event whose listeners may leave work to run on the loader's thread once every mod has seen it. */
public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();

    /**
     * Returns nothing, unlike NeoForge's enqueueWork, which returns a CompletableFuture completed
     * after the task runs.
     */
    public void enqueueWork(Runnable task) {
        synchronized (work) {
            work.add(task);
        }
    }

    /** Runs the enqueued work in the order it came; the loader calls this after the dispatch. */
    public void runEnqueuedWork() {
        List<Runnable> tasks;
        synchronized (work) {
            tasks = List.copyOf(work);
            work.clear();
        }
        tasks.forEach(Runnable::run);
    }
}
