/*
 * Keeps per-player flight animation data on the client, keyed by UUID. update feeds it and
 * renderers read it through the query methods, while a shared countdown adds extra camera shake
 * for the local player after dodge states. clientTick advances each entry and evicts any whose
 * last update is more than 80 game ticks old. When UraniumFieldClientState suppresses power
 * rendering, update and clientTick clear everything and every query except get returns a neutral
 * value.
 */
package net.lorvaren.compoundvmod.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.lorvaren.compoundvmod.power.StarlightFlightAnimState;
import net.minecraft.client.Minecraft;

public final class StarlightFlightClientState {
    private static final Map<UUID, ClientStarlightFlightData> CLIENT_STATES = new HashMap<>();
    /**
     * Set by a dodge update for any player, not only the local one, but read only by
     * localShakeAmount.
     */
    private static float dodgeShakeTicks;

    private StarlightFlightClientState() {
    }

    public static void update(UUID playerId, int stateId, int flightTicks, boolean overcharged, float speedAmount) {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            clear();
            return;
        }
        Minecraft client = Minecraft.getInstance();
        long gameTime = client.level == null ? 0L : client.level.getGameTime();
        StarlightFlightAnimState state = StarlightFlightAnimState.byId(stateId);
        // An entry is created on a player's first update and reused on later ones.
        ClientStarlightFlightData data = CLIENT_STATES.computeIfAbsent(playerId, id -> new ClientStarlightFlightData());
        data.update(state, flightTicks, overcharged, speedAmount, gameTime);
        // Any of the six dodge directions restarts the shake at the full 6 ticks.
        if (isDodge(state)) {
            dodgeShakeTicks = 6.0F;
        }
    }

    public static ClientStarlightFlightData get(UUID playerId) {
        return CLIENT_STATES.get(playerId);
    }

    public static int stateId(UUID playerId) {
        if (UraniumFieldClientState.suppressesPowerRendering()) return StarlightFlightAnimState.NONE.ordinal();
        ClientStarlightFlightData data = CLIENT_STATES.get(playerId);
        // Missing data reports the NONE ordinal, the same as under suppression.
        return data == null ? StarlightFlightAnimState.NONE.ordinal() : data.state().ordinal();
    }

    public static float speedAmount(UUID playerId) {
        if (UraniumFieldClientState.suppressesPowerRendering()) return 0.0F;
        ClientStarlightFlightData data = CLIENT_STATES.get(playerId);
        return data == null ? 0.0F : data.speedAmount();
    }

    public static boolean overcharged(UUID playerId) {
        if (UraniumFieldClientState.suppressesPowerRendering()) return false;
        ClientStarlightFlightData data = CLIENT_STATES.get(playerId);
        return data != null && data.overcharged();
    }

    public static float localShakeAmount() {
        if (UraniumFieldClientState.suppressesPowerRendering()) return 0.0F;
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return 0.0F;
        ClientStarlightFlightData data = CLIENT_STATES.get(client.player.getUUID());
        if (data == null || data.state() == StarlightFlightAnimState.NONE) return 0.0F;
        // Base shake grows linearly with speed: speed 0.5 gives 0.325, and overcharge multiplies
        // that by 1.6 to 0.52.
        float base = 0.15F + data.speedAmount() * 0.35F;
        if (data.overcharged()) base *= 1.6F;
        // The dodge bonus fades linearly over 6 ticks; with 3 ticks left it adds 0.325.
        if (dodgeShakeTicks > 0.0F) base += 0.65F * (dodgeShakeTicks / 6.0F);
        return base;
    }

    public static void clientTick() {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            clear();
            return;
        }
        Minecraft client = Minecraft.getInstance();
        long gameTime = client.level == null ? 0L : client.level.getGameTime();
        if (dodgeShakeTicks > 0.0F) dodgeShakeTicks -= 1.0F;

        Iterator<Map.Entry<UUID, ClientStarlightFlightData>> it = CLIENT_STATES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, ClientStarlightFlightData> entry = it.next();
            ClientStarlightFlightData data = entry.getValue();
            data.clientTick();
            // Removal goes through the iterator so the map can shrink mid-loop. An entry whose
            // lastUpdateTick is 1000 is dropped at game time 1081.
            if (gameTime - data.lastUpdateTick() > 80L) it.remove();
        }
    }

    public static void clear() {
        CLIENT_STATES.clear();
        dodgeShakeTicks = 0.0F;
    }

    /**
     * True only for the six dodge directions.
     */
    private static boolean isDodge(StarlightFlightAnimState state) {
        return state == StarlightFlightAnimState.DODGE_LEFT
                || state == StarlightFlightAnimState.DODGE_RIGHT
                || state == StarlightFlightAnimState.DODGE_FORWARD_LEFT
                || state == StarlightFlightAnimState.DODGE_FORWARD_RIGHT
                || state == StarlightFlightAnimState.DODGE_BACK_LEFT
                || state == StarlightFlightAnimState.DODGE_BACK_RIGHT;
    }
}
