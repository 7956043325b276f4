/* Stand-in for NeoForge, which cannot be had here: only what WWPG calls, written from its callers. */
package net.neoforged.neoforge.event.entity.player;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

/** Posted on the game bus when an item's tooltip is built; listeners may add lines. */
public class ItemTooltipEvent extends Event {
    private final ItemStack itemStack;
    private final Player player;
    private final List<Component> toolTip;

    public ItemTooltipEvent(ItemStack itemStack, Player player, List<Component> toolTip) {
        this.itemStack = itemStack;
        this.player = player;
        this.toolTip = toolTip;
    }

    public ItemStack getItemStack() { return itemStack; }
    public Player getEntity() { return player; }
    public List<Component> getToolTip() { return toolTip; }
}
