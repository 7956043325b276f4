/*
 * Runs an opt-in multiplayer acceptance test. The server opens a loopback TCP listener and waits
 * for two external clients whose names start with WWPG_. It then drives one
 * ExtensionApiClientSession on each tick until the session reports completion. Player cap,
 * authentication and distances are set before the listener opens.
 */
package org.zalmeren.wwpg.gametest;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.zalmeren.wwpg.WorldWidePowerGrid;

@GameTestHolder("wwpg_api_multiplayer")
@PrefixGameTestTemplate(false)
public final class ExtensionApiMultiplayerGameTests {
	@GameTest(template = "empty", timeoutTicks = 14_000)
	public static void twoActualClientsOperateThePublicApiWorkshop(GameTestHelper helper) {
		// Without the wwpg.test.apiWorkshop system property the test fails at once instead of
		// waiting for clients.
		helper.assertTrue(Boolean.getBoolean("wwpg.test.apiWorkshop"), "Enable opt-in API client acceptance");
		MinecraftServer server = helper.getLevel().getServer();
		try {
			// Raise the player cap to two through reflection
			var maximum = PlayerList.class.getDeclaredField("maxPlayers");
			maximum.setAccessible(true); maximum.setInt(server.getPlayerList(), 2);
			// With authentication off, the test clients can join without verified accounts.
			server.setUsesAuthentication(false); server.getPlayerList().setViewDistance(5);
			server.getPlayerList().setSimulationDistance(5);
			server.getConnection().startTcpServerListener(InetAddress.getByName("127.0.0.1"),
				Integer.getInteger("wwpg.test.port", 25575));
			// The port is read again with the same default, so the logged marker matches the port
			// actually opened.
			WorldWidePowerGrid.LOGGER.info("API_WORKSHOP_TCP_READY: port={}", Integer.getInteger("wwpg.test.port", 25575));
		} catch (Exception error) { throw new IllegalStateException("Cannot open opt-in API TCP listener", error); }
		// One-element arrays let the tick lambda keep the session and finished flag across ticks.
		final ExtensionApiClientSession[] session = new ExtensionApiClientSession[1];
		final boolean[] done = new boolean[1];
		helper.onEachTick(() -> {
			// Throttle every server tick by 50 ms
			LockSupport.parkNanos(50_000_000L);
			if (done[0]) return;
			try {
				var players = server.getPlayerList().getPlayers().stream().filter(p -> p.getGameProfile().getName().startsWith("WWPG_")).toList();
				// Both clients must be present before the session starts.
				if (players.size() != 2) return;
				// The session is created once, on the first tick with both players present.
				if (session[0] == null) session[0] = new ExtensionApiClientSession(helper.getLevel(), players, true, Path.of("world"));
				// The test succeeds 120 ticks after the session reports completion; done stops
				// further session ticks.
				if (session[0].tick()) { done[0] = true; DynamicGameTests.audit(helper); helper.runAfterDelay(120, helper::succeed); }
			} catch (Throwable error) {
				// Setting done first keeps later ticks from running the session again after a
				// failure.
				done[0] = true;
				WorldWidePowerGrid.LOGGER.error("API_WORKSHOP_SERVER_FAILED", error);
				helper.fail(error.getMessage());
			}
		});
	}
	private ExtensionApiMultiplayerGameTests() {}
}
