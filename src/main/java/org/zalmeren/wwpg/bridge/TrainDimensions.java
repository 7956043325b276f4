/*
 * Decides whether a train belongs wholly to one dimension: each carriage's present dimensions are
 * collected, and the test passes only when there is at least one carriage and every carriage is
 * present in exactly that single dimension.
 */
package org.zalmeren.wwpg.bridge;

import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class TrainDimensions
{
	private TrainDimensions() {}

	public static boolean owns(Train train, ResourceKey<Level> dimension)
	{
		return owns(train.carriages.stream()
															.map(Carriage::getPresentDimensions)
															.toList(), dimension);
	}

	static boolean owns(List<? extends List<ResourceKey<Level>>> carriages,
								 ResourceKey<Level> dimension)
	{
		return !carriages.isEmpty() && carriages.stream()
											 .allMatch(carriage -> carriage.size() == 1 &&
																						 carriage.getFirst().equals(dimension));
	}
}
