/*
 * Sends the current config snapshot from server to players, serialized to JSON. registerCommon
 * registers the clientbound payload type once and hooks player join so that each joining player
 * gets a snapshot. broadcast resends it to every online player through the same send path.
 */
package net.lorvaren.compoundvmod.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.config.ModConfig;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Pushes the resolved config snapshot server → client (see ConfigSnapshotPayload). */
public final class ConfigNetworking {
    /**
     * Guards registerCommon against double registration. It is a plain static field with no
     * synchronization.
     */
    private static boolean registered;

    private ConfigNetworking() {
    }

    public static void registerCommon() {
        if (registered) return;
        registered = true;
        PayloadTypeRegistry.clientboundPlay().register(ConfigSnapshotPayload.TYPE, ConfigSnapshotPayload.CODEC);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> send(handler.getPlayer()));
    }

    public static void send(ServerPlayer player) {
        // Skips any player whose connection cannot receive this payload type. The snapshot is
        // built fresh from ModConfig on each call, so a broadcast after a config change carries
        // the new values.
        if (!ServerPlayNetworking.canSend(player, ConfigSnapshotPayload.TYPE)) return;
        ServerPlayNetworking.send(player, new ConfigSnapshotPayload(ConfigSnapshotPayload.CURRENT_PROTOCOL,
                ModConfig.get().snapshot().toJson()));
    }

    /** Sends the snapshot to every connected player. */
    public static void broadcast(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) send(player);
    }
}
