/*
 * Drives one real Minecraft client through a multiplayer test, one tick at a time, keyed on a
 * phase name and the phase's age in ticks. The tick method fires actions when the age equals a set
 * value: block clicks, inventory clicks, packets to the server, screen edits and typed keys. At
 * later ages it checks what the client then sees. Design phases run the circuit design table's
 * item load, rename and save. Pinout phases type a command into a computer screen and then poll
 * lamps, a fixture and a panel gauge until they match an 8-bit pattern. Any failed check throws
 * IllegalStateException; screenshots and log lines record the steps.
 */
package org.zalmeren.wwpg.gametest;

import com.george_vi.electroenergetics.content.electrical_panel.ElectricalPanelBlockEntity;
import com.george_vi.electroenergetics.content.electrical_panel.ElectricalPanelSlot;
import com.george_vi.electroenergetics.content.electrical_panel.attachments.GaugePanelAttachment;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.zalmeren.wwpg.WorldWidePowerGrid;
import org.lwjgl.glfw.GLFW;
import org.patryk3211.powergrid.circuits.circuitboard.CircuitBoardBlockEntity;
import org.patryk3211.powergrid.circuits.editor.CircuitDesignTableBlockEntity;
import org.patryk3211.powergrid.circuits.editor.CircuitDesignTableEditScreen;
import org.patryk3211.powergrid.circuits.editor.CircuitDesignTableScreen;
import org.patryk3211.powergrid.circuits.schematic.CircuitSchematic;
import org.patryk3211.powergrid.collections.ModdedPackets;
import org.patryk3211.powergrid.electricity.light.fixture.AbstractLightFixtureBlockEntity;
import org.patryk3211.powergrid.network.packets.ChangeScreenC2SPacket;
import org.patryk3211.powergrid.network.packets.SaveSchematicC2SPacket;

/**
 * Native Minecraft client automation for the stationary multiplayer proof.
 * Block clicks go through the client game mode, and computer text is typed into the open computer screen.
 */
