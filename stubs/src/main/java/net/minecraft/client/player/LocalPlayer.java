// Stand-in for Minecraft's LocalPlayer: the client's own player, a copy of its server twin refreshed each client tick, with keyboard input.
package net.minecraft.client.player;

import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Inventory;

public class LocalPlayer extends AbstractClientPlayer {
    public ClientInput input;
    private final ServerPlayer twin;
    /** The selected slot as last copied from the server; a different one now means the client picked a slot. */
    private int syncedSlot = -1;
    /** Ticks left in which a second fresh jump press toggles flight, as vanilla's double-tap. */
    private int jumpTriggerTime;

    /** The local player of the given server player, in the client level; it takes the twin's profile and entity id. */
    public LocalPlayer(ClientLevel level, ServerPlayer twin) {
        super(level, twin.getGameProfile());
        this.twin = twin;
        this.input = new KeyboardInput(Minecraft.getInstance().options);
        setId(twin.getId());
        syncFrom(twin);
    }

    /** The same UUID as the server twin (the client learns it from the server). */
    @Override
    public UUID getUUID() {
        return twin == null ? super.getUUID() : twin.getUUID();
    }

    /** The server-side player this client player mirrors. */
    public ServerPlayer serverPlayer() {
        return twin;
    }

    /**
     * The local player's client tick: reports a slot the client picked, copies the server twin, reads the keys, toggles
     * flight on a double-tapped jump when it may fly, and reports the keys.
     */
    public void clientTick() {
        int slot = getInventory().getSelectedSlot();
        if (syncedSlot >= 0 && slot != syncedSlot) twin.getInventory().setSelectedSlot(slot);
        syncFrom(twin);
        boolean wasJumping = input.keyPresses.jump();
        input.tick();
        if (jumpTriggerTime > 0) jumpTriggerTime--;
        if (getAbilities().mayfly && !wasJumping && input.keyPresses.jump()) {
            if (jumpTriggerTime == 0) {
                jumpTriggerTime = 7;
            } else {
                getAbilities().flying = !getAbilities().flying;
                // The client tells the server its abilities, as onUpdateAbilities does.
                twin.getAbilities().flying = getAbilities().flying;
                jumpTriggerTime = 0;
            }
        }
        twin.setLastClientInput(input.keyPresses);
    }

    /** The local player sneaks as soon as its own sneak key is held, before the server hears of it. */
    @Override
    public boolean isShiftKeyDown() {
        return input != null && input.keyPresses != null && input.keyPresses.shift();
    }

    /** A message shown only to this client: it goes to the chat. */
    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().gui.chat.addMessage(message);
    }

    /**
     * Copies position, rotation, movement flags, game mode, abilities, health, food, effects, inventory and selected slot from
     * the server player, and its motion only when the server marked it (hurtMarked), which the copy clears.
     */
    public void syncFrom(ServerPlayer source) {
        xo = source.xo;
        yo = source.yo;
        zo = source.zo;
        xRotO = source.xRotO;
        yRotO = source.yRotO;
        setPos(source.getX(), source.getY(), source.getZ());
        setYRot(source.getYRot());
        setXRot(source.getXRot());
        yHeadRotO = source.yHeadRotO;
        yHeadRot = source.yHeadRot;
        yBodyRotO = source.yBodyRotO;
        yBodyRot = source.yBodyRot;
        if (source.hurtMarked) {
            source.hurtMarked = false;
            setDeltaMovement(source.getDeltaMovement());
        }
        setOnGround(source.onGround());
        fallDistance = source.fallDistance;
        tickCount = source.tickCount;
        setShiftKeyDown(source.isShiftKeyDown());
        setSprinting(source.isSprinting());
        setNoGravity(source.isNoGravity());
        setGameMode(source.getGameMode());
        getAbilities().flying = source.getAbilities().flying;
        getAbilities().mayfly = source.getAbilities().mayfly;
        getAbilities().instabuild = source.getAbilities().instabuild;
        getAbilities().invulnerable = source.getAbilities().invulnerable;
        getAbilities().setFlyingSpeed(source.getAbilities().getFlyingSpeed());
        setHealth(source.getHealth());
        getFoodData().setFoodLevel(source.getFoodData().getFoodLevel());
        getFoodData().setSaturation(source.getFoodData().getSaturationLevel());
        // Effects are cleared and re-added as copies on every sync, where Minecraft applies effect
        // packets, so client-side changes to an effect last only until the next sync.
        for (MobEffectInstance effect : List.copyOf(getActiveEffects())) removeEffect(effect.getEffect());
        for (MobEffectInstance effect : source.getActiveEffects()) addEffect(new MobEffectInstance(effect));
        Inventory from = source.getInventory();
        Inventory to = getInventory();
        for (int slot = 0; slot < from.getContainerSize(); slot++) to.setItem(slot, from.getItem(slot).copy());
        to.setSelectedSlot(from.getSelectedSlot());
        syncedSlot = from.getSelectedSlot();
    }
}
