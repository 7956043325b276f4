/*
 * Keeps, per network, the pentode tubes added but not yet seen biased. converged drops tubes that
 * were collected, moved to another network, or show anode and screen above a finite cathode
 * voltage, and forgets the network once none remain. hold defers to the network's initialization
 * window only while a pending tube already looks biased. Every public method synchronizes on the
 * class.
 */
package org.zalmeren.wwpg.bridge;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zalmeren.wwpg.mixin.PgPentodeBiasAccessor;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.special.PentodeWire;

/**
 * Tracks, per network, the pentode tubes still waiting to be biased by a
 * converged solve.
 */
public final class PentodeInitialization {
    /**
     * Weak keys let a network that is no longer referenced drop out of the map without clear.
     */
    private static final Map<ElectricalNetwork, Pending> PENDING = new WeakHashMap<>();

    private PentodeInitialization() {
    }

    public static synchronized void added(ElectricalNetwork network, PentodeWire tube) {
        Pending pending = PENDING.computeIfAbsent(network, ignored -> new Pending());
        // The identity check keeps the same tube from being listed twice.
        if (pending.tubes.stream().noneMatch(reference -> reference.get() == tube))
            pending.tubes.add(new WeakReference<>(tube));
    }

    private static boolean biased(PentodeWire tube) {
        double cathode = tube.getNode1().getVoltage();
        double anode = tube.getNode2().getVoltage();
        double screen = ((PgPentodeBiasAccessor)tube).wwpg$screen().getVoltage();
        return Double.isFinite(cathode) && Double.isFinite(anode) && Double.isFinite(screen)
            && anode > cathode && screen > cathode;
    }

    public static synchronized void converged(ElectricalNetwork network) {
        Pending pending = PENDING.get(network);
        if (pending == null) return;
        pending.tubes.removeIf(reference -> {
            PentodeWire tube = reference.get();
            return tube == null || tube.getNetwork() != network || biased(tube);
        });
        if (pending.tubes.isEmpty()) PENDING.remove(network);
    }

    /**
     * A non-positive warmBefore never holds, and neither does a network with no pending tubes.
     */
    public static synchronized boolean hold(ElectricalNetwork network, int warmBefore) {
        if (warmBefore <= 0) return false;
        Pending pending = PENDING.get(network);
        if (pending == null) return false;
        boolean initializing = pending.tubes.stream().anyMatch(reference -> {
            PentodeWire tube = reference.get();
            return tube != null && tube.getNetwork() == network && biased(tube);
        });
        // window.hold is only consulted when a biased tube is found.
        return initializing && pending.window.hold();
    }

    public static synchronized void clear() { PENDING.clear(); }

    private static final class Pending {
        final List<WeakReference<PentodeWire>> tubes = new ArrayList<>();
        final InitializationWindow window = new InitializationWindow();
    }
}