final class StationaryMultiplayerClientDriver {
	/**
	 * Returns true only on the tick where the phase's final check passes, and false on every other
	 * tick; both design branches and the settled pinout branch are the only true exits.
	 */
	static boolean tick(Minecraft mc, boolean clientA, String phase, int age) throws ReflectiveOperationException {
		if (phase.startsWith("stationary-design-")) {
			// Client A acts in phases ending in "a" and client B in phases ending in "b". The
			// other client only checks the shared board, at age 220.
			boolean active = phase.endsWith(clientA ? "a" : "b");
			CircuitDesignTableBlockEntity table = (CircuitDesignTableBlockEntity) mc.level.getBlockEntity(
					StationaryMultiplayerSession.TABLE);
			if (active) {
				if (age == 25) click(mc, StationaryMultiplayerSession.TABLE, true);
				if (age == 60) {
					require(mc.screen instanceof CircuitDesignTableScreen, "Native design menu did not open");
					// An empty table schematic means the item has not been loaded yet. The stack
					// in slot 2 must hold 5 components; two PICKUP clicks move it from slot 2 into
					// slot 0 before the save packet is sent.
					if (table.getSchematic().components().isEmpty()) {
						ItemStack saved = mc.player.containerMenu.getSlot(2).getItem();
						require(CircuitSchematic.fromStack(mc.level.registryAccess(), saved).components().size() == 5,
								"Real-client saved item lost components");
						mc.gameMode.handleInventoryMouseClick(mc.player.containerMenu.containerId, 2, 0,
								ClickType.PICKUP, mc.player);
						mc.gameMode.handleInventoryMouseClick(mc.player.containerMenu.containerId, 0, 0,
								ClickType.PICKUP, mc.player);
						ModdedPackets.sendToServer(new SaveSchematicC2SPacket(table, true));
					}
				}
				// Forty ticks after the load, the server's schematic must have reached the
				// client's copy of the table. It then asks the server to switch to screen 1, which
				// age 140 expects to be the editor.
				if (age == 100) {
					require(table.getSchematic().components().size() == 5, "Native real-client item load failed");
					ModdedPackets.sendToServer(new ChangeScreenC2SPacket(table, 1));
				}
				if (age == 140) {
					require(mc.screen instanceof CircuitDesignTableEditScreen, "Native design editor did not open");
					CircuitDesignTableEditScreen<?> editor = (CircuitDesignTableEditScreen<?>) mc.screen;
					// nameField is private, so it is reached by reflection. It gets a per-client
					// name, which lets age 180 check that this client's own save was synchronized.
					var field = CircuitDesignTableEditScreen.class.getDeclaredField("nameField");
					field.setAccessible(true);
					((EditBox) field.get(editor)).setValue("WWPG multiplayer " + (clientA ? "A" : "B"));
					shot(mc, "design-editor-" + (clientA ? "A" : "B") + ".png");
					editor.save();
				}
				if (age == 180) {
					require(mc.screen instanceof CircuitDesignTableScreen && table.getSchematic().components().size() == 5
							&& table.getSchematicName().equals("WWPG multiplayer " + (clientA ? "A" : "B")),
							"Native edit/save did not synchronize");
					shot(mc, "design-saved-" + (clientA ? "A" : "B") + ".png");
					mc.player.closeContainer();
					WorldWidePowerGrid.LOGGER.info("STATIONARY_REAL_CLIENT_DESIGN: {} native load/editor/save passed",
							clientA ? "A" : "B");
					return true;
				}
			} else if (age == 220) {
				require(((CircuitBoardBlockEntity) mc.level.getBlockEntity(StationaryMultiplayerSession.BOARD))
						.getComponentsStream().count() == 5, "Other client's powered board lost components");
				return true;
			}
			return false;
		}
		if (phase.startsWith("stationary-pinout-")) {
			// The computer sits one block west of this client's pin position and is clicked at age
			// 25, so that its screen is open when the command is typed at age 65.
			BlockPos computer = StationaryMultiplayerSession.pins(clientA).west();
			if (age == 25) click(mc, computer, false);
			if (age == 65) typeCommand(mc, switch (phase) {
				case "stationary-pinout-pattern" -> "wwpg pattern 85";
				case "stationary-pinout-volts" -> "wwpg volts";
				case "stationary-pinout-stop" -> "wwpg stop";
				case "stationary-pinout-start" -> "wwpg start";
				default -> throw new IllegalStateException("Unknown real-client phase " + phase);
			});
			if (age == 220) {
				// Only the volts phase reads the terminal; it checks against 85, the same value
				// the pattern command sends.
				if (phase.equals("stationary-pinout-volts")) verifyVoltageText(terminalText(mc), 85);
				shot(mc, phase + "-" + (clientA ? "A" : "B") + ".png");
				mc.player.closeContainer();
			}
			// From age 280 onward this runs on every tick. pending keeps the last mismatch found,
			// so a single unsettled output keeps the phase going until age 700, when it throws.
			if (age >= 280) {
				// Stop expects 0 (all pins off), start expects 255 (all on), and the other phases
				// expect 85, which is binary 01010101, so pins 1, 3, 5 and 7 are on.
				int pattern = phase.endsWith("stop") ? 0 : phase.endsWith("start") ? 255 : 85;
				String pending = null;
				for (int pin = 1; pin <= 8; ++pin) {
					var lamp = mc.level.getBlockEntity(StationaryMultiplayerSession.load(
							StationaryMultiplayerSession.pins(clientA), pin));
					require(lamp != null, "Native client pin lamp missing");
					float light = lamp.saveWithoutMetadata(mc.level.registryAccess()).getFloat("FirstLight");
					// Bit pin-1 decides the state. A set bit needs a light above 0.95 and a clear
					// bit needs one below 0.01, so values in between stay pending. Example: with
					// pattern 85, pin 2 reads bit 1, which is 0, so its lamp must be under 0.01.
					if ((((pattern & (1 << (pin - 1))) != 0) ? !(light > 0.95) : !(light < 0.01))) {
						pending = "pin " + pin + " light=" + light;
					}
				}
				BlockPos pins = StationaryMultiplayerSession.pins(clientA);
				// Bit 2 (pin 3) drives the RUN fixture at offset (15,0,10) and, inversely, the OFF
				// lamp at (15,0,13). With 85 the bit is set, so RUN must have positive power and
				// OFF must be dark.
				boolean run = (pattern & 4) != 0;
				AbstractLightFixtureBlockEntity running = (AbstractLightFixtureBlockEntity) mc.level.getBlockEntity(
						pins.offset(15, 0, 10));
				if (run ? running.getPowerLevel() <= 0 : running.getPowerLevel() != 0) {
					pending = "RUN light=" + running.getPowerLevel();
				}
				float stopped = mc.level.getBlockEntity(pins.offset(15, 0, 13)).saveWithoutMetadata(mc.level.registryAccess())
						.getFloat("FirstLight");
				if (run ? !(stopped < 0.01) : !(stopped > 0.95)) pending = "OFF light=" + stopped;
				var panel = (ElectricalPanelBlockEntity) mc.level.getBlockEntity(pins.south(10));
				GaugePanelAttachment gauge = (GaugePanelAttachment) panel.getAttachments()[
						ElectricalPanelSlot.THIRD_CENTERED.ordinal()];
				// Bit 4 (pin 5) selects the expected gauge value: 70 when set, otherwise 0, within
				// 0.2. For 85, 85 & 0x10 is 16, so 70 is expected.
				if (Math.abs(gauge.value - (((pattern & 0x10) != 0) ? 70 : 0)) >= 0.2) {
					pending = "panel voltage=" + gauge.value;
				}
				if (pending != null) {
					// Logs only every hundredth tick, so a slow settle does not flood the log.
					if (age % 100 == 0) {
						WorldWidePowerGrid.LOGGER.info("STATIONARY_REAL_CLIENT_SETTLING: pattern={}, age={}, pending={}",
								pattern, age, pending);
					}
					require(age < 700, "Native computer outputs did not settle: pattern=" + pattern + ", " + pending);
				} else {
					WorldWidePowerGrid.LOGGER.info("STATIONARY_REAL_CLIENT_LUA: {} {} native keyboard and synchronized lamps passed",
							clientA ? "A" : "B", phase);
					return true;
				}
			}
		}
		return false;
	}

