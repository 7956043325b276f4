/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity;

import java.util.LinkedHashSet;
import java.util.Set;

import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.GraphedElectricalNetwork;
import org.patryk3211.powergrid.electricity.sim.NetworkGraph;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLine;

/** The networks of one world and the graph of everything wired in it. */
public class WorldNetworks {
    public final NetworkGraph globalGraph = new NetworkGraph();
    public final Set<ElectricalNetwork> subnetworks = new LinkedHashSet<>();

    /** A line can stand between two networks as a port pair if its resistance is finite and positive. */
    public static boolean canWeakCouple(TransmissionLine line) {
        double resistance = line.getResistance();
        return resistance > 0 && Double.isFinite(resistance);
    }

    public ElectricalNetwork newNetwork() {
        ElectricalNetwork network = new GraphedElectricalNetwork(globalGraph);
        subnetworks.add(network);
        return network;
    }
}
