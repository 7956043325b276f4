/* Stand-in for Create, which cannot be had here: only what WWPG calls, written from its callers. */
package com.simibubi.create.content.trains;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.simibubi.create.content.trains.entity.Train;

/** Every train, by id, whatever dimension its carriages are in. */
public class GlobalRailwayManager {
    public final Map<UUID, Train> trains = new LinkedHashMap<>();

    public void addTrain(Train train) { trains.put(train.id, train); }

    public void removeTrain(UUID id) { trains.remove(id); }
}
