/*
 * Keeps at most one marked prey per player in a static map keyed by player UUID, storing the
 * prey's entity id and the tick it was marked. Other code reads the mark through prey, isPrey and
 * pressure. Calling tick each game tick drops a mark after 45 seconds or when the prey is more
 * than 96 blocks away. prey also drops it once the entity is gone or dead.
 */
package net.lorvaren.compoundvmod.blood;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class BloodMark {
    private static final int DECAY_TICKS = 20 * 45;
    private static final double LOST_DISTANCE = 96.0;
    private static final double PRESSURE_RANGE = 48.0;
    private static final Map<UUID, Mark> MARKS = new HashMap<>();

    private BloodMark() {
    }

    public static boolean mark(ServerPlayer player, LivingEntity prey) {
        // Rejects null, the player itself, dead entities and bloodless types, returning false so
        // the caller can tell that nothing changed.
        if (prey == null || prey == player || !prey.isAlive() || !BloodBearingEntities.hasCirculatingBlood(prey)) return false;
        Mark existing = MARKS.get(player.getUUID());
        // Marking the same prey again returns false and does not restart the decay timer.
        if (existing != null && existing.entityId == prey.getId()) return false;
        MARKS.put(player.getUUID(), new Mark(prey.getId(), player.level().getGameTime(), distance(player, prey)));
        return true;
    }

    public static LivingEntity prey(ServerPlayer player) {
        Mark mark = MARKS.get(player.getUUID());
        if (mark == null) return null;
        // Outside a server level the mark is left in place and null is returned.
        if (!(player.level() instanceof ServerLevel level)) return null;
        Entity found = level.getEntity(mark.entityId);
        if (found instanceof LivingEntity living && living.isAlive()) return living;
        // A missing or dead entity loses its mark here, so later isPrey calls also fail.
        MARKS.remove(player.getUUID());
        return null;
    }

    public static boolean isPrey(ServerPlayer player, LivingEntity candidate) {
        Mark mark = MARKS.get(player.getUUID());
        return mark != null && candidate != null && mark.entityId == candidate.getId();
    }

    public static double pressure(ServerPlayer player) {
        LivingEntity prey = prey(player);
        if (prey == null) return 0;
        // Guarding the divisor with max(1, ...) prevents dividing by a zero or tiny max health.
        // Full health gives a wound value of 0.
        double wound = 1.0 - Mth.clamp(prey.getHealth() / Math.max(1f, prey.getMaxHealth()), 0f, 1f);
        double run = Mth.clamp(distance(player, prey) / PRESSURE_RANGE, 0.0, 1.0);
        // Example: prey at 5 of 20 health (wound 0.75) and 24 blocks away (run 0.5) gives 0.4875 +
        // 0.175 = 0.6625.
        return Mth.clamp(wound * 0.65 + run * 0.35, 0.0, 1.0);
    }

    public static void tick(ServerPlayer player, long now) {
        Mark mark = MARKS.get(player.getUUID());
        if (mark == null) return;
        LivingEntity prey = prey(player);
        if (prey == null) return;
        // Decay counts from the original mark time, so 900 ticks after marking the mark is dropped
        // even if the prey stays close.
        if (now - mark.markedAt > DECAY_TICKS || distance(player, prey) > LOST_DISTANCE) {
            MARKS.remove(player.getUUID());
        }
    }

    public static void clear(ServerPlayer player) {
        MARKS.remove(player.getUUID());
    }

    public static void clear(UUID playerId) {
        MARKS.remove(playerId);
    }

    public static void clearAll() {
        MARKS.clear();
    }

    private static double distance(ServerPlayer player, LivingEntity prey) {
        return Math.sqrt(player.distanceToSqr(prey));
    }

    private record Mark(int entityId, long markedAt, double distanceWhenMarked) {
    }
}
