/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.railway_electrification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.george_vi.electroenergetics.content.railway_electrification.pantograph.TrainPantographEntry;
import com.george_vi.electroenergetics.foundation.nodes.Node;
import com.simibubi.create.content.trains.entity.Train;

/**
 * A train's electric side: its pantographs, the line voltage they saw last tick, and its traction demand. The train
 * draws {@code currentDemand} scaled by lastVoltage / nominalVoltage (0 to 1) from its pantographs into its
 * return node (the rail return; a train without one draws nothing).
 */
public class ElectricTrainData {
    private static final Map<Train, ElectricTrainData> DATA = new WeakHashMap<>();
    public final List<TrainPantographEntry> pantographs = new ArrayList<>();
    public double lastVoltage;
    public double nominalVoltage = 1500.0;
    public double currentDemand;
    public Node returnNode;

    public static synchronized ElectricTrainData of(Train train) { return DATA.computeIfAbsent(train, key -> new ElectricTrainData()); }
}
