package net.lorvaren.compoundvmod.combat.aim;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * An offset aiming frame: the camera ray keeps the look direction but starts from a
 * pivot shifted sideways and upward from the eye, and the shot from the source
 * converges on whatever that ray strikes.
 */
public final class AimFrame {
    public static final double MAX_LATERAL = 1.1;
    public static final double MIN_VERTICAL = -0.25;
    public static final double MAX_VERTICAL = 0.6;

    private static final double MIN_CONVERGE_DISTANCE = 0.75;
    private static final double MIN_CONVERGE_DOT = 0.35;

    public record Ray(Vec3 origin, Vec3 direction) {
        public Vec3 at(double distance) {
            return origin.add(direction.scale(distance));
        }
    }

    public record Solution(
            Ray camera,             // clipped pivot, look direction
            Vec3 target,            // what the camera ray strikes
            Entity targetEntity,    // hit living body, or null for ground/none
            Vec3 source,            // detonation or projectile origin
            Vec3 direction          // source -> target
    ) {
    }

    /**
     * The point where the camera ray reaches a body or surface, the body hit (or null),
     * and whether a block was struck with no body in front of it.
     */
    public record Target(Vec3 point, LivingEntity entity, boolean surface) {
    }

    private AimFrame() {
    }

    /** Horizontal right vector in world space for the given yaw; yaw zero gives -X. */
    public static Vec3 right(float yawDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        return new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw));
    }

    /** The camera pivot offset laterally to the right and vertically above the eye. */
    public static Vec3 pivot(Vec3 eye, float yawDegrees, double lateral, double vertical) {
        return eye.add(right(yawDegrees).scale(clampLateral(lateral))).add(0.0, clampVertical(vertical), 0.0);
    }

    public static Ray cameraRay(Vec3 eye, Vec3 look, float yawDegrees, double lateral, double vertical) {
        // A zero-length look would normalize to NaN, so a fixed +Z direction stands in.
        Vec3 direction = look.lengthSqr() < 1.0e-8 ? new Vec3(0.0, 0.0, 1.0) : look.normalize();
        return new Ray(pivot(eye, yawDegrees, lateral, vertical), direction);
    }

    /**
     * Clips from the eye toward the pivot so a pivot embedded in a wall is pulled back
     * short of it instead of ending up on the far side.
     */
    public static Vec3 safePivot(Level level, Entity viewer, Vec3 eye, Vec3 pivot) {
        Vec3 travel = pivot.subtract(eye);
        double length = travel.length();
        if (length < 1.0e-4) {
            return eye;
        }
        // The clip runs 0.15 past the pivot so a wall just beyond it still registers and the pivot
        // keeps the same margin from it.
        BlockHitResult hit = level.clip(new ClipContext(eye, pivot.add(travel.scale(0.15 / length)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer));
        if (hit.getType() != HitResult.Type.BLOCK) {
            return pivot;
        }
        // Backs off 0.15 from the hit so the pivot sits in front of the surface; a hit closer than
        // that leaves the pivot at the eye.
        double clearance = eye.distanceTo(hit.getLocation()) - 0.15;
        // The clearance is capped at the full travel length, so the pivot never moves past where
        // it was requested.
        return eye.add(travel.scale(Math.min(length, Math.max(0.0, clearance)) / length));
    }

    public static double clampLateral(double blocks) {
        // NaN or infinite offsets become zero instead of poisoning the pivot position.
        return Double.isFinite(blocks) ? Math.clamp(blocks, -MAX_LATERAL, MAX_LATERAL) : 0.0;
    }

    public static double clampVertical(double blocks) {
        return Double.isFinite(blocks) ? Math.clamp(blocks, MIN_VERTICAL, MAX_VERTICAL) : 0.0;
    }

    /**
     * Direction from the source to the target. A target too close to the source, or
     * too far off the look direction, falls back to the plain look direction.
     */
    public static Vec3 converge(Vec3 source, Vec3 target, Vec3 look) {
        Vec3 fallback = look.lengthSqr() < 1.0e-8 ? new Vec3(0.0, 0.0, 1.0) : look.normalize();
        Vec3 toward = target.subtract(source);
        double distance = toward.length();
        // Below 0.75 blocks the source-to-target direction swings wildly with tiny position
        // changes, so the look direction is used instead.
        if (!Double.isFinite(distance) || distance < MIN_CONVERGE_DISTANCE) {
            return fallback;
        }
        Vec3 direction = toward.scale(1.0 / distance);
        // A dot below 0.35 means more than about 70 degrees off the look, such as a target beside
        // or behind the source.
        return direction.dot(fallback) < MIN_CONVERGE_DOT ? fallback : direction;
    }

    /**
     * Truncates the search at a clipped block, then returns the body nearest the ray
     * origin. A body wins only if it is nearer than the block, so a target behind a
     * wall is not acquired.
     */
    public static Target target(Level level, Entity shooter, Ray ray, double range, double inflate, Predicate<? super LivingEntity> valid) {
        Vec3 end = ray.at(range);
        BlockHitResult block = level.clip(new ClipContext(ray.origin(), end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
        Vec3 surface = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : end;
        // The block hit, or the full-range end point, is the bar a body must beat to count.
        double bestDistanceSq = ray.origin().distanceToSqr(surface);

        LivingEntity best = null;
        Vec3 bestPoint = surface;
        // The box is grown by one block so bodies whose boxes only graze the ray segment are still
        // fetched.
        AABB span = new AABB(ray.origin(), surface).inflate(1.0);
        List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class, span,
                entity -> entity != shooter && entity.isAlive() && !entity.isSpectator() && !entity.isInvisible() && valid.test(entity));
        for (LivingEntity candidate : candidates) {
            // Inflating the hitbox makes thin or fast bodies easier to hit; the clip stops at the
            // surface so bodies behind it never intersect.
            Optional<Vec3> hit = candidate.getBoundingBox().inflate(inflate).clip(ray.origin(), surface);
            if (hit.isEmpty()) continue;
            double distanceSq = ray.origin().distanceToSqr(hit.get());
            if (distanceSq < bestDistanceSq) {
                bestDistanceSq = distanceSq;
                best = candidate;
                bestPoint = hit.get();
            }
        }
        // Surface is true only when a block was struck and no body was nearer.
        return new Target(bestPoint, best, block.getType() == HitResult.Type.BLOCK && best == null);
    }

    public static Solution solve(Level level, Entity shooter, Vec3 eye, Vec3 look, float yawDegrees, double lateral, double vertical, Vec3 source, double range, double inflate, Predicate<? super LivingEntity> valid) {
        Ray requested = cameraRay(eye, look, yawDegrees, lateral, vertical);
        // Only the origin is clipped; the direction stays the look direction so aim matches the
        // view.
        Ray camera = new Ray(safePivot(level, shooter, eye, requested.origin()), requested.direction());
        Target target = target(level, shooter, camera, range, inflate, valid);
        return new Solution(camera, target.point(), target.entity(), source, converge(source, target.point(), camera.direction()));
    }
}
