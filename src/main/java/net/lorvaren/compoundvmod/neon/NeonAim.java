package net.lorvaren.compoundvmod.neon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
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
 * Shared ray casting for beam powers: find what a ray strikes, and decide whether any wall lies between two points.
 */
public final class NeonAim {

    public static final double RANGE = 40.0;
    public static final double HEAVY_RANGE = 48.0;
    public static final double INFLATE = 0.08;
    public static final double HEAVY_INFLATE = 0.2;

    private NeonAim () {}

    /**
     * One body on the ray, where the ray met it, and the squared distance from the ray's start.
     */
    public record EntityHit (LivingEntity entity, Vec3 point, double distanceSqr) {
    }

    /**
     * What a ray met: every body it passes through (nearest first), the block that stopped it if any, and both ends.
     * {@link #end} is the block hit when one stops the ray and the full range otherwise.
     */
    public record Trace (Vec3 start, Vec3 end, BlockHitResult block, List<EntityHit> bodies) {

        public EntityHit first () {
            return bodies.isEmpty () ? null : bodies.getFirst ();
        }

        /**
         * The nearest body's hit point, or the end of the ray if no body was hit.
         */
        public Vec3 contact () {
            EntityHit body = first ();
            return body == null ? end : body.point ();
        }

        /**
         * A wall stopped the ray and no body was hit.
         */
        public boolean surface () {
            return first () == null && block != null;
        }

        /**
         * The normal of the block face that was hit, or zero when no block was hit.
         */
        public Vec3 normal () {
            return block == null ? Vec3.ZERO : Vec3.atLowerCornerOf (block.getDirection ().getUnitVec3i ());
        }
    }

    /**
     * Walk the ray from {@code start} along {@code direction} and collect every valid body it passes through, nearest
     * first, stopped by the first block on the way.
     */
    public static Trace trace (Level level, Entity shooter, Vec3 start, Vec3 direction, double range, double inflate, Predicate <LivingEntity> valid) {
        // A near-zero direction cannot be normalised, so it falls back to +Z instead of producing
        // NaN coordinates.
        Vec3 look = direction.lengthSqr () < 1.0e-8 ? new Vec3 (0, 0, 1) : direction.normalize ();
        Vec3 far = start.add (look.scale (range));

        /* The wall first: an entity behind it is not a target. */
        var block = level.clip (new ClipContext (start, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
        boolean blocked = block.getType () == HitResult.Type.BLOCK;
        Vec3 end = blocked ? block.getLocation () : far;

        List <EntityHit> bodies = new ArrayList <> ();
        // The search box is grown by 1.0 so bodies whose boxes only poke into the ray's bounds are
        // still found; the exact clip below filters them.
        for (LivingEntity body : level.getEntitiesOfClass (
                LivingEntity.class,
                new AABB (start, end).inflate (1.0),
                e -> e != shooter && e.isAlive () && !e.isSpectator () && valid.test (e)
        )) {
            // Inflating the box gives thin rays some slack; the clip is limited to the ray's end,
            // so nothing past the wall counts.
            var aabb = body.getBoundingBox ().inflate (inflate).clip (start, end);
            aabb.ifPresent (hit -> bodies.add (new EntityHit (body, hit, start.distanceToSqr (hit))));
        }
        // Entity queries come back in no useful order, so the list is sorted to make first() the
        // nearest body.
        bodies.sort (Comparator.comparingDouble (EntityHit::distanceSqr));
        return new Trace (start, end, blocked ? block : null, bodies);
    }

    /**
     * Traces along the aim ray, then checks the path from {@code palm} to the aimed contact. If a wall sits noticeably
     * nearer than the contact, the beam ends at that wall instead.
     */
    public static Trace converged (Level level, Entity shooter, AimFrame.Ray ray, Vec3 palm, double range, double inflate, Predicate <LivingEntity> valid) {
        Trace aimed = trace (level, shooter, ray.origin (), ray.direction (), range, inflate, valid);
        Vec3 contact = aimed.contact ();
        var wall = level.clip (new ClipContext (palm, contact, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
        // The 0.3 margin keeps a wall lying right at the contact, such as the block under the
        // aimed point, from cutting the beam short.
        if (wall.getType () == HitResult.Type.BLOCK && palm.distanceTo (wall.getLocation ()) < palm.distanceTo (contact) - 0.3) {
            // A beam stopped by the wall hits no bodies, even ones that lie between the palm and
            // that wall.
            return new Trace (palm, wall.getLocation (), wall, List.of ());
        }
        return aimed;
    }

    /**
     * Whether no block lies between the two points.
     */
    public static boolean visible (Level level, Entity viewer, Vec3 from, Vec3 to) {
        // Fluids are ignored, so water does not block line of sight.
        return level.clip (new ClipContext (from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer)).getType () == HitResult.Type.MISS;
    }
}
