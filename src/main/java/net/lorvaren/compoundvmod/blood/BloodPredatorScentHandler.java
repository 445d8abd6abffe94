/*
 * Tracks wounded or bleeding blood-bearing creatures near each eligible hunter and replays their
 * recent movement as particles sent only to that hunter. On every level tick, each player's Blood
 * Path state is checked. The vein may be unlocked once enough meaningful feeds are recorded, and
 * runtime data is dropped for anyone no longer eligible. Eligible hunters are scanned on a
 * staggered interval chosen by the network budget. A scan samples the nearest candidates into
 * per-target trails, expires old data, then emits particles from the closest trails up to a
 * budget.
 */
package net.lorvaren.compoundvmod.blood;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.lorvaren.compoundvmod.config.ModConfig;
import net.lorvaren.compoundvmod.config.NetworkBudget;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Renders short-lived, distance-limited traces left by blood-bearing creatures.
 *
 * <p>
 * The hunter receives particles packet-by-packet. Other players never receive the
 * packets, and the world state is untouched. Movement history is the compact
 * representation: static creatures cost one stored past position, moving creatures
 * lazily reveal the path they actually walked instead of broadcasting a particle ring
 * around every mob.
 */
public final class BloodPredatorScentHandler {
    private static final String POWER_ID = "blood_path";
    private static final double BASE_RANGE = 30.0;
    /**
     * A target must move at least 0.1 blocks between scans (0.01 squared) for its previous
     * position to become a trace point.
     */
    private static final double MINIMUM_MOVEMENT_SQR = 0.1 * 0.1;
    /**
     * 12.25 is 3.5 squared, so a step longer than 3.5 blocks between scans is treated as a jump,
     * not as walking.
     */
    private static final double TELEPORT_MOVEMENT_SQR = 12.25;
    /**
     * Trace points, and trails whose target is no longer sampled, expire after 200 game ticks (ten
     * seconds at 20 ticks per second).
     */
    private static final long TRACE_LIFETIME_TICKS = 200L;
    /**
     * Together with an opened Bite, this many meaningful feeds makes Predator's Scent and The
     * Chase ready.
     */
    private static final int REQUIRED_MEANINGFUL_FEEDS = 3;
    private static final DustParticleOptions DRIED_BLOOD = new DustParticleOptions(0x641129, 0.68F);
    private static final DustParticleOptions VEIN_SHADOW = new DustParticleOptions(0x47113F, 0.55F);
    /**
     * Per-hunter trail data keyed by player UUID, created on a hunter's first scan and removed
     * whenever the player stops qualifying.
     */
    private static final Map<UUID, HunterRuntime> HUNTERS = new HashMap<>();
    private static boolean registered;

    private BloodPredatorScentHandler() {}

    /**
     * The static flag keeps repeated calls from attaching the listeners twice. Because the map is
     * static, the stop listener keeps trails from one server run out of the next run in the same
     * process.
     */
    public static void register() {
        if (registered) { return; }
        registered = true;
        ServerTickEvents.END_LEVEL_TICK.register(BloodPredatorScentHandler::tickLevel);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                HUNTERS.remove(handler.getPlayer().getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> HUNTERS.clear());
    }

    /**
     * Config and budget are read once per level tick and shared by every player in that level.
     */
    private static void tickLevel(ServerLevel level) {
        long now = level.getGameTime();
        ModConfig config = ModConfig.get();
        Budget budget = Budget.forNetworkBudget(config.networkBudget());
        for (ServerPlayer player : level.players()) {
            BloodPathState current = BloodPathHandler.state(player);
            if (!BloodPathHandler.hasBloodPath(player) || !current.maryIntroduced()) {
                HUNTERS.remove(player.getUUID());
                continue;
            }
            // Readiness is checked every tick, regardless of scan phase. The state is fetched
            // again afterwards because awakenReadiness may have stored a new progression.
            awakenReadiness(player, current);
            current = BloodPathHandler.state(player);
            if (!current.progression().isOpened(BloodProgressionState.PREDATORS_SCENT)
                    || !player.isAlive() || player.isCreative() || player.isSpectator()) {
                HUNTERS.remove(player.getUUID());
                continue;
            }
            // Staggers hunters across the interval by UUID hash. With an interval of 10 and a hash
            // of 27 the phase is 7, so that hunter scans at game times 7, 17, 27 and so on;
            // floorMod keeps negative hashes in range.
            int phase = Math.floorMod(player.getUUID().hashCode(), budget.scanIntervalTicks());
            if (Math.floorMod(now, budget.scanIntervalTicks()) != phase) { continue; }
            tickHunter(player, now, config, budget);
        }
    }

