/*
 * Keeps the server's config snapshot and protocol version in static fields for the current
 * connection. Checks run in a fixed order: protocol version 4 first, then JSON parsing, then
 * schema version 7. Any failure clears both fields and logs a warning. snapshot() falls back to
 * the local ModConfig whenever no server snapshot is stored.
 */
package net.lorvaren.compoundvmod.client.config;

import net.lorvaren.compoundvmod.CompoundvMod;
import net.lorvaren.compoundvmod.config.ModConfig;
import net.lorvaren.compoundvmod.config.ServerConfigSnapshot;

/**
 * Holds the server configuration snapshot for the current connection. Any rejected snapshot clears
 * the stored state, so no stale server-controlled state is kept.
 */
public final class ConfigClientState {
    private static ServerConfigSnapshot serverSnapshot;
    private static int protocolVersion;

    private ConfigClientState() {
    }

    public static boolean accept(int version, String json) {
        // The protocol is checked before parsing, so a payload with an unexpected protocol is
        // never parsed.
        if (version != 4) {
            clear();
            CompoundvMod.LOGGER.warn("[client-config] rejected server protocol {} (expected {})", version, 4);
            return false;
        }
        var parsed = ServerConfigSnapshot.tryFromJson(json).orElse(null);
        if (parsed == null) {
            clear();
            CompoundvMod.LOGGER.warn("[client-config] rejected malformed server configuration snapshot");
            return false;
        }
        if (parsed.schemaVersion() != 7) {
            clear();
            CompoundvMod.LOGGER.warn("[client-config] rejected server schema {} (expected {})",
                    parsed.schemaVersion(), 7);
            return false;
        }
        // Both fields are assigned only after every check passes, so they always describe the same
        // accepted payload.
        protocolVersion = version;
        serverSnapshot = parsed;
        return true;
    }

    public static void clear() {
        // Zero marks "no server protocol", so protocolVersion() returns 0 until a snapshot is
        // accepted and again after a rejection or disconnect.
        protocolVersion = 0;
        serverSnapshot = null;
    }

    /**
     * This is true exactly while an accepted server snapshot is stored.
     */
    public static boolean serverControlled() {
        return serverSnapshot != null;
    }

    public static int protocolVersion() {
        return protocolVersion;
    }

    /** The server's snapshot when one was accepted, otherwise this client's local configuration. */
    public static ServerConfigSnapshot snapshot() {
        return serverSnapshot != null ? serverSnapshot : ModConfig.get().snapshot();
    }
}
