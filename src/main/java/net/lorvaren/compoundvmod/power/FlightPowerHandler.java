/*
 * Runs a stamina-limited flight ability for players who hold the flight effect. Each level tick,
 * `tickLevel` creates a `State` for every eligible player and runs `tick`, which measures movement
 * since the last tick. While flying, that movement drains stamina; otherwise stamina regenerates.
 * Running out sets an exhausted flag that withholds flight until the player lands and recovers.
 * Players who stop being eligible lose their state and their granted ability. `activate` toggles
 * flying on request, and `sync` reports flags and stamina to the player and to tracking clients.
 * `register` must run once so that disconnect, respawn, level change and server stop keep the
 * UUID-keyed map consistent.
 */
package net.lorvaren.compoundvmod.power;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.network.FlightStatePayload;
import net.lorvaren.compoundvmod.power.flight.FlightStamina;
import net.lorvaren.compoundvmod.progression.GenericNodePerks;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.phys.Vec3;

public class FlightPowerHandler {
    /**
     * Perk key passed to `GenericNodePerks.scaleCooldown`, which scales the regeneration cooldown.
     */
    private static final String POWER_KEY = "effect.compoundvmod.flight";
    /**
     * Minimum number of `sync` calls between throttled stamina updates sent to the player.
     */
    private static final int SELF_SYNC_TICKS = 4;
    /**
     * Interval, counted in `sync` calls, at which trackers are re-sent the current state while any
     * flag is set.
     */
    private static final int TRACKER_SYNC_TICKS = 20;

    /**
     * Per-player bookkeeping. `granted` records that this handler set `mayfly`, so `revoke` only
     * undoes its own grant. `sentFlags` and `sentStamina` start at -1, a value real flags never
     * take, which makes the first `sync` send the full state.
     */
    private static final class State {
        float stamina = 300.0F;
        boolean exhausted;
        boolean granted;
        Vec3 last;
        int sentFlags = -1;
        float sentStamina = -1;
        int selfCooldown;
        int trackerCooldown;
    }

    /**
     * Keyed by UUID rather than by player object, so the entry outlives a respawned player
     * instance until it is cleared.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    public static void register() {
        ServerTickEvents.END_LEVEL_TICK.register(FlightPowerHandler::tickLevel);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clear(handler.getPlayer()));
        // Respawn replaces the player object, so both are cleared. The next tick then starts a new
        // `State` with full stamina.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            clear(oldPlayer);
            clear(newPlayer);
        });
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, from, to) -> {
            State state = STATES.get(player.getUUID());
            if (state != null) {
                // A position from the old level gives no sensible movement delta in the new one.
                state.last = null;
                // Force a full state sync on the next tick.
                state.sentFlags = -1;
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> STATES.clear());
    }

    /**
     * Toggles flying when the player asks for it. An exhausted player gets a recovery percentage
     * instead; for example, 150 stamina shows 50. `grant` runs before the toggle so that `mayfly`
     * is set before `flying` flips, and the forced `sync` reports the change at once.
     */
    public static void activate(ServerPlayer player) {
        if (!eligible(player)) {
            return;
        }
        State state = STATES.computeIfAbsent(player.getUUID(), k -> new State());
        if (state.exhausted) {
            int pct = Math.round(100f * state.stamina / 300.0F);
            player.sendOverlayMessage(Component.translatable("compoundvmod.flight.overlay.recovering", pct)
                    .withStyle(ChatFormatting.GRAY));
            return;
        }

        Abilities abilities = player.getAbilities();
        grant(player, state);
        abilities.flying = !abilities.flying;
        player.onUpdateAbilities();
        sync(player, state, true);
    }

    /**
     * Is true while flying, and also while exhausted and still falling after stamina ran out. A
     * player with no state is never airborne.
     */
    public static boolean airborne(ServerPlayer player) {
        State state = STATES.get(player.getUUID());
        return state != null && (player.getAbilities().flying || (state.exhausted && !player.onGround()));
    }

    /**
     * Returns a full reserve for players with no tracked state.
     */
    public static float stamina(ServerPlayer player) {
        State state = STATES.get(player.getUUID());
        return state == null ? 300.0F : state.stamina;
    }

    private static boolean eligible(ServerPlayer player) {
        // Only an unsuppressed flight effect outside creative/spectator and the other flying powers drives the reserve.
        return player.isAlive()
                && player.hasEffect(ModEffects.FLIGHT)
                && !player.isCreative()
                && !player.isSpectator()
                && !ModPowers.hasHomelanderPower(player)
                && !player.hasEffect(ModEffects.STORMFRONT)
                && !player.hasEffect(ModEffects.STARLIGHT)
                && !PowerSuppressionHandler.isSuppressed(player);
    }