    /**
     * Returns early when the vein is already ready or opened, Bite is not opened, or fewer than
     * three meaningful feeds exist. Otherwise both veins are made ready and the message is sent
     * once, since the next call sees the vein as ready.
     */
    private static void awakenReadiness(ServerPlayer player, BloodPathState current) {
        BloodProgressionState progression = current.progression();
        if (progression.isReady(BloodProgressionState.PREDATORS_SCENT)
                || !progression.isOpened(BloodProgressionState.BITE)
                || current.memory().meaningfulFeeds() < REQUIRED_MEANINGFUL_FEEDS) { return; }
        BloodPathHandler.setProgression(player, progression
                .makeReady(BloodProgressionState.PREDATORS_SCENT)
                .makeReady(BloodProgressionState.THE_CHASE));
        player.sendSystemMessage(Component.translatableWithFallback(
                "compoundvmod.blood_path.vein.predators_scent.ready",
                "A new vein stirs: Predator's Scent"), true);
    }

    private static void tickHunter(ServerPlayer player, long now, ModConfig config, Budget budget) {
        ServerLevel level = player.level();
        String dimension = level.dimension().identifier().toString();
        HunterRuntime hunter = HUNTERS.computeIfAbsent(player.getUUID(),
                ignored -> new HunterRuntime(dimension));
        // Stored positions belong to the dimension they were sampled in, so a dimension change
        // discards all trails and starts a fresh runtime.
        if (!hunter.dimension.equals(dimension)) {
            hunter = new HunterRuntime(dimension);
            HUNTERS.put(player.getUUID(), hunter);
        }
        // The configured range is clamped to 8–64 blocks. The search box's vertical reach is
        // further capped at 24, while emission uses the full squared range.
        double range = Mth.clamp(config.scaleRange(POWER_ID, BASE_RANGE), 8.0, 64.0);
        AABB search = player.getBoundingBox().inflate(range, Math.min(range, 24.0), range);
        List<LivingEntity> candidates = new ArrayList<>(level.getEntities(
                EntityTypeTest.forClass(LivingEntity.class), search,
                target -> isTraceCandidate(player, target, config)));
        // Nearest first, so when there are more candidates than maximumTargets, the farther ones
        // go unsampled this scan.
        candidates.sort(Comparator.comparingDouble(player::distanceToSqr));
        int sampled = Math.min(candidates.size(), budget.maximumTargets());
        for (int index = 0; index < sampled; index++) {
            sample(hunter, candidates.get(index), now, budget.maximumTracePoints());
        }
        trim(hunter, now);
        emitPrivateTraces(player, hunter, now, range * range, budget.particlesPerScan());
    }

    /**
     * Excludes the hunter, dead or hidden targets and creatures without circulating blood. Players
     * also require powers-affect-players, must not be creative or spectators, and allies are
     * skipped unless friendly fire is on.
     */
    private static boolean isTraceCandidate(ServerPlayer hunter, LivingEntity target, ModConfig config) {
        if (target == hunter || !target.isAlive() || target.isInvisibleTo(hunter)
                || !BloodBearingEntities.hasCirculatingBlood(target)) { return false; }
        if (target instanceof ServerPlayer other) {
            if (other.isCreative() || other.isSpectator() || !config.powersAffectPlayers()) {
                return false;
            }
            if (!config.friendlyFire() && hunter.isAlliedTo(other)) { return false; }
        }
        // Bleeding targets qualify, and so does any target wounded below 88% of its health.
        return BloodCrimsonHandler.isActivelyBleeding(target)
                || target.getHealth() <= target.getMaxHealth() * 0.88F;
    }

    /**
     * A first sighting stores only the start position and returns, so a trail gains points no
     * earlier than its second sampling.
     */
    private static void sample(HunterRuntime hunter, LivingEntity target, long now, int maximumPoints) {
        UUID targetId = target.getUUID();
        TargetTrail trail = hunter.trails.get(targetId);
        if (trail == null) {
            // Caps trails at 16 per hunter. The LinkedHashMap keeps insertion order, so the trail
            // created earliest is evicted even if its target is still being sampled.
            while (hunter.trails.size() >= 16) {
                Iterator<UUID> oldest = hunter.trails.keySet().iterator();
                if (!oldest.hasNext()) { break; }
                oldest.next();
                oldest.remove();
            }
            trail = new TargetTrail(target.position(), now);
            hunter.trails.put(targetId, trail);
            return;
        }
        Vec3 current = target.position();
        double movementSqr = current.distanceToSqr(trail.lastSample);
        trail.lastSeen = now;
        // Example: a step from (0,64,0) to (2,64,0) has movementSqr 4, inside the 0.01–12.25
        // window and above 1.5625 (1.25 squared), so points land at (0,64.08,0) and (0.9,64.08,0).
        // Steps under 0.1 blocks record nothing, yet lastSample still moves, so very slow drift
        // leaves no points.
        if (movementSqr >= MINIMUM_MOVEMENT_SQR && movementSqr <= TELEPORT_MOVEMENT_SQR) {
            // The previous position becomes a trace point; longer steps also get an
            // intermediate point so the trail stays continuous.
            trail.points.addLast(new TracePoint(trail.lastSample.add(0.0, 0.08, 0.0), now));
            if (movementSqr > 1.5625) {
                trail.points.addLast(new TracePoint(trail.lastSample.lerp(current, 0.45).add(0.0, 0.08, 0.0), now));
            }
            // The oldest points are dropped first to stay within the per-trail budget.
            while (trail.points.size() > maximumPoints) { trail.points.removeFirst(); }
        } else if (movementSqr > TELEPORT_MOVEMENT_SQR) {
            // Respawns, portals and commands create discontinuous movement only. Drop the
            // old trail rather than manufacturing a false path through space.
            trail.points.clear();
        }
        // The current position is the origin of the next recorded step.
        trail.lastSample = current;
    }

