/*
 * Builds a game-test fixture that puts native handheld meters on a powered connection between two
 * positions, then checks whether they report an unavailable reading or a finite one. The
 * constructor uses one multimeter to probe two target terminals and attaches a second multimeter
 * to a CEE connection point. It then finds the PG wire that runs from the source terminal to the
 * target terminal and clamps it with a clamp meter held by a second player. Each assertion method
 * first advances all three items by one tick, then reads the state that the tick wrote into the
 * item data.
 */
package org.zalmeren.wwpg.gametest;

import com.george_vi.electroenergetics.CEEItems;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.foundation.nodes.NodeConnectionPoint;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;

import org.zalmeren.wwpg.equipment.HandheldMeters;
import org.patryk3211.powergrid.collections.ModdedItems;
import org.patryk3211.powergrid.electricity.base.IElectric;
import org.patryk3211.powergrid.electricity.wire.BaseWireEntity;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.patryk3211.powergrid.equipment.multimeter.MultimeterItem;

final class ApiMeterFixture {
    private final GameTestHelper helper;
    private final Player meterPlayer, clampPlayer;
    /**
     * These stacks are kept for the fixture's lifetime because readings are written into their own
     * data and read back from them: voltage probes the target terminals, current rides the CEE
     * wire and clamp sits on the PG wire.
     */
    private final ItemStack voltage, current, clamp;

    /**
     * The PG terminal pair selects the wire to clamp and the CEE terminal pair builds the
     * attachment nodes; any rejected attachment fails the test during construction.
     */
    ApiMeterFixture(GameTestHelper helper, BlockPos source, int pgSourceTerminal,
            BlockPos target, int pgTargetTerminal, int ceeSourceTerminal, int ceeTargetTerminal) {
        this.helper = helper;
        voltage = ModdedItems.MULTIMETER.asStack();
        current = ModdedItems.MULTIMETER.asStack();
        clamp = CEEItems.CLAMP_METER.asStack();
        meterPlayer = helper.makeMockPlayer(GameType.CREATIVE);
        meterPlayer.setPos(target.getCenter());
        clampPlayer = helper.makeMockPlayer(GameType.CREATIVE);
        clampPlayer.setPos(target.getCenter());

        // UseOnContext takes its item from the player's hand, so voltage must be held before
        // probing and swapped for current only afterwards.
        meterPlayer.setItemInHand(InteractionHand.MAIN_HAND, voltage);
        probe(target, 0);
        probe(target, 1);
        meterPlayer.setItemInHand(InteractionHand.MAIN_HAND, current);
        NodeConnectionPoint cee =
                new NodeConnectionPoint(new InWorldNode(ceeSourceTerminal, source),
                        new InWorldNode(ceeTargetTerminal, target), 0.5f);
        helper.assertTrue(HandheldMeters.attachMultimeter(
                cee, helper.getLevel(), meterPlayer, current),
                "Native multimeter could not attach to the CEE supply wire");

        BlockWireEndpoint endpoint = new BlockWireEndpoint(source, pgSourceTerminal);
        // Resolves the electric behaviour at the source block and takes the set of wires attached
        // to the source endpoint, keyed by that endpoint.
        Set<BaseWireEntity> wireSet = IElectric.getAt(helper.getLevel(), source)
                .getBehaviour(helper.getLevel(), source,
                        helper.getLevel().getBlockState(source))
                .getConnections().get(endpoint);
        // Keeps the first wire whose other end is the requested target terminal; orElseThrow
        // aborts construction if no such wire exists.
        BaseWireEntity wire = wireSet.stream()
                .filter(candidate -> candidate
                        .isConnectedTo(target, pgTargetTerminal))
                .findFirst().orElseThrow();
        clampPlayer.setItemInHand(InteractionHand.MAIN_HAND, clamp);
        helper.assertTrue(
                HandheldMeters.attachClamp(wire, clampPlayer, InteractionHand.MAIN_HAND)
                        .consumesAction(),
                "Native clamp could not attach to the PG supply wire");
    }

    /**
     * Passes only if both multimeters carry the unavailable flag in their mode data and measure
     * NaN, and the clamp's custom data has the flag and a NaN current; context prefixes each
     * failure message.
     */
    void assertUnavailable(String context) {
        tick();
        for (ItemStack meter : new ItemStack[] { voltage, current }) {
            helper.assertTrue(MultimeterItem.getModeData(meter)
                    .getBoolean("WWPG_ReadingUnavailable"),
                    context + " did not synchronize unavailable multimeter status");
            helper.assertTrue(Float.isNaN(
                    ((MultimeterItem) meter.getItem())
                            .getMeasurement(helper.getLevel(), meter)),
                    context + " exposed a numeric multimeter reading");
        }
        // A clamp with no custom data yields an empty tag, where getBoolean reads false, so this
        // assertion fails rather than throws.
        CompoundTag data = clamp.getOrDefault(
                DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        helper.assertTrue(data.getBoolean("WWPG_ReadingUnavailable")
                && Float.isNaN(data.getFloat("WWPG_Current")),
                context + " exposed a numeric clamp reading");
    }

    /**
     * Mirror of assertUnavailable: the flag must be cleared and every reading finite.
     */
    void assertAvailable(String context) {
        tick();
        for (ItemStack meter : new ItemStack[] { voltage, current }) {
            helper.assertTrue(!MultimeterItem.getModeData(meter)
                    .getBoolean("WWPG_ReadingUnavailable"),
                    context + " retained unavailable multimeter status");
            helper.assertTrue(Float.isFinite(
                    ((MultimeterItem) meter.getItem())
                            .getMeasurement(helper.getLevel(), meter)),
                    context + " did not restore the native multimeter reading");
        }
        CompoundTag data = clamp.getOrDefault(
                DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A missing current key reads as 0.0f, which counts as finite here.
        helper.assertTrue(!data.getBoolean("WWPG_ReadingUnavailable")
                && Float.isFinite(data.getFloat("WWPG_Current")),
                context + " did not restore the native clamp reading");
    }

    /**
     * Runs one update as if each multimeter were the selected item in slots 0 and 1, and as if the
     * clamp were in use, with 9000 passed as its remaining use time.
     */
    private void tick() {
        voltage.getItem().inventoryTick(voltage, helper.getLevel(), meterPlayer, 0, true);
        current.getItem().inventoryTick(current, helper.getLevel(), meterPlayer, 1, true);
        clamp.getItem().onUseTick(helper.getLevel(), clampPlayer, clamp, 9000);
    }

    /**
     * Clicks the exact world position of the host's terminal with the held voltage meter and fails
     * the test unless the click is consumed.
     */
    private void probe(BlockPos host, int terminal) {
        BlockWireEndpoint endpoint = new BlockWireEndpoint(host, terminal);
        helper.assertTrue(voltage.getItem().useOn(new UseOnContext(
                meterPlayer, InteractionHand.MAIN_HAND, new BlockHitResult(
                        endpoint.getExactPosition(helper.getLevel()), Direction.UP,
                        host, false))).consumesAction(),
                "Native multimeter rejected the extension terminal " + terminal);
    }
}
