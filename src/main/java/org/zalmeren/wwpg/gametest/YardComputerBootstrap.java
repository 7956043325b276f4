package org.zalmeren.wwpg.gametest;

import dan200.computercraft.api.filesystem.WritableMount;
import dan200.computercraft.shared.computer.core.ServerComputer;

import java.io.IOException;

import org.zalmeren.wwpg.WorldWidePowerGrid;

/**
 * Starts a yard computer's startup program afresh: clears the old readiness marker, then reboots a running
 * computer or turns on a stopped one.
 */
final class YardComputerBootstrap {
    static void start(ServerComputer computer, WritableMount root, String station, long tick) throws IOException {
        boolean alreadyOn = computer.isOn();
        // The marker is removed first, so a file left by the previous boot cannot pass for this
        // boot's completion.
        boolean previousReady = root.exists("yard-ready.json");
        if (previousReady) root.delete("yard-ready.json");

        // Only a reboot reruns startup on a running computer.
        if (alreadyOn) computer.reboot();
        else computer.turnOn();
        WorldWidePowerGrid.LOGGER.info(
                "YARD_LUA_BOOT: station={}; alreadyOn={}; previousReady={}; action={}; tick={}",
                station, alreadyOn, previousReady, alreadyOn ? "native-reboot" : "native-turn-on", tick);
    }
}
