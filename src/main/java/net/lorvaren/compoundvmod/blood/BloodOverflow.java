package net.lorvaren.compoundvmod.blood;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * A per-player reserve of overflow blood, capped at {@link #CAP}.
 */
public final class BloodOverflow {
    /** The most blood we will bank against a later draw. */
    public static final int CAP = 40;

    /** Banked blood per player, held in memory only: nothing survives a restart. */
    private static final Map<UUID, Integer> RESERVES = new HashMap<>();

    private BloodOverflow() {
    }

    /** How much overflow this player has banked. */
    public static int amount(ServerPlayer player) {
        return RESERVES.getOrDefault(player.getUUID(), 0);
    }

    /** How full the reserve is: 0.0 when empty, 1.0 once at {@link #CAP}. */
    public static float fraction(ServerPlayer player) {
        return amount(player) / (float) CAP;
    }

    /**
     * Whether the blood and the reserve together can pay a charge.
     */
    public static boolean canCover(int blood, int reserve, int cost) {
        // Negative blood or reserve counts as zero, and the sum is taken as a long so two large
        // ints cannot overflow. Example: blood 10, reserve 5, cost 15 gives true.
        return cost <= 0 || (long) Math.max(0, blood) + Math.max(0, reserve) >= cost;
    }

    /**
     * Bank surplus blood up to {@link #CAP}, returning the amount actually banked.
     */
    public static int bank(ServerPlayer player, int surplus) {
        if (surplus <= 0) return 0;
        int before = amount(player);
        // Widening to long keeps before + surplus from overflowing. Example: with 30 banked and a
        // surplus of 25, after is 40, so 10 is returned.
        int after = (int) Math.min((long) CAP, (long) before + surplus);
        RESERVES.put(player.getUUID(), after);
        return after - before;
    }

    /**
     * Draw a charge down against the reserve, returning how much of it is still owed.
     */
    public static int spend(ServerPlayer player, int cost) {
        // A non-positive cost owes nothing. Example: with 12 held and a cost of 20, the reserve
        // drops to 0 and 8 is returned as still owed.
        if (cost <= 0) return 0;
        int held = amount(player);
        if (held <= 0) return cost;
        int paid = Math.min(held, cost);
        RESERVES.put(player.getUUID(), held - paid);
        return cost - paid;
    }

    /** Forget one player's reserve. */
    public static void clear(UUID playerId) {
        RESERVES.remove(playerId);
    }

    /** Forget every reserve. */
    public static void clearAll() {
        RESERVES.clear();
    }
}
