/*
 * Compares the iterative walk that WorldNetworks.traceTree runs through WireTreeTraversal with a
 * plain recursive walk written here. It also pins down the walk's rules on a small string graph.
 * The first test hangs 4000 resistors in one chain. It runs the recursive walk on a thread with a
 * 1 GiB stack and traceTree on one with 256 KiB, and requires the same result and the same visited
 * set. The second test uses a Graph whose nodes are letters and whose parts name their two nodes,
 * and checks the result, the visited set and the order in which parts are resolved.
 */
package org.zalmeren.wwpg.restoration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.patryk3211.powergrid.collections.ModdedBlocks;
import org.patryk3211.powergrid.electricity.GlobalElectricNetworks;
import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLinePart;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.patryk3211.powergrid.electricity.wire.IWireEndpoint;
import org.zalmeren.wwpg.wiring.WireTreeTraversal;

/** Job W4: PG wire trees are traced iteratively (PgWireTraceMixin, WireTreeTraversal), as the recursive walk would. */
class WireTreeTraceTest {
    /**
     * Deep enough that recursion needs far more than the small stack below.
     */
    private static final int LENGTH = 4000;

    @BeforeAll
    static void load() {
        ModLoader.loadMods();
    }

    @Test
    void longChainTracesLikeTheRecursiveWalkOnASmallStack() throws Exception {
        MinecraftServer server = new MinecraftServer();
        server.startServer();
        ServerLevel level = server.overworld();
        Site site = new Site(level);
        // Resistors stand 2 blocks apart on x. Each terminal 0 is wired to the next one, so the
        // chain is LENGTH endpoints deep from its first end.
        for (int i = 0; i < LENGTH; i++) site.place(ModdedBlocks.RESISTOR, new BlockPos(2 * i, 64, 0));
        for (int i = 0; i + 1 < LENGTH; i++) site.wire(new BlockPos(2 * i, 64, 0), 0, new BlockPos(2 * i + 2, 64, 0), 0);
        WorldNetworks networks = GlobalElectricNetworks.getWorldNetworks(level);
        // Terminal 0 of the resistor at (0, 64, 0), one end of the chain.
        IWireEndpoint start = new BlockWireEndpoint(BlockPos.ZERO.offset(0, 64, 0), 0);

        Set<IWireEndpoint> expected = new HashSet<>(), visited = new HashSet<>();
        boolean[] results = new boolean[2];
        // The recursive walk runs first; the set it fills is the reference.
        onStack(1L << 30, () -> results[0] = recursive(networks, start, expected));
        // A recursive walk of this depth overflows a stack this small.
        onStack(256 * 1024, () -> results[1] = networks.traceTree(start, visited));
        // Each resistor's terminal 0 is visited exactly once.
        assertEquals(LENGTH, expected.size());
        assertEquals(expected, visited);
        assertTrue(results[0]);
        assertEquals(results[0], results[1]);
        server.stopServer();
    }

    /** The rules of the walk on a small graph: its result, what it visits and in which order it resolves parts. */
    @Test
    void walkRules() {
        // Parts by name "ab" join a and b; x is not valid; part "cz" names z but is stored at c only (a mismatch).
        Map<String, List<String>> parts = Map.of("a", List.of("ab", "ac"), "b", List.of("bx", "ab"),
                "c", List.of("ac", "cz"), "x", List.of("bx"));
        // ac starts resolved, so it is never passed to resolve and never shows up in order.
        List<String> resolved = new ArrayList<>(List.of("ac"));
        List<String> order = new ArrayList<>();
        WireTreeTraversal.Graph<String, String> graph = new WireTreeTraversal.Graph<>() {
            @Override public List<String> enter(String node) { return parts.get(node); }
            @Override public boolean resolved(String part) { return resolved.contains(part); }
            // Removes the node's letter from the part's name, so "ab" from a gives b. A part that
            // does not name the node gives null, and so does "cz".
            @Override public String other(String part, String node) {
                return part.indexOf(node) < 0 || part.equals("cz") ? null : part.replace(node, "");
            }
            @Override public boolean valid(String node) { return !node.equals("x"); }
            @Override public void resolve(String part) { resolved.add(part); order.add(part); }
        };
        Set<String> visited = new HashSet<>();
        // x is reached and is not valid: false, yet the walk goes on; each part is resolved after the walk behind it.
        assertFalse(WireTreeTraversal.trace("a", visited, graph));
        assertEquals(Set.of("a", "b", "c", "x"), visited);
        // bx is resolved once the walk past x returns, then ab once b is done, then cz. ac is
        // skipped, as it was resolved already, yet c is still visited.
        assertEquals(List.of("bx", "ab", "cz"), order);
        // A start already visited is true and walks nothing; a start without parts is true.
        assertTrue(WireTreeTraversal.trace("a", visited, graph));
        assertEquals(4, visited.size());
        // Map.get gives null for "lone", so enter returns no parts.
        assertTrue(WireTreeTraversal.trace("lone", visited, graph));
        assertTrue(visited.contains("lone"));
        // An invalid start is false and is not entered.
        Set<String> fresh = new HashSet<>();
        // A new set, so the start is not treated as already visited.
        assertFalse(WireTreeTraversal.trace("x", fresh, graph));
        assertEquals(Set.of("x"), fresh);
    }

    /**
     * A node already seen is true, an invalid one false, and one with no parts true. Otherwise it
     * walks every neighbour and ands the results; &= does not short-circuit, so neighbours after a
     * false are still visited.
     */
    private static boolean recursive(WorldNetworks networks, IWireEndpoint endpoint, Set<IWireEndpoint> visited) {
        if (!visited.add(endpoint)) return true;
        if (!endpoint.isValid(networks.world)) return false;
        Collection<TransmissionLinePart> parts = networks.findConnectedWires(endpoint);
        if (parts == null) return true;
        boolean valid = true;
        // Walks a copy of the parts taken before recursing.
        for (TransmissionLinePart part : List.copyOf(parts))
            valid &= recursive(networks, part.getEndpoint1().equals(endpoint) ? part.getEndpoint2() : part.getEndpoint1(), visited);
        return valid;
    }

    /**
     * Runs work on a new thread with the given stack size and waits for it. Anything thrown there,
     * a StackOverflowError included, is thrown again in the test thread as an AssertionError.
     */
    private static void onStack(long size, Runnable work) throws InterruptedException {
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(null, () -> {
            try {
                work.run();
            } catch (Throwable thrown) {
                failure[0] = thrown;
            }
        }, "trace", size);
        thread.start();
        thread.join();
        if (failure[0] != null) throw new AssertionError(failure[0]);
    }
}
