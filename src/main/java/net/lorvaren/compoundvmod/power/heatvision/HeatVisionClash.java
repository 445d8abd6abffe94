/*
 * Detects when two players' heat-vision beams meet, then runs a tug-of-war between them. `find`
 * scans the active heat-vision beams for the best opponent whose beam crosses, counters or faces
 * the caller's, and returns it as a `Result`. `apply` turns that result into shared pressure and
 * per-player stamina, adds a skill bonus and pushes a prompt, and punishes the loser. `effects`
 * spawns particles and sends the clash state to nearby players. Pair state lives in static maps
 * under one key built from both UUIDs in sorted order, so both players read and write the same
 * entries; `recover` refills and drops idle pairs, and `clear` purges one player.
 */
package net.lorvaren.compoundvmod.power.heatvision;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.combat.beam.BeamInstance;
import net.lorvaren.compoundvmod.combat.beam.BeamKind;
import net.lorvaren.compoundvmod.combat.beam.BeamSystem;
import net.lorvaren.compoundvmod.combat.beam.BeamTrace;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.network.HeatVisionClashPayload;
import net.lorvaren.compoundvmod.power.HeatVisionPowerHandler;
import net.lorvaren.compoundvmod.power.ModDamageTypes;
import net.lorvaren.compoundvmod.power.ModPowers;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class HeatVisionClash {
    /**
     * Largest allowed gap between the closest points of the two beam segments for a direct
     * crossing; it is compared squared, about 14.82.
     */
    private static final double DETECTION_RADIUS = 3.85;
    /**
     * Pressure is clamped to plus or minus this value, and a player loses once their signed
     * pressure falls to -41.5 or below.
     */
    private static final float WIN_PRESSURE = 42.0F;
    private static final float MAX_STAMINA = 100.0F;
    /**
     * Squared 96-block radius around the clash point within which players receive the clash
     * payload.
     */
    private static final double SYNC_RANGE_SQR = 96.0 * 96.0;

    private static final DustParticleOptions RED = new DustParticleOptions(0xFF1010, 0.55F);
    private static final DustParticleOptions GOLD = new DustParticleOptions(0xFFB21A, 0.62F);

    /**
     * Pressure per pair; positive values favour the player whose UUID sorts first in the key,
     * negative the other.
     */
    private static final Map<String, Float> PRESSURE = new HashMap<>();
    /**
     * Stamina of the UUID that comes first in the pair key; the second player's stamina is in
     * `STAMINA_SECOND`, and `first` picks the map.
     */
    private static final Map<String, Float> STAMINA_FIRST = new HashMap<>();
    private static final Map<String, Float> STAMINA_SECOND = new HashMap<>();
    /**
     * Minigame mode 0 to 3, chosen once per pair; `STARTED` holds the tick of that choice and
     * drives the minigame cycles.
     */
    private static final Map<String, Integer> MODES = new HashMap<>();
    private static final Map<String, Long> STARTED = new HashMap<>();
    /**
     * Keyed by pair key plus ":" plus the player UUID, so each side of a clash is throttled on its
     * own.
     */
    private static final Map<String, Long> LAST_PROMPT = new HashMap<>();
    /**
     * Last tick `apply` ran for a pair; `recover` skips pairs touched within 10 ticks.
     */
    private static final Map<String, Long> LAST_TICK = new HashMap<>();

    private HeatVisionClash() {
    }

    public static Result find(
            ServerLevel level,
            ServerPlayer player,
            BeamTrace self,
            int powerLevel,
            float charge,
            boolean homelander
    ) {
        Vec3 start = self.source();
        Vec3 direction = self.direction();
        Vec3 end = start.add(direction.scale(HeatVisionTuning.range(powerLevel, homelander)));
        Result best = null;
        double bestDistance = Double.MAX_VALUE;

        // Candidates are ranked by `distance`: the counter case uses -1, a crossing uses its
        // squared gap, and the fallback uses a small scaled eye distance, so lower is better and a
        // later candidate needs a strictly lower value.
        for (BeamInstance instance : BeamSystem.active(level, BeamKind.HEAT_VISION)) {
            ServerPlayer other = instance.owner();
            // Skips the caller, spectators, beams with no trace, and owners who are not firing or
            // lack the power.
            if (other == player || other.isSpectator() || instance.trace() == null
                    || !HeatVisionPowerHandler.isFiring(other)
                    || !ModPowers.hasHeatVisionPower(other)) {
                continue;
            }

            int otherLevel = HeatVisionPowerHandler.firingLevel(other);
            boolean otherHomelander = ModPowers.hasHomelanderPower(other);
            Vec3 otherStart = instance.trace().source();
            Vec3 otherDirection = instance.trace().direction();
            // The opponent segment runs the full tuned range along their aim, like the caller's
            // segment above.
            Vec3 otherEnd = otherStart.add(otherDirection.scale(HeatVisionTuning.range(otherLevel, otherHomelander)));

            ClosestPoints closest = closestPoints(start, end, otherStart, otherEnd);
            double rawDistance = closest.a().distanceToSqr(closest.b());
            double eyeDistance = Math.sqrt(start.distanceToSqr(otherStart));
            boolean fallback = false;
            Vec3 midpoint;
            double distance;
            // The counter check runs first because it handles an opponent beam reaching the
            // caller's own eye, where the segments already touch and no midpoint between them is
            // useful.
            Vec3 predictedMidpoint = incomingCounterPoint(start, direction, otherStart, otherDirection, otherEnd, eyeDistance);

            if (predictedMidpoint != null) {
                midpoint = predictedMidpoint;
                // -1 beats every crossing or fallback candidate, and a later counter candidate is
                // not below -1, so the first counter found is kept.
                distance = -1.0D;
                fallback = true;
            } else if (rawDistance <= DETECTION_RADIUS * DETECTION_RADIUS) {
                midpoint = closest.a().add(closest.b()).scale(0.5D);
                distance = rawDistance;
            } else if (canFallback(start, direction, otherStart, otherDirection, eyeDistance)) {
                midpoint = start.add(otherStart).scale(0.5D);
                // Eyes within 7 blocks give 0; eyes 17 apart give (17 - 7) * 0.012 = 0.12, which
                // is still below most crossing gaps.
                distance = Math.max(0.0D, eyeDistance - 7.0D) * 0.012D;
                fallback = true;
            } else {
                continue;
            }

            if (distance >= bestDistance) {
                continue;
            }

            // Pulls the point toward the eye midpoint at short range, where segment solving is
            // unstable.
            midpoint = anchor(start, otherStart, midpoint, eyeDistance);
            // Rejects points within 0.2 blocks of either eye, where the normalized direction to
            // the clash would be meaningless.
            if (start.distanceToSqr(midpoint) < 0.04D || otherStart.distanceToSqr(midpoint) < 0.04D) {
                continue;
            }

            Vec3 toClash = midpoint.subtract(start).normalize();
            Vec3 otherToClash = midpoint.subtract(otherStart).normalize();
            // Both thresholds are cosines, and both players must aim at least this closely at the
            // clash point.
            double aimThreshold = fallback ? fallbackAimThreshold(eyeDistance) : aimThreshold(eyeDistance);
            if (direction.dot(toClash) < aimThreshold
                    || otherDirection.dot(otherToClash) < aimThreshold) {
                continue;
            }

            float selfStrength = strength(player, powerLevel, charge, homelander);
            float opponentCharge = HeatVisionPowerHandler.charge(other);
            float otherStrength = strength(other, otherLevel, opponentCharge, otherHomelander);
            Vec3 adjusted = biased(player, other.getUUID(), other.getEyePosition(), midpoint);
            // For a max strength of 10 and a distance of 4: 0.75 + 1.1 + 0.16 = 2.01, capped to
            // 2.0. A counter's -1 distance adds nothing, because of the max with 0.
            float intensity = Math.min(2.0F, 0.75F + Math.max(selfStrength, otherStrength) * 0.11F
                    + (float) Math.sqrt(Math.max(0.0D, distance)) * 0.08F);
            best = new Result(other, other.getUUID(), adjusted, selfStrength, otherStrength, intensity, variant(player, other));
            bestDistance = distance;
        }

        return best;
    }

    /**
     * Runs one tick of the contest from `player`'s side; the pressure it changes is shared with
     * the opponent's own calls through the pair key.
     */
    public static void apply(ServerLevel level, ServerPlayer player, Result clash, long gameTime) {
        String key = key(player.getUUID(), clash.opponentId());
        int mode = mode(key, gameTime);
        // +1 when `player` is first in the key; multiplying by it converts shared pressure to and
        // from this player's view.
        float perspective = player.getUUID().compareTo(clash.opponentId()) <= 0 ? 1.0F : -1.0F;

        float selfStamina = stamina(key, player.getUUID());
        float opponentStamina = stamina(key, clash.opponentId());
        // Effectiveness ranges from 0.50 at empty stamina to 1.15 at full.
        float selfEffectiveness = 0.50F + selfStamina / MAX_STAMINA * 0.65F;
        float opponentEffectiveness = 0.50F + opponentStamina / MAX_STAMINA * 0.65F;
        float skill = minigame(player, clash, key, mode, gameTime, selfStamina);
        float selfScore = clash.selfStrength() * selfEffectiveness + skill;
        float opponentScore = clash.opponentStrength() * opponentEffectiveness;
        // Example: self score 12 and opponent score 10 give +0.4 for the first player; for the
        // second player the same scores give -0.4, which moves pressure toward the negative side
        // that favours them.
        float tick = (selfScore - opponentScore) * 0.20F * perspective;
        float pressure = Math.max(-WIN_PRESSURE, Math.min(WIN_PRESSURE,
                PRESSURE.getOrDefault(key, 0.0F) + tick));
        PRESSURE.put(key, pressure);
        LAST_TICK.put(key, gameTime);

        // With strength 10 and skill 2 the cost is 0.22 + 0.3 + 0.036 = 0.556, or about 0.322 with
        // the Homelander discount; penalties cost stamina too, because of the abs.
        float cost = 0.22F + Math.max(0.0F, clash.selfStrength()) * 0.03F + Math.abs(skill) * 0.018F;
        if (player.hasEffect(ModEffects.GOLDEN_HEAT_VISION)) {
            cost += 0.055F;
        }
        if (ModPowers.hasHomelanderPower(player)) {
            cost *= 0.58F;
        }
        // A skill above 1.4 refunds 0.26; the result is kept between 0 and 100.
        setStamina(key, player.getUUID(), Math.max(0.0F, Math.min(MAX_STAMINA,
                selfStamina - cost + (skill > 1.4F ? 0.26F : 0.0F))));

        // Every 12th tick; at full pressure of 42 the volume is 0.77 and the pitch is 2.25.
        if (gameTime % 12L == 0L) {
            float heat = Math.abs(pressure);
            level.playSound(
                    null,
                    clash.location().x,
                    clash.location().y,
                    clash.location().z,
                    SoundEvents.BEACON_AMBIENT,
                    SoundSource.PLAYERS,
                    0.42F + heat / 120.0F,
                    1.25F + heat / WIN_PRESSURE
            );
        }
        // The prompt and the loss check below use the stamina read before this tick's cost.
        prompt(player, key, mode, selfStamina, pressure * perspective, gameTime);
        float signed = pressure * perspective;
        // The pressure and stamina reset happens whenever the condition holds, even on ticks where
        // `punish` returns without acting.
        if (selfStamina <= 0.35F || signed <= -WIN_PRESSURE + 0.5F) {
            punish(level, player, clash.opponent(), clash.location(), clash.opponentStrength(), gameTime);
            PRESSURE.put(key, 0.0F);
            setStamina(key, player.getUUID(), 12.0F);
        }
    }

    public static void effects(ServerLevel level, ServerPlayer player, Result clash, long gameTime) {
        // Intensity 2.0 gives 6 particles of each kind; 0.75 gives 2 + round(1.5) = 4.
        int amount = 2 + Math.round(clash.intensity() * 2.0F);
        Vec3 location = clash.location();
        level.sendParticles(ParticleTypes.FLAME, location.x, location.y, location.z, amount, 0.06D, 0.06D, 0.06D, 0.012D);
        // Variant 1 is gold, variant 2 switches between gold and red every 2 ticks, and anything
        // else is red.
        DustParticleOptions dust = clash.variant() == 1 ? GOLD
                : clash.variant() == 2 ? (gameTime % 4L < 2L ? GOLD : RED) : RED;
        level.sendParticles(dust, location.x, location.y, location.z, amount, 0.04D, 0.04D, 0.04D, 0.0D);

        String key = key(player.getUUID(), clash.opponentId());
        float perspective = player.getUUID().compareTo(clash.opponentId()) <= 0 ? 1.0F : -1.0F;
        HeatVisionClashPayload payload = new HeatVisionClashPayload(
                player.getUUID(),
                clash.opponentId(),
                location,
                clash.variant(),
                clash.intensity(),
                PRESSURE.getOrDefault(key, 0.0F) * perspective / WIN_PRESSURE,
                stamina(key, player.getUUID()) / MAX_STAMINA,
                mode(key, gameTime)
        );
        for (ServerPlayer viewer : level.players()) {
            if (viewer.position().distanceToSqr(location) <= SYNC_RANGE_SQR
                    && ServerPlayNetworking.canSend(viewer, HeatVisionClashPayload.TYPE)) {
                ServerPlayNetworking.send(viewer, payload);
            }
        }
    }

    /**
     * Each call adds 0.95 stamina to both sides of every idle pair; going from the reset value of
     * 12 to full takes 93 calls.
     */
    public static void recover(long gameTime) {
        Set<String> keys = new HashSet<>();
        keys.addAll(STAMINA_FIRST.keySet());
        keys.addAll(STAMINA_SECOND.keySet());
        for (String key : keys) {
            // A pair with no recorded tick defaults to 0, so it counts as long idle.
            long last = LAST_TICK.getOrDefault(key, 0L);
            if (gameTime - last <= 10L) {
                continue;
            }
            STAMINA_FIRST.computeIfPresent(key, (ignored, value) -> Math.min(MAX_STAMINA, value + 0.95F));
            STAMINA_SECOND.computeIfPresent(key, (ignored, value) -> Math.min(MAX_STAMINA, value + 0.95F));
            // A side with no entry counts as full, so a pair where only one side was ever read can
            // still be forgotten.
            float first = STAMINA_FIRST.getOrDefault(key, MAX_STAMINA);
            float second = STAMINA_SECOND.getOrDefault(key, MAX_STAMINA);
            // A pair is dropped only when both sides are within 0.05 of full and it has been idle
            // for more than 120 ticks.
            if (first >= MAX_STAMINA - 0.05F && second >= MAX_STAMINA - 0.05F && gameTime - last > 120L) {
                forget(key);
            }
        }
    }

    public static void clear(UUID playerId) {
        String id = playerId.toString();
        for (Map<String, ?> map : List.of(PRESSURE, STAMINA_FIRST, STAMINA_SECOND, MODES, STARTED, LAST_PROMPT, LAST_TICK)) {
            // Pair keys have the form a:b, and prompt keys the form a:b:player, so these three
            // tests catch the UUID in any position.
            map.keySet().removeIf(key -> key.startsWith(id + ":") || key.endsWith(":" + id) || key.contains(":" + id + ":"));
        }
    }

    private static void forget(String key) {
        STAMINA_FIRST.remove(key);
        STAMINA_SECOND.remove(key);
        PRESSURE.remove(key);
        MODES.remove(key);
        STARTED.remove(key);
        // Prompt entries extend the pair key, so they are removed by prefix.
        LAST_PROMPT.keySet().removeIf(promptKey -> promptKey.startsWith(key + ":"));
        LAST_TICK.remove(key);
    }

    /**
     * Returns a point in front of the caller's eye when the opponent's beam passes within a
     * distance-based radius of that eye and the caller faces the opponent or the incoming beam;
     * otherwise it returns null.
     */
    private static Vec3 incomingCounterPoint(
            Vec3 selfStart,
            Vec3 selfDirection,
            Vec3 otherStart,
            Vec3 otherDirection,
            Vec3 otherEnd,
            double eyeDistance
    ) {
        Vec3 closestOnIncoming = closestPointOnSegment(otherStart, otherEnd, selfStart);
        double radius = eyeDistance <= 6.0D ? 3.10D : eyeDistance <= 18.0D ? 2.65D : 2.25D;
        if (closestOnIncoming.distanceToSqr(selfStart) > radius * radius) {
            return null;
        }

        Vec3 toOther = otherStart.subtract(selfStart);
        // Coinciding eyes count as facing the opponent fully.
        double towardIncoming = toOther.lengthSqr() < 0.0001D ? 1.0D : selfDirection.dot(toOther.normalize());
        // A cosine of 1 means the two beams point exactly at each other.
        double opposition = selfDirection.dot(otherDirection.scale(-1.0D));
        double minimumOpposition = eyeDistance <= 6.0D ? -0.10D : eyeDistance <= 18.0D ? 0.04D : 0.18D;
        // Either facing test is enough; at 6 blocks or less a slightly averted aim (-0.10) still
        // passes.
        if (Math.max(towardIncoming, opposition) < minimumOpposition) {
            return null;
        }

        // The point sits 0.22 of the eye distance ahead, clamped to 0.85..4.75: eyes 10 apart give
        // 2.2, and eyes 2 apart give 0.85.
        double front = Math.max(0.85D, Math.min(4.75D, eyeDistance * 0.22D));
        return selfStart.add(selfDirection.normalize().scale(front));
    }

    private static Vec3 closestPointOnSegment(Vec3 start, Vec3 end, Vec3 point) {
        Vec3 segment = end.subtract(start);
        double squared = segment.lengthSqr();
        if (squared < 0.0001D) {
            return start;
        }

        // Projects the point onto the segment and clamps it to the ends; a zero-length segment
        // returns its start.
        double t = Math.clamp(point.subtract(start).dot(segment) / squared, 0.0D, 1.0D);
        return start.add(segment.scale(t));
    }

    /**
     * The fallback applies within 30 blocks when both players aim at each other's eyes and their
     * aims oppose each other at least by `headOn`; looser limits apply when the players are
     * closer.
     */
    private static boolean canFallback(
            Vec3 selfStart,
            Vec3 selfDirection,
            Vec3 otherStart,
            Vec3 otherDirection,
            double eyeDistance
    ) {
        if (eyeDistance > 30.0D) {
            return false;
        }

        Vec3 between = otherStart.subtract(selfStart);
        if (between.lengthSqr() < 0.0001D) {
            // Coinciding eyes always qualify, since no direction between them exists.
            return true;
        }

        Vec3 toOther = between.normalize();
        double minimumAim = fallbackAimThreshold(eyeDistance);
        double headOn = eyeDistance <= 5.0D ? -0.35D : eyeDistance <= 12.0D ? -0.12D : eyeDistance <= 20.0D ? 0.02D : 0.16D;
        return selfDirection.dot(toOther) >= minimumAim
                && otherDirection.dot(toOther.scale(-1.0D)) >= minimumAim
                && selfDirection.dot(otherDirection.scale(-1.0D)) >= headOn;
    }

    private static double fallbackAimThreshold(double eyeDistance) {
        // At 5 blocks or less, aim just past perpendicular (-0.02) is accepted.
        return eyeDistance <= 5.0D ? -0.02D : eyeDistance <= 12.0D ? 0.10D : eyeDistance <= 20.0D ? 0.18D : 0.28D;
    }

    private static double aimThreshold(double eyeDistance) {
        // Stricter than the fallback thresholds at every range, because a crossing already places
        // the point on both beams.
        return eyeDistance <= 3.0D ? 0.08D : eyeDistance <= 8.0D ? 0.18D : eyeDistance <= 16.0D ? 0.30D : 0.42D;
    }

    /**
     * Up to 6 blocks the result is the plain eye midpoint; the solved point's weight grows to 1 at
     * 18 blocks, so eyes 12 apart give a 50/50 blend.
     */
    private static Vec3 anchor(Vec3 selfStart, Vec3 otherStart, Vec3 rawMidpoint, double eyeDistance) {
        Vec3 eyeMidpoint = selfStart.add(otherStart).scale(0.5D);
        if (eyeDistance <= 5.5D) {
            return eyeMidpoint;
        }

        double solverWeight = Math.clamp((eyeDistance - 6.0D) / 12.0D, 0.0D, 1.0D);
        return eyeMidpoint.scale(1.0D - solverWeight).add(rawMidpoint.scale(solverWeight));
    }

    /**
     * Moves the clash point along the eye line toward the opponent as this player gains pressure,
     * and back toward this player as they lose it.
     */
    private static Vec3 biased(ServerPlayer player, UUID opponentId, Vec3 opponentEye, Vec3 midpoint) {
        float pressure = PRESSURE.getOrDefault(key(player.getUUID(), opponentId), 0.0F);
        float advantage = player.getUUID().compareTo(opponentId) <= 0 ? 1.0F : -1.0F;
        Vec3 line = opponentEye.subtract(player.getEyePosition());
        double distance = line.length();
        if (distance < 0.01D) {
            return midpoint;
        }

        // Pressure 21 in this player's favour gives 0.5, clamped to 0.34; at a distance of 10 the
        // scale is 2.8, for an offset of about 0.95 blocks.
        double offset = Math.max(-0.34D, Math.min(0.34D, pressure * advantage / WIN_PRESSURE))
                * Math.min(5.2D, distance * 0.28D);
        return midpoint.add(line.normalize().scale(offset));
    }

    /**
     * Level 3 with charge 1 and no bonuses gives 4.05 + 3 = 7.05; at half health this becomes
     * 3.525, and low health never scales below 0.45.
     */
    private static float strength(ServerPlayer player, int powerLevel, float charge, boolean homelander) {
        float strength = powerLevel * 1.35F + charge * 3.0F;
        if (homelander) {
            strength += 1.6F;
        }
        if (player.hasEffect(ModEffects.GOLDEN_HEAT_VISION)) {
            strength += 0.45F;
        }
        if (HeatVisionPowerHandler.hasHeatUtility(player, "heat_vision.clash_control")) {
            strength += 1.10F;
        }
        return strength * Math.max(0.45F, player.getHealth() / Math.max(1.0F, player.getMaxHealth()));
    }

    private static int mode(String key, long gameTime) {
        Integer existing = MODES.get(key);
        if (existing != null) {
            return existing;
        }
        // `floorMod` keeps the mode in 0..3 even for negative hashes, and mixing in the tick lets
        // the same pair get a different mode after it is forgotten.
        int mode = Math.floorMod(key.hashCode() ^ (int) gameTime, 4);
        MODES.put(key, mode);
        STARTED.put(key, gameTime);
        return mode;
    }

    private static float stamina(String key, UUID playerId) {
        // Reading creates a full entry for a new pair, which `recover` then tracks.
        return (first(key, playerId) ? STAMINA_FIRST : STAMINA_SECOND).computeIfAbsent(key, ignored -> MAX_STAMINA);
    }

    private static void setStamina(String key, UUID playerId, float value) {
        (first(key, playerId) ? STAMINA_FIRST : STAMINA_SECOND).put(key, value);
    }

    private static boolean first(String key, UUID playerId) {
        int split = key.indexOf(':');
        // Compares the text before the first ':' with the UUID, matching the sorted order from
        // `key`.
        return split > 0 && key.substring(0, split).equals(playerId.toString());
    }

    /**
     * Returns a skill bonus or penalty for this tick; mode 3 switches every 45 ticks through
     * stability, timing and burst, and the others stay fixed.
     */
    private static float minigame(ServerPlayer player, Result clash, String key, int mode, long gameTime, float stamina) {
        // With no start tick recorded, the age is 0.
        long age = Math.max(0L, gameTime - STARTED.getOrDefault(key, gameTime));
        int active = mode == 3 ? (int) ((age / 45L) % 3L) == 0 ? 1 : (int) ((age / 45L) % 3L) == 1 ? 0 : 2 : mode;
        Vec3 toClash = clash.location().subtract(player.getEyePosition());
        double aim = toClash.lengthSqr() > 0.0001D
                ? player.getLookAngle().normalize().dot(toClash.normalize()) : 0.0D;
        float staminaRatio = stamina / MAX_STAMINA;
        float bonus = 0.0F;

        if (active == 0) {
            // Timing repeats every 36 ticks; ticks 13 to 20 are the cue, and aiming then pays well
            // while missing it costs 1.10.
            long window = age % 36L;
            boolean cue = window >= 13L && window <= 20L;
            if (cue && aim > 0.965D) {
                bonus += 2.85F + staminaRatio * 1.25F;
            } else if (cue) {
                bonus -= 1.10F;
            } else if (aim > 0.985D) {
                bonus += 0.38F;
            }
        } else if (active == 1) {
            if (aim > 0.985D) {
                bonus += 1.95F + staminaRatio * 0.65F;
            } else if (aim > 0.935D) {
                bonus += 0.42F;
            } else {
                bonus -= 1.35F;
            }
        } else {
            int level = HeatVisionPowerHandler.firingLevel(player);
            // Burst repeats every 48 ticks with ticks 8 to 21 active; level 3, or level 4 with low
            // stamina, gets nothing there.
            long cycle = age % 48L;
            boolean burst = cycle >= 8L && cycle <= 21L;
            if (burst && level >= 4 && stamina > 22.0F) {
                bonus += 2.65F + level * 0.22F;
            } else if (burst && level <= 2) {
                bonus -= 0.92F;
            } else if (level >= 5 && stamina > 40.0F) {
                bonus += 0.45F;
            }
        }

        // Golden vision boosts only positive bonuses, and leaves penalties unchanged.
        if (player.hasEffect(ModEffects.GOLDEN_HEAT_VISION) && bonus > 0.0F) {
            bonus *= 1.12F;
        }
        return bonus;
    }

    private static void prompt(ServerPlayer player, String key, int mode, float stamina, float signedPressure, long gameTime) {
        String promptKey = key + ":" + player.getUUID();
        // Prompts at most once every 20 ticks per player per pair; a missing entry defaults to 0.
        if (gameTime - LAST_PROMPT.getOrDefault(promptKey, 0L) < 20L) {
            return;
        }
        LAST_PROMPT.put(promptKey, gameTime);
        String modeKey = switch (mode) {
            case 0 -> "compoundvmod.heatvision.clash.mode.timing";
            case 1 -> "compoundvmod.heatvision.clash.mode.stability";
            case 2 -> "compoundvmod.heatvision.clash.mode.burst";
            default -> "compoundvmod.heatvision.clash.mode.hybrid";
        };
        // Signed pressure above 10 or below -10 selects pushing or losing; anything between reads
        // as locked.
        String status = signedPressure > 10.0F
                ? "compoundvmod.heatvision.clash.status.pushing"
                : signedPressure < -10.0F
                ? "compoundvmod.heatvision.clash.status.losing"
                : "compoundvmod.heatvision.clash.status.locked";
        player.sendOverlayMessage(Component.translatable(
                "compoundvmod.heatvision.clash.prompt",
                Component.translatable(modeKey),
                Component.translatable(status),
                Math.round(stamina)
        ));
    }

    private static int variant(ServerPlayer self, ServerPlayer other) {
        boolean selfGolden = self.hasEffect(ModEffects.GOLDEN_HEAT_VISION);
        boolean otherGolden = other.hasEffect(ModEffects.GOLDEN_HEAT_VISION);
        // 1 when both are golden, 0 when neither is, and 2 when only one is.
        return selfGolden && otherGolden ? 1 : !selfGolden && !otherGolden ? 0 : 2;
    }

    private static void punish(
            ServerLevel level,
            ServerPlayer loser,
            ServerPlayer winner,
            Vec3 location,
            float winnerStrength,
            long gameTime
    ) {
        // Acts only on every 6th tick, so repeated losing ticks do not stack damage every tick.
        if (gameTime % 6L != 0L) {
            return;
        }
        // Winner strength 10 gives 2 + 4.5 = 6.5 damage; the cap of 8 is reached at strength 13.34
        // or more.
        float damage = Math.min(8.0F, 2.0F + winnerStrength * 0.45F);
        loser.hurtServer(level, level.damageSources().source(ModDamageTypes.HEAT_VISION, winner), damage);
        Vec3 knockback = loser.position().subtract(location);
        // A loser standing on the clash point is pushed opposite to where they look.
        if (knockback.lengthSqr() < 0.0001D) {
            knockback = loser.getLookAngle().scale(-1.0D);
        }
        knockback = knockback.normalize().scale(0.75D).add(0.0D, 0.22D, 0.0D);
        loser.push(knockback.x, knockback.y, knockback.z);
        // Marks the entity so the velocity change is sent to the client.
        loser.hurtMarked = true;
        level.playSound(null, loser.getX(), loser.getY(), loser.getZ(), SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.38F, 1.55F);
        HeatVisionPowerHandler.forceStop(loser);
    }

    private static String key(UUID first, UUID second) {
        // Sorted order gives the same key from either player; equal UUIDs still produce a key.
        return first.compareTo(second) <= 0 ? first + ":" + second : second + ":" + first;
    }

    // Closest points between the segments p1-q1 and p2-q2.
    private static ClosestPoints closestPoints(Vec3 p1, Vec3 q1, Vec3 p2, Vec3 q2) {
        Vec3 d1 = q1.subtract(p1);
        Vec3 d2 = q2.subtract(p2);
        Vec3 r = p1.subtract(p2);
        double a = d1.dot(d1);
        double e = d2.dot(d2);
        double f = d2.dot(r);
        double s;
        double t;

        if (a <= 0.0001D && e <= 0.0001D) {
            return new ClosestPoints(p1, p2);
        }
        if (a <= 0.0001D) {
            s = 0.0D;
            t = Math.clamp(f / e, 0.0D, 1.0D);
        } else {
            double c = d1.dot(r);
            if (e <= 0.0001D) {
                t = 0.0D;
                s = Math.clamp(-c / a, 0.0D, 1.0D);
            } else {
                double b = d1.dot(d2);
                double denom = a * e - b * b;
                // Parallel segments give a zero denominator and start from s = 0.
                s = denom != 0.0D ? Math.clamp((b * f - c * e) / denom, 0.0D, 1.0D) : 0.0D;
                // `t` is solved for the chosen `s`; if it leaves 0..1 it is clamped and `s` is
                // solved again against that end of the second segment.
                t = (b * s + f) / e;
                if (t < 0.0D) {
                    t = 0.0D;
                    s = Math.clamp(-c / a, 0.0D, 1.0D);
                } else if (t > 1.0D) {
                    t = 1.0D;
                    s = Math.clamp((b - c) / a, 0.0D, 1.0D);
                }
            }
        }
        return new ClosestPoints(p1.add(d1.scale(s)), p2.add(d2.scale(t)));
    }

    /**
     * `a` lies on the first segment and `b` on the second.
     */
    private record ClosestPoints(Vec3 a, Vec3 b) {
    }

    /**
     * Built from the finding player's side: `selfStrength` is theirs, and `location` already
     * includes the pressure bias.
     */
    public record Result(
            ServerPlayer opponent,
            UUID opponentId,
            Vec3 location,
            float selfStrength,
            float opponentStrength,
            float intensity,
            int variant
    ) {
    }
}
