/*
 * Keeps each player's aim offsets on the server and relays changes to nearby players. register()
 * installs the packet receiver that fills SNAPSHOTS, plus the hooks that empty it on disconnect,
 * death, level change and server stop. The shot methods read a player's snapshot and pass its
 * offsets into AimFrame. A player with no entry is treated as NONE, so their camera ray starts at
 * the eye.
 */
package net.lorvaren.compoundvmod.combat.aim;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.network.AimBroadcastPayload;
import net.lorvaren.compoundvmod.network.AimStatePayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side aim state per player: receives each player's aim offsets, relays changes
 * to nearby players, and resolves shots through {@link AimFrame}.
 */
public final class PowerAim {
    /**
     * The limit is squared so it can be compared with distanceToSqr without a square root.
     * Observers more than 96 blocks away get no update.
     */
    private static final double TRACKING_RANGE_SQR = 96.0 * 96.0;

    /**
     * Holds only snapshots that differ from NONE; a missing key means NONE.
     */
    private static final Map<UUID, Snapshot> SNAPSHOTS = new HashMap<>();

    private PowerAim() {
    }

    /**
     * Without the disconnect, death, level-change and stop hooks, entries would stay in SNAPSHOTS
     * after the player's session ends.
     */
    public static void register() {
        ServerPlayNetworking.registerGlobalReceiver(AimStatePayload.TYPE, (payload, context) -> accept(context.player(), payload));
        // Drops the entry on disconnect without telling observers.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> SNAPSHOTS.remove(handler.getPlayer().getUUID()));
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof ServerPlayer player) reset(player);
        });
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) -> reset(player));
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> SNAPSHOTS.clear());
    }

    private static void accept(ServerPlayer player, AimStatePayload payload) {
        AimProfile profile = AimProfile.byId(payload.profile());
        // The payload carries centimetres. For example, lateralCm 250 becomes 2.5 blocks and is
        // clamped to 1.1.
        double lateral = AimFrame.clampLateral(payload.lateralCm() / 100.0);
        double vertical = AimFrame.clampVertical(payload.verticalCm() / 100.0);
        // Offsets under 1 cm with profile NONE collapse to NONE. A NONE profile with a larger
        // offset is still stored, and solve uses that offset even though aiming() is false.
        Snapshot next = profile == AimProfile.NONE && Math.abs(lateral) < 0.01 && Math.abs(vertical) < 0.01 ? Snapshot.NONE : new Snapshot(profile, lateral, vertical);
        Snapshot previous = SNAPSHOTS.getOrDefault(player.getUUID(), Snapshot.NONE);
        if (next.equals(Snapshot.NONE)) {
            SNAPSHOTS.remove(player.getUUID());
        } else {
            SNAPSHOTS.put(player.getUUID(), next);
        }
        // Only changes are relayed to observers.
        if (!next.equals(previous)) {
            broadcast(player, next);
        }
    }

    private static void reset(ServerPlayer player) {
        // Broadcasts only when an entry existed, so repeated deaths or level changes send nothing.
        if (SNAPSHOTS.remove(player.getUUID()) != null) broadcast(player, Snapshot.NONE);
    }

    private static void broadcast(ServerPlayer owner, Snapshot snapshot) {
        // Converts metres back to whole centimetres, for example 0.62 to 62, matching the units
        // accept reads.
        AimBroadcastPayload payload = new AimBroadcastPayload(owner.getId(), snapshot.profile().id, (int) Math.round(snapshot.lateral() * 100.0), (int) Math.round(snapshot.vertical() * 100.0));
        for (ServerPlayer observer : owner.level().players()) {
            if (observer != owner && observer.distanceToSqr(owner) <= TRACKING_RANGE_SQR && ServerPlayNetworking.canSend(observer, AimBroadcastPayload.TYPE)) {
                ServerPlayNetworking.send(observer, payload);
            }
        }
    }

    /**
     * A null player gets NONE instead of a map lookup.
     */
    public static Snapshot snapshot(ServerPlayer player) {
        return player == null ? Snapshot.NONE : SNAPSHOTS.getOrDefault(player.getUUID(), Snapshot.NONE);
    }

    public static boolean aiming(ServerPlayer player) {
        return snapshot(player).aiming();
    }

    public static AimFrame.Solution solve(ServerPlayer player, Vec3 source, double defaultRange, double inflate, Predicate<? super LivingEntity> valid) {
        Snapshot snapshot = snapshot(player);
        return AimFrame.solve(player.level(), player, player.getEyePosition(), player.getLookAngle(), player.getYRot(), snapshot.lateral(), snapshot.vertical(), source, defaultRange, inflate, valid);
    }

    /** The camera ray for the given look direction, with its origin clipped against blocks. */
    public static AimFrame.Ray ray(ServerPlayer player, Vec3 look) {
        Snapshot snapshot = snapshot(player);
        AimFrame.Ray requested = AimFrame.cameraRay(player.getEyePosition(), look, player.getYRot(), snapshot.lateral(), snapshot.vertical());
        return new AimFrame.Ray(AimFrame.safePivot(player.level(), player, player.getEyePosition(), requested.origin()), requested.direction());
    }

    /**
     * Shot direction from the given source toward what the player's aim ray strikes,
     * considering every living body as a target.
     */
    public static Vec3 direction(ServerPlayer player, Vec3 source, double defaultRange) {
        // Uses a hitbox inflation of 0.3 and a predicate that accepts every body.
        return solve(player, source, defaultRange, 0.3, living -> true).direction();
    }

    public record Snapshot(AimProfile profile, double lateral, double vertical) {
        public static final Snapshot NONE = new Snapshot(AimProfile.NONE, 0.0, 0.0);

        /**
         * Depends only on the profile, so offsets alone never count as aiming.
         */
        public boolean aiming() {
            return profile != AimProfile.NONE;
        }
    }
}
