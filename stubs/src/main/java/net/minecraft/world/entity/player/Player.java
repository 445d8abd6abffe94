// Stand-in for Minecraft's Player: profile, game mode, inventory, abilities, food, cooldowns, item use and the messages delivered to it.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends Avatar {
    /** Receives every line delivered to any player (chat, action bar), so the launcher can print it live; null = none. */
    public static Consumer<String> messageSink;
    /** The player whose screen the launcher shows; a line delivered to another player prints with that player's name. */
    public static UUID shownPlayer;

    /** Every line delivered to this player, prefixed with where it showed ("[chat] ", "[action bar] "). */
    public final List<String> received = new ArrayList<>();
    public AbstractContainerMenu containerMenu = new AbstractContainerMenu();

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private String gameMode = "survival";
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int ticksUsingItem;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
    }

    /** Vanilla ticking plus the player's own: item cooldowns and item use. */
    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
        tickUsingItem();
    }

    /** The movement step of a tick, which the mod's client mixin takes over; the stand-in moves no one here. */
    public void travel(Vec3 movementInput) {
    }

    /** A player's UUID is its profile's id, on the server and on the client alike. */
    @Override
    public UUID getUUID() {
        return gameProfile.id();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public String getScoreboardName() {
        return gameProfile.name();
    }

    protected void deliver(String prefix, Component message) {
        String line = prefix + message.getString();
        received.add(line);
        print(shownPlayer == null || shownPlayer.equals(getUUID()) ? line : "[to " + getScoreboardName() + "] " + line);
    }

    /** Hands a printed line to the launcher's sink, if one is set. */
    public static void print(String line) {
        if (messageSink != null) {
            messageSink.accept(line);
        }
    }

    // Game mode: "survival", "creative", "adventure" or "spectator"; creative and spectator set the abilities as vanilla does.
    public String getGameMode() {
        return gameMode;
    }

    public void setGameMode(String mode) {
        this.gameMode = mode;
        boolean creative = mode.equals("creative");
        boolean spectator = mode.equals("spectator");
        abilities.mayfly = creative || spectator;
        abilities.instabuild = creative;
        abilities.mayBuild = !spectator && !mode.equals("adventure");
        abilities.invulnerable = creative || spectator;
        abilities.flying = spectator || creative && abilities.flying;
        onUpdateAbilities();
    }

    public boolean isCreative() {
        return gameMode.equals("creative");
    }

    @Override
    public boolean isSpectator() {
        return gameMode.equals("spectator");
    }

    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    // Adventure mode's can_place_on components are not kept, so only the build flag decides.
    public boolean mayUseItemAt(BlockPos pos, Direction direction, ItemStack stack) {
        return abilities.mayBuild;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public void onUpdateAbilities() {
    }

    public Inventory getInventory() {
        return inventory;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public void causeFoodExhaustion(float exhaustion) {
        if (!abilities.invulnerable) {
            foodData.addExhaustion(exhaustion);
        }
    }

    public boolean canEat(boolean canAlwaysEat) {
        return abilities.invulnerable || canAlwaysEat || foodData.needsFood();
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public boolean addItem(ItemStack stack) {
        return inventory.add(stack);
    }

    /** Nothing is dropped into the world by the stand-in; the stack is returned unchanged. */
    public ItemStack drop(ItemStack stack, boolean includeThrowerName) {
        return stack;
    }

    public boolean canHarmPlayer(Player other) {
        // Always true here; Minecraft refuses hits between teammates when friendly fire is off.
        return true;
    }

    // Attacks are not simulated: the attack is always fully charged, at the bare-hand attack speed of 4 per second.
    /** A melee hit on the target with the player's attack damage. */
    public void attack(Entity target) {
        if (level() instanceof ServerLevel serverLevel) {
            target.hurtServer(serverLevel, damageSources().playerAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        }
    }

    public float getAttackStrengthScale(float partialTick) {
        return 1.0F;
    }

    public float getCurrentItemAttackStrengthDelay() {
        return 20.0F / 4.0F;
    }

    // Equipment lives in the inventory: the main hand is the selected hotbar slot.
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedItem();
            case OFFHAND -> inventory.getItem(Inventory.SLOT_OFFHAND);
            default -> inventory.getItem(Inventory.INVENTORY_SIZE + slot.ordinal() - EquipmentSlot.FEET.ordinal());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setSelectedItem(stack);
            case OFFHAND -> inventory.setItem(Inventory.SLOT_OFFHAND, stack);
            default -> inventory.setItem(Inventory.INVENTORY_SIZE + slot.ordinal() - EquipmentSlot.FEET.ordinal(), stack);
        }
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    // Using an item (drinking, eating): started by Item.use through a Consumable, advanced by tickUsingItem().
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            usedHand = hand;
            ticksUsingItem = 0;
        }
    }

    @Override
    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        ticksUsingItem = 0;
    }

    /** One tick of item use; when the use duration is reached the item finishes and its result goes back into the hand. */
    public void tickUsingItem() {
        if (!isUsingItem()) {
            return;
        }
        // The same stack object is required here; Minecraft keeps using any stack of the same
        // item.
        if (getItemInHand(usedHand) != useItem) {
            stopUsingItem();
            return;
        }
        ticksUsingItem++;
        if (ticksUsingItem >= useItem.getUseDuration(this)) {
            ItemStack stack = useItem;
            InteractionHand hand = usedHand;
            stopUsingItem();
            ItemStack result = stack.finishUsingItem(level(), this);
            if (result != stack || stack.isEmpty()) {
                setItemInHand(hand, result.isEmpty() ? ItemStack.EMPTY : result);
            }
        }
    }
}
