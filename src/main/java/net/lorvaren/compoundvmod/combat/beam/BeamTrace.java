package net.lorvaren.compoundvmod.combat.beam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.lorvaren.compoundvmod.combat.aim.AimFrame;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The cast result of a beam.
 *
 * <p>{@code target} is where the reticle aimed; {@code end} is where the ray stopped: a blocker, a
 * struck entity, a clash point or the full range.
 */
public record BeamTrace(
        Vec3 source,
        // Where the reticle aimed.
        Vec3 target,
        Vec3 end,
        Vec3 direction,
        Hit hit,
        Vec3 normal,
        LivingEntity entity,
        BlockHitResult block,
        // Every living body crossing the corridor, nearest first. Only populated when the cast
        // swept a radius; point casts carry an empty list.
        List<LivingEntity> swept
) {
    public enum Hit {
        NONE(0),
        BLOCK(1),
        ENTITY(2),
        /** The beam was cut at a clash point: {@link #end} is that point. */
        CLASH(3);

        public final int id;

        Hit(int id) {
            this.id = id;
        }

        public static Hit byId(int id) {
            for (Hit hit : values()) {
                if (hit.id == id) {
                    return hit;
                }
            }
            return NONE;
        }
    }

    public double length() {
        return source.distanceTo(end);
    }

    /** The trace of this beam truncated at a clash point. */
    public BeamTrace clashAt(Vec3 point) {
        // A clash carries no entity, block or swept bodies, and its normal faces back toward the
        // source.
        return new BeamTrace(source, target, point, direction, Hit.CLASH, direction.scale(-1.0D), null, null, List.of());
    }

    /**
     * Casts a beam from an aim solution up to the given range, stopping at blocks and, for a
     * pin-thin ray, at the nearest struck entity.
     *
     * @param inflate how much each entity box swells for the ray test.
     * @param radius  thickness of the corridor; {@code 0} for a pin-thin ray.
     * @param valid   which living bodies the beam may strike.
     */
    public static BeamTrace cast(
            Level level,
            Entity shooter,
            AimFrame.Solution aim,
            double range,
            double inflate,
            double radius,
            Predicate<? super LivingEntity> valid
    ) {
        Vec3 start = aim.source();
        Vec3 dir = aim.direction();
        Vec3 far = start.add(dir.scale(range));

        // Fluids are ignored, so the beam passes through water and lava.
        BlockHitResult block = level.clip(new ClipContext(
                start,
                far,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                shooter));

        boolean hitBlock = block.getType() == HitResult.Type.BLOCK;
        Vec3 blockEnd = hitBlock ? block.getLocation() : far;
        double blockDist = start.distanceTo(blockEnd);

        LivingEntity entity = null;
        Vec3 entityEnd = null;
        // Starts at the block distance, so only bodies in front of the blocker can become the
        // struck entity.
        double entityDist = blockDist;
        // Bodies the ray reaches, each with the distance along the ray where it is met.
        List<Swept> swept = new java.util.ArrayList<>();
        // The search box is the ray's bounds grown by radius, inflate and a one-block margin, so
        // that bodies whose centres are near the ray but whose boxes sit just outside are still
        // gathered.
        AABB searchBox = new AABB(start, blockEnd).inflate(radius + inflate + 1.0D);
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, searchBox, candidate -> candidate != shooter
                && candidate.isAlive()
                && !candidate.isSpectator()
                && valid.test(candidate))) {
            AABB box = candidate.getBoundingBox().inflate(inflate);

            Optional<Vec3> hit = box.clip(start, blockEnd);
            // A shooter standing inside a box counts as a hit at distance zero.
            if (hit.isEmpty() && !box.contains(start)) {
                // A body the box clip misses still counts for a wide beam when its centre lies
                // within the radius plus half its width of the ray axis.
                if (radius > 0.0D) {
                    Vec3 at = candidate.getBoundingBox().getCenter();
                    // The projection is clamped to the ray segment, so a body behind the start or
                    // past the blocker is measured from the nearest end.
                    double along = Math.clamp(at.subtract(start).dot(dir), 0.0D, blockDist);
                    Vec3 axis = start.add(dir.scale(along));
                    double reach = radius + candidate.getBbWidth() * 0.5D;
                    if (at.distanceToSqr(axis) <= reach * reach) {
                        swept.add(new Swept(candidate, along));
                    }
                }
                continue;
            }

            // With an empty clip here the start lies inside the box, so the hit point is the start
            // itself.
            Vec3 point = hit.orElse(start);
            double distance = start.distanceTo(point);
            if (distance < entityDist) {
                entityDist = distance;
                entity = candidate;
                entityEnd = point;
            }
            // Bodies the ray passes through are recorded at their entry distance.
            swept.add(new Swept(candidate, distance));
        }

        // Wide beams list every swept body, nearest first.
        List<LivingEntity> front = new java.util.ArrayList<>();
        if (radius > 0.0D) {
            swept.sort(java.util.Comparator.comparingDouble(Swept::distance));
            for (Swept body : swept) {
                front.add(body.body());
            }
        }

        // A pin-thin ray stops at the nearest struck body.
        if (entity != null && radius <= 0.0D) {
            return new BeamTrace(start, aim.target(), entityEnd, dir, BeamTrace.Hit.ENTITY,
                    dir.scale(-1.0D), entity, null, List.of());
        }
        // A wide beam still reports the nearest box hit as its entity, but BLOCK outranks ENTITY
        // as the hit kind.
        if (radius > 0.0D) {
            // A wide beam ends at the wall it met or at full range, not at the nearest body.
            Vec3 end = blockEnd;
            Vec3 normal = hitBlock
                    ? Vec3.atLowerCornerOf(block.getDirection().getUnitVec3i())
                    : dir.scale(-1.0D);
            return new BeamTrace(start, aim.target(), end, dir, hitBlock ? BeamTrace.Hit.BLOCK
                    : (entity != null ? BeamTrace.Hit.ENTITY : BeamTrace.Hit.NONE), normal,
                    entity, hitBlock ? block : null, List.copyOf(front));
        }
        if (hitBlock) {
            return new BeamTrace(start, aim.target(), blockEnd, dir, BeamTrace.Hit.BLOCK,
                    Vec3.atLowerCornerOf(block.getDirection().getUnitVec3i()), null, block, List.of());
        }
        return new BeamTrace(start, aim.target(), blockEnd, dir, BeamTrace.Hit.NONE, dir.scale(-1.0D), null, null, List.of());
    }

    /** A body the ray crosses, with the distance along the ray where it meets. */
    private record Swept(LivingEntity body, double distance) {
    }
}