	private static void click(Minecraft mc, BlockPos pos, boolean table) {
		// The table is hit 0.4 above its centre on the UP face. Other blocks are hit 0.5 south of
		// centre, which lies on the plane of the SOUTH face that is passed.
		Vec3 point = pos.getCenter().add(0, table ? 0.4 : 0, table ? 0 : 0.5);
		InteractionResult result = mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, new BlockHitResult(
				point, table ? Direction.UP : Direction.SOUTH, pos, false));
		require(result.consumesAction(), "Native real-client block click rejected " + pos);
	}

	private static void typeCommand(Minecraft mc, String command) {
		// The open screen must belong to the dan200.computercraft package. Each character and the
		// final Enter must be accepted, or the test throws.
		require(mc.screen != null && mc.screen.getClass().getName().startsWith("dan200.computercraft."),
				"Native computer screen did not open");
		for (char value : command.toCharArray()) {
			require(mc.screen.charTyped(value, 0), "Native computer rejected keyboard character");
		}
		require(mc.screen.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0), "Native computer rejected Enter");
		WorldWidePowerGrid.LOGGER.info("STATIONARY_REAL_CLIENT_KEYBOARD: {}", command);
	}

	private static String terminalText(Minecraft mc) throws ReflectiveOperationException {
		Class<?> type = mc.screen.getClass();
		Field field = null;
		// getDeclaredField sees only fields declared on that exact class, so the search climbs the
		// superclasses until terminalData is found or the hierarchy runs out.
		while (type != null && field == null) {
			try { field = type.getDeclaredField("terminalData"); }
			catch (NoSuchFieldException ignored) { type = type.getSuperclass(); }
		}
		require(field != null, "Native CC screen has no terminal data");
		field.setAccessible(true);
		Object terminal = field.get(mc.screen);
		StringBuilder text = new StringBuilder();
		// getHeight and getLine are called reflectively. Each row is appended followed by a
		// newline, which the multiline regex then relies on.
		int height = (Integer) terminal.getClass().getMethod("getHeight").invoke(terminal);
		for (int row = 0; row < height; ++row) {
			text.append(terminal.getClass().getMethod("getLine", int.class).invoke(terminal, row)).append('\n');
		}
		WorldWidePowerGrid.LOGGER.info("STATIONARY_REAL_CLIENT_TERMINAL:\n{}", text);
		return text.toString();
	}

	private static void verifyVoltageText(String text, int pattern) {
		// Matches lines such as "3 ON +0.12 V": a pin 1 to 8, its state, and a signed decimal
		// voltage.
		Matcher matcher = Pattern.compile(
				"(?m)^([1-8])\\s+(ON|OFF)\\s+([+-][0-9]+\\.[0-9]+) V").matcher(text);
		HashSet<Integer> seen = new HashSet<>();
		while (matcher.find()) {
			int pin = Integer.parseInt(matcher.group(1));
			boolean on = (pattern & (1 << (pin - 1))) != 0;
			double voltage = Double.parseDouble(matcher.group(3));
			// ON pins must read within 0.4 of 0 V and OFF pins within 0.2 of -70 V. Example: pin 2
			// under pattern 85 is OFF, and "-70.05" passes because its offset is 0.05.
			require(matcher.group(2).equals(on ? "ON" : "OFF")
							&& Math.abs(voltage - (on ? 0 : -70)) < (on ? 0.4 : 0.2),
					"Native Lua signed terminal reading disagrees with loaded circuit: " + matcher.group());
			seen.add(pin);
		}
		// The set ignores repeated lines for a pin, so all eight distinct pins must appear at
		// least once.
		require(seen.size() == 8, "Actual computer screen did not report all eight signed voltages");
	}

	private static void shot(Minecraft mc, String name) {
		// Saves the image under the game directory; the callback logs the message that Screenshot
		// reports.
		Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(),
				text -> WorldWidePowerGrid.LOGGER.info("STATIONARY_REAL_CLIENT_SCREENSHOT: {}", text.getString()));
	}

	private static void require(boolean passed, String message) {
		// Every failed check ends the run through this one exception type, carrying the given
		// message.
		if (!passed) throw new IllegalStateException(message);
	}
}
