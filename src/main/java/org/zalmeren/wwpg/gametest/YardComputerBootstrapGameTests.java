/*
 * Tests YardComputerBootstrap on a ComputerCraft computer wired to a pinout peripheral, using a
 * startup program that counts its boots. Only the first boot writes byte 170 to the pinout, and
 * later boots sleep 20 seconds before finishing. On every boot the program writes a pending file
 * and moves it into place as yard-ready.json. The sequence first boots the computer through start
 * and waits for the marker. It then shows that turnOn on a computer that is already running does
 * not run startup again. Finally it calls start again and checks for exactly one fresh boot, the
 * delay, the marker contents and unchanged pins.
 */
package org.zalmeren.wwpg.gametest;

import dan200.computercraft.api.filesystem.WritableMount;
import dan200.computercraft.shared.computer.blocks.AbstractComputerBlockEntity;
import dan200.computercraft.shared.computer.core.ServerComputer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.zalmeren.wwpg.WorldWidePowerGrid;

/** A running computer whose startup already finished must be rebooted, and its delayed completion is awaited. */
@GameTestHolder("wwpg_pinout")
@PrefixGameTestTemplate(false)
public final class YardComputerBootstrapGameTests {
    /**
     * 1800 ticks is 90 seconds at 20 ticks per second. That leaves room for the chunk wait, the
     * first boot, the 80-tick idle and the 400-tick sleep of the second boot.
     */
    @GameTest(template = "empty", timeoutTicks = 1800)
    public static void completedComputerNeedsRebootAndDelayedLuaCompletion(GameTestHelper h) {
        Fixture.run(h);
    }

    private static final class Fixture {
        static void run(GameTestHelper h) {
            BlockPos local = new BlockPos(2, 2, 2);
            BlockPos pc = h.absolutePos(local);
            BlockPos pin = pc.east();
            // Both the computer and the pinout stand on stone placed directly below them.
            h.setBlock(local.below(), Blocks.STONE);
            h.setBlock(local.east().below(), Blocks.STONE);
            h.setBlock(local, BuiltInRegistries.BLOCK.get(ResourceLocation.parse("computercraft:computer_normal")));
            h.setBlock(local.east(), BuiltInRegistries.BLOCK.get(ResourceLocation.parse("pinout:pinout")));
            // One-element arrays let the later sequence lambdas store and share the computer, its
            // mount and the restart tick.
            ServerComputer[] computer = new ServerComputer[1];
            WritableMount[] mount = new WritableMount[1];
            long[] restarted = new long[1];

            // The block entity is only used once its position ticks and its chunk's entities are
            // loaded.
            h.startSequence()
                    .thenWaitUntil(() -> h.assertTrue(
                            h.getLevel().isPositionEntityTicking(pc)
                                    && h.getLevel().areEntitiesLoaded(ChunkPos.asLong(pc.getX() >> 4, pc.getZ() >> 4)),
                            "Waiting for native computer readiness"))
                    .thenExecute(() -> {
                        // The program is written straight into this computer's root mount before
                        // any boot, so the first boot already runs it.
                        computer[0] = ((AbstractComputerBlockEntity) h.getLevel().getBlockEntity(pc)).createServerComputer();
                        mount[0] = computer[0].createRootMount();
                        // boots.txt keeps the boot count across reboots. The marker is written to
                        // a pending file and then moved into place, so yard-ready.json never
                        // appears half written.
                        String program = "local p=assert(peripheral.find(\"pinout\"))\n"
                                + "local count=0\n"
                                + "if fs.exists(\"boots.txt\") then local f=fs.open(\"boots.txt\",\"r\");count=tonumber(f.readAll());f.close() end\n"
                                + "count=count+1\n"
                                + "if count==1 then p.setByte(170) end\n"
                                + "local f=assert(fs.open(\"boots.txt\",\"w\"));f.write(tostring(count));f.close()\n"
                                + "if count>1 then sleep(20) end\n"
                                + "f=assert(fs.open(\"yard-ready.pending.json\",\"w\"));f.write('{\"ok\":true}');f.close()\n"
                                + "if fs.exists(\"yard-ready.json\") then fs.delete(\"yard-ready.json\") end\n"
                                + "fs.move(\"yard-ready.pending.json\",\"yard-ready.json\")\n";
                        // The write options truncate any earlier startup.lua, and the loop repeats
                        // until the channel has taken the whole buffer.
                        io(() -> {
                            try (SeekableByteChannel channel = mount[0].openFile("startup.lua",
                                    Set.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                                            StandardOpenOption.TRUNCATE_EXISTING))) {
                                ByteBuffer data = ByteBuffer.wrap(program.getBytes(StandardCharsets.UTF_8));
                                while (data.hasRemaining()) channel.write(data);
                            }
                        });
                        io(() -> YardComputerBootstrap.start(computer[0], mount[0], "warm-control-first", h.getLevel().getGameTime()));
                    })
                    .thenWaitUntil(() -> h.assertTrue(exists(mount[0], "yard-ready.json"),
                            "Waiting for first completed native startup"))
                    .thenExecute(() -> {
                        // After the first completion, the boot count must be 1 and the pins must
                        // hold byte 170.
                        h.assertTrue(computer[0].isOn() && read(mount[0], "boots.txt").equals("1"),
                                "First native startup did not finish");
                        pins(h, pin);
                        // Discard the finished marker so a second boot can be observed.
                        io(() -> mount[0].delete("yard-ready.json"));
                        computer[0].turnOn();
                    })
                    .thenIdle(80)
                    .thenExecute(() -> {
                        // After 80 idle ticks there is still no marker and the count is still 1,
                        // so turnOn did not start a new boot.
                        h.assertTrue(!exists(mount[0], "yard-ready.json") && read(mount[0], "boots.txt").equals("1"),
                                "Native turnOn unexpectedly restarted the completed shell");
                        WorldWidePowerGrid.LOGGER.info("YARD_LEGACY_TURN_ON_CONTROL: completed startup -> delete marker -> turnOn; boot count=1 and no new completion");
                        // Recorded before start, so the elapsed time includes the whole second
                        // boot.
                        restarted[0] = h.getLevel().getGameTime();
                        io(() -> YardComputerBootstrap.start(computer[0], mount[0], "warm-control-restart",
                                restarted[0]));
                    })
                    .thenWaitUntil(() -> h.assertTrue(exists(mount[0], "yard-ready.json"),
                            "Waiting for delayed native Lua completion"))
                    .thenExecute(() -> {
                        // A count of 2 means the reboot ran startup exactly once more.
                        h.assertTrue(read(mount[0], "boots.txt").equals("2"),
                                "Corrected bootstrap did not make one fresh native boot");
                        // sleep(20) is 20 seconds, which is 400 ticks at 20 ticks per second. A
                        // marker any sooner would not come from the delayed second boot.
                        h.assertTrue(h.getLevel().getGameTime() - restarted[0] >= 400L,
                                "Delayed completion was accepted early");
                        // The second boot skips setByte, so the pins must still hold the first
                        // boot's value.
                        pins(h, pin);
                        h.assertTrue(read(mount[0], "yard-ready.json").equals("{\"ok\":true}"),
                                "Atomic native completion report is incomplete");
                        WorldWidePowerGrid.LOGGER.info(
                                "YARD_DELAYED_NATIVE_BOOT_PASSED: fresh boot=2; elapsedTicks={}; all eight saved pins unchanged",
                                h.getLevel().getGameTime() - restarted[0]);
                    })
                    .thenSucceed();
        }

