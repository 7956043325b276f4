/*
 * Turns loaded chunks and add-on change reports into nominations for ApiCircuits. changed forwards
 * one position and always reports success. chunkLoaded compares every block of a chunk with the
 * set of blocks claimed through ElectricalProviders and nominates each match, so claimed devices
 * already in the world are found when their chunk loads.
 */
package org.zalmeren.wwpg.extension;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.zalmeren.wwpg.api.neoforge.DeviceDiscoveryService;
import org.zalmeren.wwpg.api.neoforge.ElectricalProviders;

/**
 * Finds extension devices: every claimed block of a loaded chunk, and every position an add-on
 * reports through ElectricalDevices.changed, becomes a candidate of the level's ApiCircuits.
 */
public final class ApiDeviceDiscovery implements DeviceDiscoveryService {
	/** The service loader needs a public no-argument constructor. */
	public ApiDeviceDiscovery() {}

	/**
	 * Nominating clears the commit-fault latch, so a repaired device is retried at the next
	 * prepare.
	 */
	@Override public boolean changed(ServerLevel level, BlockPos position) { ApiCircuits.nominate(level, position); return true; }

	/**
	 * Nominates each position of the chunk whose block some provider claimed. Plain blocks count
	 * as well as blocks with a block entity. Nothing is scanned while no provider claimed a block.
	 */
	public static void chunkLoaded(ServerLevel level, ChunkAccess chunk) {
		Set<Block> claimed = ElectricalProviders.registeredBlocks();
		// An empty claim set cannot match any block, so the whole scan is skipped.
		if (claimed.isEmpty()) return;
		// These are the chunk's lowest block X and Z, so the loops below cover exactly its 16 by
		// 16 columns.
		int minX = chunk.getPos().getMinBlockX(), minZ = chunk.getPos().getMinBlockZ();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// Every layer is checked, not only blocks with a block entity. A chunk 384 blocks tall
		// costs 384 × 256 = 98,304 state lookups.
		for (int y = chunk.getMinBuildHeight(); y < chunk.getMaxBuildHeight(); y++)
			for (int x = minX; x < minX + 16; x++)
				for (int z = minZ; z < minZ + 16; z++)
					// nominate keeps an immutable copy, so the mutable cursor can move on.
					if (claimed.contains(chunk.getBlockState(pos.set(x, y, z)).getBlock())) ApiCircuits.nominate(level, pos);
	}
}
