/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * A player in a level: what its hands hold, whether it sneaks, and the messages it was sent. The server keeps
 * no client, so the messages are kept here: the last action-bar message and the chat lines.
 */
public class Player extends LivingEntity {
    public static final EntityType<Player> TYPE = new EntityType<>((type, level) -> new Player(level));
    private final Map<InteractionHand, ItemStack> hands = new EnumMap<>(InteractionHand.class);
    private final List<Component> chat = new ArrayList<>();
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private Component actionBar;
    private boolean shiftKeyDown;

    public Player(Level level) { super(TYPE, level); }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) { return hands.getOrDefault(hand, ItemStack.EMPTY); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { hands.put(hand, stack); }
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    @Override
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    /**
     * Read from instabuild here; Minecraft asks the game mode.
     */
    public boolean isCreative() { return abilities.instabuild; }

    /**
     * Fixed; Minecraft lowers it while crouching or swimming.
     */
    @Override
    public double getEyeHeight() { return 1.62; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }

    /**
     * Right-clicks the entity: {@link PlayerInteractEvent.EntityInteract} is posted first, and if cancelled its
     * cancellation result is the answer; else the entity's own {@code interact}.
     */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, hand, entity));
        // Minecraft then falls back to the held item's interactLivingEntity when the entity
        // passes; here the entity's answer is final.
        return event.isCanceled() ? event.getCancellationResult() : entity.interact(this, hand);
    }

    /** On the action bar (replacing what it showed) or as a chat line. */
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) this.actionBar = message; else chat.add(message);
    }

    /** What the action bar shows last; null if nothing was shown. */
    public Component getActionBarMessage() { return actionBar; }

    /** The chat lines sent to this player so far, oldest first. */
    public List<Component> getChatMessages() { return List.copyOf(chat); }

    /**
     * Saves and loads nothing of the player, though Minecraft keeps its inventory and abilities.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