        /**
         * Compares the saved tags Pin1 to Pin8 with bit pin−1 of 0xaa, the same value as the 170
         * written on the first boot. Pin 1 checks bit 0, which is clear, so it must be false. Pin
         * 2 checks mask 0x02, which is set, so it must be true. The result is that only the
         * even-numbered pins are on.
         */
        private static void pins(GameTestHelper h, BlockPos pos) {
            CompoundTag tag = h.getLevel().getBlockEntity(pos).saveWithoutMetadata(h.getLevel().registryAccess());
            for (int pin = 1; pin <= 8; pin++) {
                h.assertTrue(tag.getBoolean("Pin" + pin) == ((0xaa & (1 << (pin - 1))) != 0),
                        "Native bootstrap changed pin " + pin);
            }
        }

        /**
         * Lets lambdas that throw IOException run through io.
         */
        private interface Action { void run() throws IOException; }

        /**
         * Wraps IOException in IllegalStateException, so mount operations can be called inside
         * sequence lambdas that cannot throw checked exceptions.
         */
        private static void io(Action action) {
            try {
                action.run();
            } catch (IOException error) {
                throw new IllegalStateException(error);
            }
        }

        private static boolean exists(WritableMount mount, String path) {
            try {
                return mount.exists(path);
            } catch (IOException error) {
                throw new IllegalStateException(error);
            }
        }

        /**
         * Reads the whole file as UTF-8 into a buffer sized to the mount's reported file size,
         * cast to int.
         */
        private static String read(WritableMount mount, String path) {
            try (SeekableByteChannel channel = mount.openForRead(path)) {
                ByteBuffer data = ByteBuffer.allocate((int) mount.getSize(path));
                // Reads repeatedly until the buffer is full or the channel reports end of stream.
                while (data.hasRemaining() && channel.read(data) != -1) { }
                return new String(data.array(), StandardCharsets.UTF_8);
            } catch (IOException error) {
                throw new IllegalStateException(error);
            }
        }
    }
}
