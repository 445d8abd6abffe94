// Stand-in for Minecraft's ProjectileUtil: ray tests of a moving entity against blocks (Level.clip) and entity boxes.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** The first block or entity met along this tick's movement, or a miss at its end. */
    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Vec3 movement = projectile.getDeltaMovement();
        Level level = projectile.level();
        Vec3 from = projectile.position();
        Vec3 to = from.add(movement);
        HitResult blockHit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (blockHit.getType() != HitResult.Type.MISS) {
            to = blockHit.getLocation();
        }
        EntityHitResult entityHit = getEntityHitResult(projectile, from, to,
            projectile.getBoundingBox().expandTowards(movement).inflate(1.0D), filter, Double.MAX_VALUE);
        return entityHit != null ? entityHit : blockHit;
    }

    /** The nearest entity (other than the shooter) whose box the segment crosses, within maxDistanceSqr of the start. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter,
            double maxDistanceSqr) {
        double best = maxDistanceSqr;
        EntityHitResult result = null;
        for (Entity entity : shooter.level().getEntities(shooter, box, filter)) {
            // No pick-radius inflation or shared-vehicle check here, unlike Minecraft.
            AABB bounds = entity.getBoundingBox();
            if (bounds.contains(from)) {
                return new EntityHitResult(entity, from);
            }
            Optional<Vec3> clip = bounds.clip(from, to);
            if (clip.isPresent()) {
                double distance = from.distanceToSqr(clip.get());
                if (distance < best) {
                    best = distance;
                    result = new EntityHitResult(entity, clip.get());
                }
            }
        }
        return result;
    }

    /** Turns the entity part of the way (by factor) towards the direction it is moving. */
    public static void rotateTowardsMovement(Entity entity, float factor) {
        Vec3 movement = entity.getDeltaMovement();
        if (movement.lengthSqr() == 0.0D) {
            return;
        }
        double horizontal = movement.horizontalDistance();
        float yRot = (float) (Mth.atan2(movement.z, movement.x) * 180.0F / (float) Math.PI) + 90.0F;
        float xRot = (float) (Mth.atan2(horizontal, movement.y) * 180.0F / (float) Math.PI) - 90.0F;
        entity.setYRot(Mth.rotLerp(factor, entity.yRotO, yRot));
        entity.setXRot(Mth.rotLerp(factor, entity.xRotO, xRot));
    }
}
