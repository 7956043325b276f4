/*
 * Checks several things while a server runs. A PG wire or multimeter probe in the main hand makes
 * the player's pick land on CEE terminals: a resistor's terminals, a panel's terminal, and a
 * resistor on a Sable sub-level. The two picking helpers return the incoming hit unchanged for
 * empty segments, off-segment hits and zero reach. The cut-off switch, fuse holder and panel lever
 * ignore both tools but still toggle by hand. TerminalHandler highlights only once a probe is
 * held. The level field is set when the test starts and is read by aiming, use and the asserts, so
 * those helpers only work after startServer.
 */
package org.zalmeren.wwpg.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.george_vi.electroenergetics.CEEBlocks;
import com.george_vi.electroenergetics.content.cut_off_switch.SwitchDevice;
import com.george_vi.electroenergetics.content.electrical_panel.ElectricalPanelDevice;
import com.george_vi.electroenergetics.content.electrical_panel.attachments.CutOffSwitchPanelAttachment;
import com.george_vi.electroenergetics.content.fuse.FuseHolderDevice;
import com.george_vi.electroenergetics.content.fuse.fuse_held.FuseHeldSwitch;
import com.george_vi.electroenergetics.devices.device.DevicesSavedData;

import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.Test;
import org.patryk3211.powergrid.collections.ModdedDataComponents;
import org.patryk3211.powergrid.collections.ModdedItems;
import org.patryk3211.powergrid.electricity.info.TerminalHandler;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.patryk3211.powergrid.electricity.wire.WireItem;
import org.patryk3211.powergrid.equipment.multimeter.MultimeterItem;
import org.zalmeren.wwpg.compat.sable.SableTerminalPicking;
import org.zalmeren.wwpg.wiring.CeeTerminalPicking;

/**
 * Job T1: a player holding a PG wire or probe picks CEE device and panel terminals (also on a Sable sub-level),
 * CEE's controls do not act on the tool, and the probe shows PG's terminal highlight.
 */
class TerminalToolsJobTest {
    /**
     * Tools and uses all go through the main hand; the off hand is only used to show that a probe
     * held there is ignored.
     */
    private static final InteractionHand HAND = InteractionHand.MAIN_HAND;
    /**
     * Set once the server has started; the instance helpers read it.
     */
    private ServerLevel level;

