/*
 * Runs a server-side homing missile salvo for one player. start() clamps the requested count and
 * locks up to eight visible hostile mobs ahead of the player's look. Each tick() launches the
 * missiles that are due, in staggered groups of four. It then steers every missile in flight
 * toward a locked or reacquired target and sweeps its step for mob and block hits. The results
 * become one NeonMissilePayload, while impacts go to the caller's Consumer and each launch runs
 * the effects Runnable. The pending count, launch index, elapsed ticks and flying list persist
 * between ticks, so start() must precede tick() and clear() drops everything at once.
 */
package net.lorvaren.compoundvmod.neon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.lorvaren.compoundvmod.network.NeonMissilePayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class NeonMissileSalvo {
    /**
     * Age limit in updates: once a missile's age passes 70, it sends a state 4 entry and is
     * removed.
     */
    private static final int LIFE = 70;

    public record Impact(Vec3 position, Mob target, Vec3 direction) {
    }

    /**
     * Mutable flight state for one missile. lane is a fixed offset that fans the missiles apart.
     * Once lost is set, the missile neither steers nor reacquires and just flies straight until it
     * hits something or expires.
     */
    private static final class Missile {
        final int id;
        final int index;
        final int hand;
        Vec3 pos;
        Vec3 velocity;
        final Vec3 lane;
        UUID target;
        int age;
        boolean lost;

        Missile(int id, int index, int hand, Vec3 pos, Vec3 velocity, Vec3 lane, UUID target) {
            this.id = id;
            this.index = index;
            this.hand = hand;
            this.pos = pos;
            this.velocity = velocity;
            this.lane = lane;
            this.target = target;
        }
    }

    /**
     * Missiles in flight; the launch loop never lets this grow past 16.
     */
    private final List<Missile> flying = new ArrayList<>();
    /**
     * Target UUIDs chosen at start(); missiles take them round-robin by launch index.
     */
    private final List<UUID> lock = new ArrayList<>();
    private int pending;
    private int launched;
    /**
     * Ticks since start(), compared against launchTick() to decide which missiles are due.
     */
    private int elapsed;
    /**
     * Missile id counter; neither start() nor clear() resets it, so ids stay distinct across
     * salvos of this instance.
     */
    private int serial;
    /**
     * Count to report in the next payload's initial field; -1 means there is nothing to announce.
     */
    private int announce = -1;

    /**
     * Example: a count of 20 becomes 12 and -3 becomes 0. The flying list is not cleared, so
     * missiles from an earlier salvo keep flying and count toward the 16-missile cap. Targets are
     * searched in a 48-block box around the eye.
     */
    public void start(ServerPlayer owner, int count) {
        pending = Math.clamp(count, 0, 12);
        elapsed = launched = 0;
        lock.clear();

        for (Mob target : targets(owner, owner.getEyePosition(), 48.0D, owner.getLookAngle())) {
            lock.add(target.getUUID());
        }
        announce = pending;
    }

    /**
     * Includes missiles still waiting to launch, not only those in flight.
     */
    public int activeCount() {
        return pending + flying.size();
    }

    public boolean locked() {
        return !lock.isEmpty();
    }

    public void clear() {
        pending = 0;
        flying.clear();
        lock.clear();
        announce = -1;
    }

    /**
     * Groups of four launch every 6 ticks, with offsets 0, 2, 4 and 4 inside a group, because
     * index % 4 == 3 also falls to 4. Example: index 7 is group 1, slot 3, giving 6 + 4 = 10.
     */
    public static int launchTick(int index) {
        int group = index / 4;
        int inGroup = index % 4;
        int stagger = inGroup == 0 ? 0 : inGroup == 1 ? 2 : 4;
        return group * 6 + stagger;
    }

    /**
     * Slots 1 and 3 of each group get hand 1; slots 0 and 2 get hand 0.
     */
    public static int hand(int index) {
        return index % 4 == 1 || index % 4 == 3 ? 1 : 0;
    }

    /**
     * Builds a horizontal right vector from the look, falling back to +Z when the look is near
     * vertical. side flips sign every group of four. Example: index 7 is slot 3 with side -1,
     * giving right * -1.5 plus up * -0.3.
     */
    public static Vec3 lane(int index, Vec3 look) {
        Vec3 flat = new Vec3(look.x, 0.0D, look.z);
        flat = flat.lengthSqr() < 1.0E-4D ? new Vec3(0.0D, 0.0D, 1.0D) : flat.normalize();
        Vec3 right = new Vec3(-flat.z, 0.0D, flat.x);
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        double side = index / 4 % 2 == 0 ? 1.0D : -1.0D;
        return switch (index % 4) {
            case 0 -> right.scale(-1.0D).add(up.scale(0.25D));
            case 1 -> right.add(up.scale(0.25D));
            case 2 -> up.scale(1.10D).add(right.scale(-0.20D * side));
            default -> right.scale(1.50D * side).add(up.scale(-0.30D));
        };
    }

    /**
     * Near the target, the cap and acceleration rise, and the evil profile raises both further.
     * Example: current 1.1 at age 10, not terminal, gives min(1.15, 1.2) = 1.15.
     */
    public static double speed(double current, int age, boolean terminal, boolean evil) {
        double cap = terminal ? (evil ? 2.00D : 1.75D) : 1.15D;
        double acceleration = age <= 3 ? 0.030D : terminal ? (evil ? 0.22D : 0.16D) : 0.10D;
        return Math.min(cap, current + acceleration);
    }

    /**
     * The value is passed as the rate to NeonSurfaceMotion.turn. The good profile gets the lower
     * value in both phases.
     */
    public static double turnRate(int age, boolean terminal, boolean good) {
        if (age <= 3) {
            return 0.050D;
        }
        return terminal ? (good ? 0.240D : 0.300D) : (good ? 0.150D : 0.190D);
    }

    /**
     * Runs in a fixed order: resolve the announced lock, launch due missiles, advance elapsed,
     * then update every missile. Returns null when there is nothing to send.
     */
    public NeonMissilePayload tick(
            ServerPlayer owner,
            int karma,
            Consumer<Impact> impact,
            Runnable launchFx
    ) {
        NeonKarma.Profile profile = NeonKarma.of(karma);
        List<NeonMissilePayload.Entry> entries = new ArrayList<>();
        List<Integer> freshLock = new ArrayList<>();
        // Lock UUIDs are resolved to network entity ids only on the first tick after start();
        // resetting announce makes later ticks report 0.
        int initial = announce > 0 ? announce : 0;
        if (announce > 0) {
            for (UUID id : lock) {
                if (owner.level().getEntity(id) instanceof Mob target) {
                    freshLock.add(target.getId());
                }
            }
        }
        announce = -1;

        // elapsed is incremented after this loop, so index 0 launches on the first tick and index
        // 1 launches when elapsed is 2. If the 16-missile cap blocks a launch, the schedule does
        // not shift, and the delayed missiles burst out once room opens.
        while (pending > 0 && launchTick(launched) <= elapsed && flying.size() < 16) {
            int index = launched++;
            pending--;
            Vec3 eye = owner.getEyePosition();
            Vec3 look = owner.getLookAngle();
            int hand = hand(index);
            Vec3 flat = new Vec3(look.x, 0.0D, look.z);
            flat = flat.lengthSqr() < 1.0E-4D ? new Vec3(0.0D, 0.0D, 1.0D) : flat.normalize();
            // Flipped so that hand 0 spawns on the player's left. The origin sits 0.3 forward,
            // 0.42 sideways and 0.28 down from the eye.
            Vec3 right = new Vec3(-flat.z, 0.0D, flat.x).scale(hand == 0 ? -1.0D : 1.0D);
            Vec3 origin = eye.add(look.scale(0.30D)).add(right.scale(0.42D)).add(0.0D, -0.28D, 0.0D);
            Vec3 lane = lane(index, look);
            Vec3 initialDirection = look.add(right.scale(0.55D)).add(lane.scale(0.25D)).normalize();
            Vec3 velocity = initialDirection.scale(0.32D);
            // Example: index 5 with three locked targets takes lock[2]. With no lock, the target
            // stays null and the missile relies on reacquiring.
            UUID target = lock.isEmpty() ? null : lock.get(index % lock.size());
            Missile missile = new Missile(serial++, index, hand, origin, velocity, lane, target);
            flying.add(missile);
            // State 1 marks a launch entry; the zero normal is unused for this state.
            entries.add(new NeonMissilePayload.Entry(
                    missile.id,
                    1,
                    hand,
                    targetId(owner, target),
                    origin,
                    velocity,
                    Vec3.ZERO
            ));
            launchFx.run();
        }
        elapsed++;

        flying.removeIf(missile -> {
            // Missiles launched this tick already sent their launch entry.
            if (missile.age == 0 && entries.stream().anyMatch(entry -> entry.id() == missile.id)) {
                missile.age++;
                return false;
            }
            // Age counts updates, so the check below removes the missile on its 71st update.
            missile.age++;
            if (missile.age > LIFE) {
                entries.add(entry(missile, 4, -1, Vec3.ZERO));
                return true;
            }

            // The target is re-resolved every tick, and a missing or no-longer-valid mob becomes
            // null.
            Mob target = missile.target == null ? null
                    : owner.level().getEntity(missile.target) instanceof Mob mob && valid(owner, mob) ? mob
                    : null;
            // Retargets only every fourth age tick, within 12 blocks and in a cone around the
            // current velocity, taking the best-ranked mob.
            if (target == null && !missile.lost && missile.age % 4 == 0) {
                List<Mob> found = targets(owner, missile.pos, 12.0D, missile.velocity);
                target = found.isEmpty() ? null : found.getFirst();
                missile.target = target == null ? null : target.getUUID();
            }

            double length = missile.velocity.length();
            boolean terminal = false;
            if (target != null && !missile.lost) {
                // Aims at 55% of body height and leads the target. time is distance over speed,
                // with speed floored at 0.3 and time clamped to 0..12. Vertical target motion
                // counts only 30%. Example: distance 6 at speed 1.0 gives time 6, so the lead is
                // 4.8 ticks of target motion.
                Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
                double distance = center.distanceTo(missile.pos);
                double time = Math.clamp(distance / Math.max(0.30D, length), 0.0D, 12.0D);
                center = center.add(target.getDeltaMovement().multiply(1.0D, 0.30D, 1.0D).scale(time * 0.80D));
                terminal = distance < 5.50D;
                // The lane offset fades from full strength at 12 or more blocks to zero at 2
                // blocks. Example: distance 7 gives 0.5, so the aim shifts by lane * 1.1.
                double curve = Math.clamp((distance - 2.0D) / 10.0D, 0.0D, 1.0D);
                Vec3 desired = center.add(missile.lane.scale(curve * 2.20D)).subtract(missile.pos);
                // Overshoot check: within 3 blocks, if the velocity points away from the aim point
                // (dot below -0.2), the missile is marked lost instead of turning back.
                if (distance < 3.0D && missile.velocity.normalize().dot(desired.normalize()) < -0.20D) {
                    missile.lost = true;
                } else {
                    missile.velocity = NeonSurfaceMotion.turn(
                            missile.velocity,
                            desired,
                            turnRate(missile.age, terminal, profile.good())
                    ).scale(speed(length, missile.age, terminal, profile.evil()));
                }
            }
            // Missiles that are not homing keep their heading and accelerate with the non-terminal
            // speed.
            if (target == null || missile.lost) {
                missile.velocity = missile.velocity.normalize()
                        .scale(speed(length, missile.age, false, profile.evil()));
            }

            // Sweeps the step from pos to next against block colliders, ignoring fluids.
            Vec3 next = missile.pos.add(missile.velocity);
            BlockHitResult block = owner.level().clip(new ClipContext(
                    missile.pos,
                    next,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    owner
            ));
            Vec3 stop = block.getLocation();
            Mob hit = null;
            // nearest starts at the block stop, so mobs behind a wall are ignored. Each closer mob
            // hit shrinks stop, leaving the first hit along the segment.
            double nearest = missile.pos.distanceToSqr(stop);
            for (Mob candidate : owner.level().getEntitiesOfClass(
                    Mob.class,
                    new AABB(missile.pos, next).inflate(0.40D),
                    potential -> valid(owner, potential)
            )) {
                Optional<Vec3> clipped = candidate.getBoundingBox()
                        .inflate(0.22D)
                        .clip(missile.pos, stop);
                if (clipped.isPresent() && missile.pos.distanceToSqr(clipped.get()) <= nearest) {
                    nearest = missile.pos.distanceToSqr(clipped.get());
                    hit = candidate;
                    stop = clipped.get();
                }
            }

            // A mob hit wins over a block hit. It sends state 2 with the mob's entity id and
            // reports the mob to the impact consumer.
            if (hit != null) {
                missile.pos = stop;
                entries.add(entry(missile, 2, hit.getId(), Vec3.ZERO));
                impact.accept(new Impact(stop, hit, missile.velocity.normalize()));
                return true;
            }
            // A block hit sends state 3 with the hit face's normal and reports an impact with no
            // mob.
            if (block.getType() == HitResult.Type.BLOCK) {
                missile.pos = stop;
                entries.add(entry(
                        missile,
                        3,
                        -1,
                        Vec3.atLowerCornerOf(block.getDirection().getUnitVec3i())
                ));
                impact.accept(new Impact(stop, null, missile.velocity.normalize()));
                return true;
            }

            // State 0 means still in flight and carries the current target id, or -1.
            missile.pos = next;
            entries.add(entry(missile, 0, targetId(owner, missile.target), Vec3.ZERO));
            return false;
        });

        // Returns null while missiles are only waiting to launch and no announcement is due.
        if (entries.isEmpty() && initial == 0) {
            return null;
        }
        return new NeonMissilePayload(
                owner.getId(),
                karma,
                initial,
                freshLock.size() > 16 ? freshLock.subList(0, 16) : freshLock,
                entries
        );
    }

    /**
     * Snapshots the missile's current position and velocity after this tick's update.
     */
    private static NeonMissilePayload.Entry entry(
            Missile missile,
            int state,
            int targetId,
            Vec3 normal
    ) {
        return new NeonMissilePayload.Entry(
                missile.id,
                state,
                missile.hand,
                targetId,
                missile.pos,
                missile.velocity,
                normal
        );
    }

    /**
     * Returns -1 when there is no target or the UUID does not resolve to a Mob in the owner's
     * level.
     */
    private static int targetId(ServerPlayer owner, UUID target) {
        return target != null && owner.level().getEntity(target) instanceof Mob mob ? mob.getId() : -1;
    }

    /**
     * Used both for lock-on and for every hit sweep, so allied, dead or non-hostile mobs are never
     * struck.
     */
    private static boolean valid(ServerPlayer owner, Mob candidate) {
        return candidate.isAlive()
                && candidate instanceof Enemy
                && !owner.isAlliedTo(candidate)
                && !candidate.isSpectator();
    }

    /**
     * Searches a cube of half-size range, not a sphere. A candidate needs line of sight from the
     * owner, not the missile, and must lie within the cone where dot > 0.35. A near-zero direction
     * falls back to the owner's look.
     */
    private static List<Mob> targets(
            ServerPlayer owner,
            Vec3 origin,
            double range,
            Vec3 direction
    ) {
        Vec3 forward = direction.lengthSqr() < 1.0E-6D ? owner.getLookAngle() : direction.normalize();
        return owner.level().getEntitiesOfClass(
                        Mob.class,
                        new AABB(origin, origin).inflate(range),
                        candidate -> valid(owner, candidate)
                                && owner.hasLineOfSight(candidate)
                                && candidate.position().add(0.0D, candidate.getBbHeight() * 0.50D, 0.0D)
                                .subtract(origin)
                                .normalize()
                                .dot(forward) > 0.35D
                ).stream()
                .sorted(Comparator.comparingDouble(candidate -> {
                    // Ranks angular deviation, weighted 20, plus distance. Example: a mob 10
                    // blocks dead ahead scores 10, while one 4 blocks away at dot 0.6 scores 8 + 4
                    // = 12, so the centered mob ranks first.
                    Vec3 delta = candidate.position().add(0.0D, candidate.getBbHeight() * 0.50D, 0.0D)
                            .subtract(origin);
                    return (1.0D - delta.normalize().dot(forward)) * 20.0D + delta.length();
                }))
                .limit(8L)
                .toList();
    }
}