    /**
     * Visits only the players in this level. The inactive payload uses flags 0 and full stamina so
     * that clients clear their display.
     */
    private static void tickLevel(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            UUID id = player.getUUID();
            State state = STATES.get(id);
            if (!eligible(player)) {
                if (state != null) {
                    revoke(player, state);
                    STATES.remove(id);
                    // State dropped: tell the player and trackers that flight is inactive.
                    FlightStatePayload inactive = new FlightStatePayload(player.getId(), 0, 300.0F, 300.0F);
                    send(player, inactive, true);
                }
                continue;
            }
            if (state == null) {
                state = new State();
                STATES.put(id, state);
            }
            tick(player, state);
        }
    }

    /**
     * Called once per level tick for eligible players, so stamina cost and regeneration are per
     * tick.
     */
    private static void tick(ServerPlayer player, State state) {
        Abilities abilities = player.getAbilities();
        Vec3 position = player.position();
        Vec3 moved = state.last == null ? Vec3.ZERO : position.subtract(state.last);
        state.last = position;
        // A squared length above 64 means more than 8 blocks in one tick.
        if (moved.lengthSqr() > 64) {
            // A teleport leaves no sensible delta; one skipped tick is negligible.
            moved = Vec3.ZERO;
        }

        if (abilities.flying) {
            // No fall damage while flying.
            state.stamina -= FlightStamina.cost(moved.length(), moved.y);
            player.resetFallDistance();
            // `revoke` clears both `flying` and `mayfly`, so the player falls until exhaustion
            // ends.
            if (state.stamina <= 0) {
                state.stamina = 0;
                state.exhausted = true;
                revoke(player, state);
                player.sendOverlayMessage(Component.translatable("compoundvmod.flight.overlay.exhausted")
                        .withStyle(ChatFormatting.RED));
            }
        } else {
            // Regeneration scales with the power's cooldown perks.
            int cooldown = GenericNodePerks.scaleCooldown(player, POWER_KEY, 100);
            // Stamina is capped at 300 here and floored at 0 while draining.
            state.stamina = Math.min(
                    300.0F,
                    state.stamina + FlightStamina.regen(player.onGround(), cooldown)
            );
            if (state.exhausted) {
                // Exhaustion only ends on the ground; until then falling does no damage.
                if (!player.onGround()) {
                    player.resetFallDistance();
                } else if (FlightStamina.recovered(state.stamina)) {
                    state.exhausted = false;
                    player.sendOverlayMessage(Component.translatable("compoundvmod.flight.overlay.ready")
                            .withStyle(ChatFormatting.AQUA));
                }
            }
        }

        // `mayfly` is left off only during exhaustion; in every other state it is restored each
        // tick.
        if (!state.exhausted) {
            // Keep the ability granted in case something else reset it.
            grant(player, state);
        }
        sync(player, state, false);
    }

    /**
     * Sets `granted` even when `mayfly` was already true, so a later `revoke` still removes it.
     */
    private static void grant(ServerPlayer player, State state) {
        Abilities abilities = player.getAbilities();
        state.granted = true;
        if (abilities.mayfly) {
            return;
        }
        abilities.mayfly = true;
        player.onUpdateAbilities();
    }

    /**
     * In creative or spectator mode `granted` stays true and nothing is changed.
     */
    private static void revoke(ServerPlayer player, State state) {
        if (!state.granted) {
            return;
        }
        if (player.isCreative() || player.isSpectator()) {
            // Creative and spectator keep their own flight.
            return;
        }
        state.granted = false;
        Abilities abilities = player.getAbilities();
        if (abilities.mayfly || abilities.flying) {
            abilities.mayfly = false;
            abilities.flying = false;
            player.onUpdateAbilities();
        }
    }

    /**
     * Bit 1 means flying and bit 2 means exhausted. Cooldowns count down once per call, including
     * forced calls from `activate`.
     */
    private static void sync(ServerPlayer player, State state, boolean force) {
        int flags = (player.getAbilities().flying ? 1 : 0) | (state.exhausted ? 2 : 0);
        boolean flagsChanged = flags != state.sentFlags;
        if (state.selfCooldown > 0) state.selfCooldown--;
        if (state.trackerCooldown > 0) state.trackerCooldown--;

        // Stamina changes below half a unit are not sent; reaching full always is.
        boolean staminaMoved = Math.abs(state.stamina - state.sentStamina) >= 0.5f
                || (state.stamina >= 300.0F && state.sentStamina < 300.0F);
        // State changes go out immediately; stamina updates are throttled, self and trackers separately.
        boolean sendSelf = force || flagsChanged || (staminaMoved && state.selfCooldown <= 0);
        // While flags are nonzero, trackers get a resend every 20 calls even without a change, so
        // players who start tracking later catch up. With flags at 0, trackers hear only about
        // changes.
        boolean sendTrackers = force || flagsChanged
                || (flags != 0 && state.trackerCooldown <= 0);
        if (!sendSelf && !sendTrackers) {
            return;
        }

        FlightStatePayload payload = new FlightStatePayload(
                player.getId(), flags, state.stamina, 300.0F
        );
        if (sendSelf && ServerPlayNetworking.canSend(player, FlightStatePayload.TYPE)) {
            ServerPlayNetworking.send(player, payload);
            state.selfCooldown = SELF_SYNC_TICKS;
            // `sentStamina` moves only when the player actually received the update, so a skipped
            // send leaves it out of date and retries later.
            state.sentStamina = state.stamina;
        }
        if (sendTrackers) {
            send(player, payload, false);
            state.trackerCooldown = TRACKER_SYNC_TICKS;
        }
        // Remember the flags that were sent.
        state.sentFlags = flags;
    }

    /**
     * The player gets the payload only when `self` is true. Trackers get it in every case, with
     * the player excluded from that loop.
     */
    private static void send(ServerPlayer player, FlightStatePayload payload, boolean self) {
        if (self && ServerPlayNetworking.canSend(player, FlightStatePayload.TYPE)) {
            ServerPlayNetworking.send(player, payload);
        }
        for (ServerPlayer tracker : PlayerLookup.tracking(player)) {
            if (tracker != player && ServerPlayNetworking.canSend(tracker, FlightStatePayload.TYPE)) {
                ServerPlayNetworking.send(tracker, payload);
            }
        }
    }

    /**
     * Removes the state before revoking, so the next tick for this player starts from a new
     * `State`.
     */
    private static void clear(ServerPlayer player) {
        State state = STATES.remove(player.getUUID());
        if (state != null) {
            revoke(player, state);
        }
    }
}
