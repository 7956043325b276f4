/*
 * Hooks the CIO mod into the power grid. When that mod is present at the one verified version, its
 * inverter phase-source model is registered as a CEE property adapter. Its grid-coupler blocks and
 * devices are recognised by runtime class name, so their placement can be cancelled and their
 * tooltips marked as disabled. Any other version, or a model class that lacks the access
 * interface, is logged and left unregistered. A missing model class at the verified version is
 * treated as fatal.
 */
package org.zalmeren.wwpg.compat.cio;

import com.george_vi.electroenergetics.devices.device.SimulatedDevice;
import com.george_vi.electroenergetics.simulation.electrical_properties.MicroTickingElectricalProperties;

import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.zalmeren.wwpg.WorldWidePowerGrid;
import org.zalmeren.wwpg.api.cee.RegisterCeePropertyAdaptersEvent;

public final class CioCompatibility
{
	public static final String MOD_ID = "createinteroperable";
	public static final String INVERTER_VERSION = "0.1.240-experimental";
	public static final String PHASE_TYPE = "com.cio.createinteroperable.inverter.cee.InverterDevice$PhaseSource";
	/**
	 * Matched against the exact runtime class name, so a subclass of one of these blocks is not
	 * treated as a coupler.
	 */
	private static final Set<String> COUPLER_BLOCKS = Set.of(
			"com.cio.createinteroperable.bridge.MiniGridCouplerBlock",
			"com.cio.createinteroperable.bridge.InteroperableSmallBlock",
			"com.cio.createinteroperable.bridge.InteroperableCouplerBlock",
			"com.cio.createinteroperable.bridge.InteroperableDoubleCouplerBlock",
			"com.cio.createinteroperable.bridge.InteroperablePgKeystoneBlock",
			"com.cio.createinteroperable.bridge.InteroperableCeeKeystoneBlock",
			"com.cio.createinteroperable.bridge.InteroperableCoreBlock",
			"com.cio.createinteroperable.bridge.InteroperablePgAssembledBlock",
			"com.cio.createinteroperable.bridge.InteroperableCeeAssembledBlock",
			"com.cio.createinteroperable.bridge.InteroperableCoreAssembledBlock");

	private CioCompatibility() {}

	@SuppressWarnings("unchecked")
	public static void registerAdapters(RegisterCeePropertyAdaptersEvent event)
	{
		Optional<? extends ModContainer> cio = ModList.get().getModContainerById(MOD_ID);
		// Without the mod nothing is registered and nothing is logged.
		if (cio.isEmpty()) return;
		String version = cio.get().getModInfo().getVersion().toString();
		// Exact string equality: any other version string, however close, only logs a warning.
		if (!INVERTER_VERSION.equals(version))
		{
			WorldWidePowerGrid.LOGGER.warn(
					"WWPG: CIO {} inverter adapter is unverified; unknown electrical models remain unavailable",
					version);
			return;
		}
		try
		{
			// Passing false loads the class without running its static initialisers.
			Class<?> type = Class.forName(PHASE_TYPE, false, CioCompatibility.class.getClassLoader());
			// The adapter casts every source to this interface, so a model that does not implement
			// it is never registered.
			if (!CioPhaseSourceAccess.class.isAssignableFrom(type))
			{
				WorldWidePowerGrid.LOGGER.warn(
						"WWPG: CIO {} private inverter model differs from the verified class; it remains unsupported",
						version);
				return;
			}
			event.register("wwpg:cio_inverter",
					(Class<MicroTickingElectricalProperties>) type.asSubclass(MicroTickingElectricalProperties.class),
					new CioInverterAdapter());
		}
		catch (ClassNotFoundException failure)
		{
			// Reached only when the installed version matched, so the absent class is treated as
			// fatal rather than skipped.
			throw new IllegalStateException("The verified CIO inverter model is missing", failure);
		}
		WorldWidePowerGrid.LOGGER.info(
				"WWPG: CIO {} inverter adapter enabled; redundant grid couplers are disabled", version);
	}

	public static boolean gridCoupler(SimulatedDevice device)
	{
		// Compares the exact runtime class name, as the block check does.
		return device.getClass().getName().equals("com.cio.createinteroperable.bridge.InteroperableDevice");
	}

	public static boolean gridCoupler(Block block)
	{
		return COUPLER_BLOCKS.contains(block.getClass().getName());
	}

	public static Component disabledMessage()
	{
		return Component.translatable("wwpg.cio.coupler_disabled").withStyle(ChatFormatting.YELLOW);
	}

	public static void placed(BlockEvent.EntityPlaceEvent event)
	{
		if (!gridCoupler(event.getPlacedBlock().getBlock())) return;
		event.setCanceled(true);
		// The block is cancelled for any placing entity, but only a player gets the message, shown
		// as an overlay rather than in chat.
		if (event.getEntity() instanceof Player player) player.displayClientMessage(disabledMessage(), true);
	}

	public static void tooltip(ItemTooltipEvent event)
	{
		if (event.getItemStack().getItem() instanceof BlockItem block && gridCoupler(block.getBlock()))
			event.getToolTip().add(disabledMessage());
	}
}