    /**
     * Points past the lifetime are removed. A trail is removed only once it has no points and its
     * target has not been sampled for the lifetime, so a tracked stationary target keeps its
     * entry.
     */
    private static void trim(HunterRuntime hunter, long now) {
        Iterator<Map.Entry<UUID, TargetTrail>> iterator = hunter.trails.entrySet().iterator();
        while (iterator.hasNext()) {
            TargetTrail trail = iterator.next().getValue();
            trail.points.removeIf(point -> now - point.createdAt() > TRACE_LIFETIME_TICKS);
            if (trail.points.isEmpty() && now - trail.lastSeen > TRACE_LIFETIME_TICKS) {
                iterator.remove();
            }
        }
    }

    /**
     * Orders trails by the hunter's distance to each trail's newest point, or to its last sample
     * when it has none. Within a trail, points are walked oldest to newest.
     */
    private static void emitPrivateTraces(ServerPlayer player, HunterRuntime hunter, long now,
                                          double rangeSqr, int particleBudget) {
        if (particleBudget <= 0) { return; }
        List<TargetTrail> nearest = new ArrayList<>(hunter.trails.values());
        nearest.sort(Comparator.comparingDouble(candidate ->
                candidate.points.isEmpty() ? candidate.lastSample.distanceToSqr(player.position())
                        : candidate.points.peekLast().position().distanceToSqr(player.position())));
        int emitted = 0;
        for (TargetTrail trail : nearest) {
            for (TracePoint point : trail.points) {
                long age = now - point.createdAt();
                // Points younger than 8 ticks are held back so the trace lags behind the creature.
                // Out-of-range points are skipped and do not use up the budget.
                if (age < 8L || point.position().distanceToSqr(player.position()) > rangeSqr) { continue; }
                // Division binds before the mask, so the colour flips every 10 ticks of creation
                // time: points made at ticks 0–9 use dried blood and 10–19 the vein shadow. The
                // overload taking the player addresses the packet to this hunter.
                player.level().sendParticles(player, (point.createdAt() / 10L & 1L) == 0L ? DRIED_BLOOD : VEIN_SHADOW,
                        false, false, point.position().x, point.position().y, point.position().z,
                        1, 0.045, 0.025, 0.045, 0.001);
                emitted++;
                // The budget is shared across all trails, so near trails can exhaust it before far
                // ones are reached.
                if (emitted >= particleBudget) { return; }
            }
        }
    }

    private record TracePoint(Vec3 position, long createdAt) {}

    /**
     * lastSample is the position the next step is measured from. lastSeen is the game time of the
     * latest sampling, which trim uses.
     */
    private static final class TargetTrail {
        private Vec3 lastSample;
        private long lastSeen;
        private final Deque<TracePoint> points = new ArrayDeque<>();

        private TargetTrail(Vec3 lastSample, long lastSeen) {
            this.lastSample = lastSample;
            this.lastSeen = lastSeen;
        }
    }

    /**
     * dimension records where the trails were collected, so tickHunter can reset them after a
     * dimension change.
     */
    private static final class HunterRuntime {
        private final String dimension;
        private final Map<UUID, TargetTrail> trails = new LinkedHashMap<>();

        private HunterRuntime(String dimension) { this.dimension = dimension; }
    }

    /**
     * Per-tier scan settings. For NORMAL, a hunter scans every 10 ticks, samples up to 10 targets,
     * keeps 7 points per trail and sends at most 28 particles per scan.
     */
    private record Budget(int scanIntervalTicks, int maximumTargets, int maximumTracePoints,
                          int particlesPerScan) {
        private static Budget forNetworkBudget(NetworkBudget budget) {
            return switch (budget) {
                case LOW -> new Budget(20, 6, 5, 18);
                case NORMAL -> new Budget(10, 10, 7, 28);
                case HIGH -> new Budget(8, 14, 8, 36);
            };
        }
    }
}
