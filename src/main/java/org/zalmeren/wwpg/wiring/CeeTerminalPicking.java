/*
 * Redirects a player's pick result so the terminals of CEEnergetics devices can be targeted while
 * holding a PowerGrid wire or multimeter. The reach-based pick hands off to the Sable interop when
 * that check passed; otherwise it builds an eye-to-reach segment for the segment-based pick. That
 * pick keeps entity hits and block hits off the segment, tries a panel's front-face terminal
 * first, then clips each CEE device in a padded box around the segment. The terminal nearest the
 * eye wins, and positions with a native PowerGrid terminal are skipped.
 */
package org.zalmeren.wwpg.wiring;

import com.george_vi.electroenergetics.CEETags;
import com.george_vi.electroenergetics.content.electrical_panel.ElectricalPanelBlock;
import com.george_vi.electroenergetics.foundation.device.ElectricalDeviceBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.zalmeren.wwpg.WorldWidePowerGrid;
import org.zalmeren.wwpg.compat.sable.SableTerminalPicking;
import org.patryk3211.powergrid.electricity.wire.IWire;
import org.patryk3211.powergrid.equipment.multimeter.MultimeterItem;

/** CEEnergetics terminal picking. */
public final class CeeTerminalPicking {
    /** Resolves the optional interop class load without requiring Sable when it is absent. */
    private static final class OptionalSable {
        /**
         * Held in a nested class so the mod-list check runs once, on the first read of this field,
         * and not when the outer class loads.
         */
        static final boolean LOADED = available();

        /** Checks the API major and minimum minor together. */
        private static boolean available() {
            ModList mods = ModList.get();
            if (!mods.isLoaded("sable")) {
                return false;
            }
            java.util.Optional<ArtifactVersion> version = mods.getModContainerById("sablecompanion")
                    .map(mod -> mod.getModInfo().getVersion());
            // Only companion major 1 with minor 5 or higher passes: 1.5 and 1.9 pass, while 1.4,
            // 2.0 or a missing companion log a warning and fall back to the local picking.
            if (version.isPresent() && version.get().getMajorVersion() == 1
                    && version.get().getMinorVersion() >= 5) {
                return true;
            }
            WorldWidePowerGrid.LOGGER.warn("WWPG: Sable terminal projection requires Companion 1.5+ within API 1.x; found {}. Unrecognized hits retain native picking safely.",
                    version.map(Object::toString).orElse("missing"));
            return false;
        }
    }

    private CeeTerminalPicking() {}

    /** Whether either hand holds a PowerGrid wire. */
    public static boolean holdsPgWire(Player player) {
        return IWire.isWire(player.level(), player.getMainHandItem().getItem()) || IWire.isWire(player.level(), player.getOffhandItem().getItem());
    }

    public static boolean isPgProbe(ItemStack stack) {
        return stack.getItem() instanceof MultimeterItem;
    }

    public static boolean isPgTerminalTool(Level level, ItemStack stack) {
        return isPgProbe(stack) || (level != null && IWire.isWire(level, stack.getItem()));
    }

    public static boolean holdsTerminalTool(Player player) {
        // The main hand counts as either a probe or a wire, but the offhand counts only as a wire,
        // so a multimeter held in the offhand does not qualify.
        return isPgTerminalTool(player.level(), player.getMainHandItem()) || IWire.isWire(player.level(), player.getOffhandItem().getItem());
    }

    /** A see-through tagged item, a probe or a wire lets the electrical panel reveal the CEE device inside it. */
    public static boolean revealsPanel(Level level, ItemStack stack) {
        return stack.is(CEETags.ELECTRICAL_PANEL_SEE_THROUGH) || isPgTerminalTool(level, stack);
    }

    public static HitResult pick(Player player, double reach, float partialTick, HitResult original) {
        if (OptionalSable.LOADED) {
            return SableTerminalPicking.pick(player, reach, partialTick, original);
        }
        Vec3 from = player.getEyePosition(partialTick);
        // The segment runs from the eye along the view vector for reach blocks, at the same
        // partial tick as the eye position.
        return pick(player, from, from.add(player.getViewVector(partialTick).scale(reach)), original);
    }