    @Test
    void terminalToolsPickCeeTerminalsAndPassThroughControls() {
        ModLoader.loadMods();
        MinecraftServer server = new MinecraftServer();
        server.startServer();
        level = server.overworld();
        // The probe is a new MultimeterItem rather than a registered item, and the same stack is
        // reused below.
        ItemStack wire = new ItemStack(ModdedItems.WIRE), probe = new ItemStack(new MultimeterItem(new Item.Properties()));

        // Looking just over a CEE resistor's top terminals: only a terminal tool in the main hand finds one.
        BlockPos resistor = new BlockPos(0, 64, 0);
        level.setBlockAndUpdate(resistor, CEEBlocks.RESISTOR.get().defaultBlockState());
        // An eye at y 65.1 is just above the resistor's top at 65, and yaw -90 looks along +x
        // toward it.
        Player player = aiming(new Vec3(-3, 65.1, 0.5), -90);
        // With no tool, and then with a probe only in the off hand, the ray passes over the block
        // and misses.
        assertEquals(HitResult.Type.MISS, player.pick(5, 1, false).getType());
        player.setItemInHand(InteractionHand.OFF_HAND, probe);
        assertEquals(HitResult.Type.MISS, player.pick(5, 1, false).getType());
        player.setItemInHand(HAND, probe);
        // With the probe in the main hand, the hit lands at x 0.25, on the terminal in the ray's
        // path.
        assertAt(new Vec3(0.25, 65.1, 0.5), player.pick(5, 1, false));
        // PG's wire reads the click from the pick, so it lands on terminal 0.
        player.setItemInHand(HAND, wire);
        // The wire stack stores its first end in CONNECTION_DATA, which is read back below.
        WireItem.useOn(player, HAND, resistor, Direction.UP);
        assertEquals(new BlockWireEndpoint(resistor, 0), wire.get(ModdedDataComponents.CONNECTION_DATA.get()).endpoint());

        // Empty segments, block hits off the segment and reaches of zero are left as they are.
        Vec3 eye = new Vec3(-3, 65.1, 0.5);
        // off is a block hit at y 70, away from the segment from the eye to 5 blocks along +x, so
        // the same object must come back.
        HitResult off = new BlockHitResult(new Vec3(0, 70, 0), Direction.UP, resistor, false);
        assertSame(off, CeeTerminalPicking.pick(player, eye, eye.add(5, 0, 0), off));
        HitResult miss = BlockHitResult.miss(eye, Direction.UP, resistor);
        // A segment whose start equals its end is empty, so the miss is kept.
        assertSame(miss, CeeTerminalPicking.pick(player, eye, eye, miss));
        // A reach of 0 on the Sable path also returns the given miss.
        assertSame(miss, SableTerminalPicking.pick(player, 0, 1, miss, new SableCompanion()));

        // A panel shows the terminal behind its front face to the tool.
        BlockPos panel = new BlockPos(0, 64, 10);
        level.setBlockAndUpdate(panel, CEEBlocks.ELECTRICAL_PANEL.get().defaultBlockState());
        // Yaw 0 looks along +z, from z 7 toward the panel block at z 10; the hit is reported at z
        // 10 with the eye's x and y.
        Player facing = aiming(new Vec3(0.35, 64.875, 7), 0);
        facing.setItemInHand(HAND, new ItemStack(ModdedItems.WIRE));
        assertAt(new Vec3(0.35, 64.875, 10), facing.pick(5, 1, false));

        // With Sable, a device on a sub-level is picked where the sub-level shows it.
        BlockPos plot = new BlockPos(1000, 64, 1000);
        // Loads the chunk at the far plot before placing a block there; >> 4 turns block
        // coordinates into chunk coordinates, so 1000 >> 4 = 62.
        level.getChunk(plot.getX() >> 4, plot.getZ() >> 4);
        level.setBlockAndUpdate(plot, CEEBlocks.RESISTOR.get().defaultBlockState());
        SableCompanion sable = new SableCompanion();
        Pose3dc pose = new Pose3d(Vec3.atLowerCornerOf(plot), new Vec3(0, 64, 5), 0);
        // The plot box covers just the resistor's one block.
        BoundingBox3d box = new BoundingBox3d(Vec3.atLowerCornerOf(plot), Vec3.atLowerCornerOf(plot).add(1, 1, 1));
        sable.addSubLevel(level, new SubLevelAccess() {
            @Override public Pose3dc logicalPose() { return pose; }

            @Override public BoundingBox3d plot() { return box; }
        });
        // This player looks along +x at z 5.5, where the sub-level shows the resistor rather than
        // where the block really is.
        Player onDeck = aiming(new Vec3(-3, 65.1, 5.5), -90);
        onDeck.setItemInHand(HAND, probe);
        // The ordinary pick is passed in; the Sable pick must give back a hit on the plot's real
        // block position.
        HitResult shipHit = SableTerminalPicking.pick(onDeck, 5, 1, onDeck.pick(5, 1, false), sable);
        assertEquals(plot, ((BlockHitResult) shipHit).getBlockPos());

        // CEE's own controls ignore a terminal tool but still work by hand.
        BlockPos cutOff = new BlockPos(4, 64, 0), fuses = new BlockPos(6, 64, 0), board = new BlockPos(8, 64, 0);
        level.setBlockAndUpdate(cutOff, CEEBlocks.CUT_OFF_SWITCH.get().defaultBlockState());
        level.setBlockAndUpdate(fuses, CEEBlocks.FUSE_HOLDER.get().defaultBlockState());
        level.setBlockAndUpdate(board, CEEBlocks.ELECTRICAL_PANEL.get().defaultBlockState());
        DevicesSavedData devices = DevicesSavedData.load(level);
        CompoundTag fuse = new CompoundTag();
        // The fuse starts on, and this same tag object is read back afterwards to see whether the
        // holder changed it.
        fuse.putBoolean("On", true);
        ((FuseHolderDevice) devices.get(fuses)).hold(FuseHeldSwitch.INSTANCE, fuse);
        CutOffSwitchPanelAttachment lever = new CutOffSwitchPanelAttachment(0);
        ((ElectricalPanelDevice) devices.get(board)).attach(lever);
        // The lever's start state is kept, because only a change from it is checked.
        boolean closed = lever.isClosed();
        // Each tool must pass through all three controls and leave them as they were.
        for (ItemStack tool : new ItemStack[]{wire, probe}) {
            assertEquals(ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION, use(player, tool, cutOff));
            assertEquals(ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION, use(player, tool, fuses));
            assertEquals(ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION, lever.onInteract(tool, player, HAND, hit(board)));
        }
        // After the tools, the switch is still closed, the fuse still on and the lever unchanged.
        assertTrue(((SwitchDevice) devices.get(cutOff)).isClosed());
        assertTrue(fuse.getBoolean("On"));
        assertEquals(closed, lever.isClosed());
        // An empty hand succeeds and flips each control: the switch opens, the fuse goes off and
        // the lever inverts.
        assertEquals(ItemInteractionResult.SUCCESS, use(player, ItemStack.EMPTY, cutOff));
        assertEquals(ItemInteractionResult.SUCCESS, use(player, ItemStack.EMPTY, fuses));
        lever.onInteract(ItemStack.EMPTY, player, HAND, hit(board));
        assertFalse(((SwitchDevice) devices.get(cutOff)).isClosed());
        assertFalse(fuse.getBoolean("On"));
        assertEquals(!closed, lever.isClosed());

        // PG highlights terminals for a wire in either hand, and for a probe in the main hand.
        LocalPlayer local = new LocalPlayer(level);
        // TerminalHandler.tick reads this client player, so it is set here directly.
        Minecraft.getInstance().player = local;
        TerminalHandler.tick();
        // An empty hand gives no highlight; a probe in the main hand turns it on.
        assertFalse(TerminalHandler.highlighting());
        local.setItemInHand(HAND, probe);
        TerminalHandler.tick();
        assertTrue(TerminalHandler.highlighting());
        server.stopServer();
    }

    /** A player whose eye is at the point, looking level along the yaw. */
    private Player aiming(Vec3 eye, float yaw) {
        Player player = new Player(level);
        // setPos takes the feet position, so eye height is subtracted to put the eye exactly at
        // the point.
        player.setPos(eye.x, eye.y - player.getEyeHeight(), eye.z);
        // Only yaw is set, so the view stays level.
        player.setYRot(yaw);
        return player;
    }

    private static void assertAt(Vec3 expected, HitResult hit) {
        assertEquals(HitResult.Type.BLOCK, hit.getType());
        // Compares by distance to a tolerance of 1e-9 and puts the actual location in the failure
        // message.
        assertEquals(0, expected.distanceTo(hit.getLocation()), 1e-9, hit.getLocation().toString());
    }

    private ItemInteractionResult use(Player player, ItemStack stack, BlockPos pos) {
        // Goes through the block state's useItemOn with a top-face hit at the block centre, as a
        // click would.
        return level.getBlockState(pos).useItemOn(stack, level, player, HAND, hit(pos));
    }

    private static BlockHitResult hit(BlockPos pos) {
        // A top-face hit at the block's centre, not inside a block; enough for controls that only
        // need the position.
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }
}