    public static HitResult pick(Player player, Vec3 from, Vec3 to, HitResult original) {
        // Zero-length or non-finite segments cannot be clipped, so the original result is returned
        // unchanged.
        if (original.getType() == HitResult.Type.ENTITY || from.equals(to)
                || !Double.isFinite(from.distanceToSqr(to))) {
            return original;
        }
        // A block hit that is not on the queried segment is kept as it is.
        if (original.getType() == HitResult.Type.BLOCK && !withinRay(from, to, original.getLocation())) {
            return original;
        }
        Level level = player.level();
        BlockHitResult panel = panelTerminal(player, from, to, original);
        // Search the CEE devices around the segment, up to the native block hit, for a nearer terminal.
        Vec3 end = original.getType() == HitResult.Type.BLOCK ? original.getLocation() : to;
        // The box is padded by one block on each side, so a device whose block lies just beside
        // the segment is still clipped.
        BlockPos min = BlockPos.containing(Math.min(from.x, end.x) - 1, Math.min(from.y, end.y) - 1,
                Math.min(from.z, end.z) - 1);
        BlockPos max = BlockPos.containing(Math.max(from.x, end.x) + 1, Math.max(from.y, end.y) + 1,
                Math.max(from.z, end.z) + 1);
        // A panel terminal, when found, becomes the baseline; a device terminal replaces it only
        // when strictly nearer to the eye.
        HitResult best = panel == null ? original : panel;
        double distance = from.distanceToSqr(best.getLocation());
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            // Non-device blocks are skipped, as are positions that already have a native PowerGrid
            // terminal.
            if (!(Terminals.loadedState(level, pos).getBlock() instanceof ElectricalDeviceBlock)
                    || Terminals.nativePg(level, pos) != null) {
                continue;
            }
            CeeElectric adapter = Terminals.cee(level, pos);
            BlockHitResult hit = adapter == null ? null : adapter.clip(from, end);
            if (hit != null && from.distanceToSqr(hit.getLocation()) < distance) {
                best = hit;
                distance = from.distanceToSqr(hit.getLocation());
            }
        }
        return best;
    }

    public static boolean withinRay(Vec3 from, Vec3 to, Vec3 point) {
        Vec3 direction = to.subtract(from);
        double length = direction.lengthSqr();
        if (length <= 0.0 || !Double.isFinite(length)) {
            return false;
        }
        // t is the point's projection onto the segment as a fraction of its length. For example,
        // from (0,0,0) to (10,0,0) with point (4,0,0) gives t = 0.4 and distance 0, so it passes,
        // while (4,1,0) is 1 away and fails.
        double t = point.subtract(from).dot(direction) / length;
        // The small margins let points rounded just past either end still count as on the segment.
        if (t < -1.0e-7 || t > 1.0000001) {
            return false;
        }
        return from.add(direction.scale(Math.max(0.0, Math.min(1.0, t)))).distanceToSqr(point)
                <= 1.0e-10;
    }

    /** Clips the CEE terminal of an electrical panel hit on its front face. */
    private static BlockHitResult panelTerminal(Player player, Vec3 from, Vec3 to, HitResult original) {
        if (!revealsPanel(player.level(), player.getMainHandItem())
                || !(original instanceof BlockHitResult hit)
                || original.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        Level level = player.level();
        BlockPos pos = hit.getBlockPos();
        BlockState state = Terminals.loadedState(level, pos);
        // Only a hit on the panel's facing side counts, and only when no native PowerGrid terminal
        // sits at that position.
        if (!(state.getBlock() instanceof ElectricalPanelBlock)
                || hit.getDirection() != state.getValue(ElectricalPanelBlock.FACING)
                || Terminals.nativePg(level, pos) != null) {
            return null;
        }
        CeeElectric adapter = Terminals.cee(level, pos);
        BlockHitResult terminal = adapter == null ? null : adapter.clip(from, to);
        // A clip landing outside the panel's own block cell is rejected, so this path never
        // returns a terminal from another block.
        if (terminal == null || !new AABB(pos).contains(terminal.getLocation())) {
            return null;
        }
        return terminal;
    }
}
