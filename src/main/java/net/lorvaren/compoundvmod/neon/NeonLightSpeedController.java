/*
 * Runs once per call on the server to move a player across floors and walls. tick() probes nearby
 * blocks to pick a surface, which may be a wall ahead, the wall already held, an outside corner,
 * or the floor below. It then either steers the stored velocity along that surface or applies
 * airborne motion, and writes the result to the player. NeonTraversalState carries the velocity,
 * surface normal, phase and counters between calls, and NeonSurfaceMotion supplies the turning,
 * speed, fall and jump math. Gravity is switched off while on a wall and the previous flag is
 * saved; restoreGravity() and stop() put it back.
 */
package net.lorvaren.compoundvmod.neon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Server-side light-speed traversal over floors and walls, including compressed jumps and wall crests. */
public final class NeonLightSpeedController {
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final double HOP = 0.42;
    private NeonLightSpeedController() {}
    /**
     * @return true if the compressed charge was discharged to launch the player
     */
    public static boolean tick(ServerPlayer p, NeonTraversalState s, int forward, int strafe, boolean powered,
                               boolean sprint, boolean jump, boolean jumpAllowed, boolean brake) {
        Vec3 measured = p.getKnownMovement();
        // In phase 0 the stored velocity is seeded from the player's measured movement, treating
        // speeds under 0.05 as still.
        if (s.phase == 0) { s.velocity = measured.lengthSqr() < 0.0025 ? Vec3.ZERO : measured; s.normal = UP; }
        if (s.detachTicks > 0) s.detachTicks--;
        // A normal whose vertical part is below 0.7 means the player was on a wall.
        boolean wasWall = s.normal.y < 0.7; Vec3 oldNormal = s.normal;
        Vec3 look = p.getLookAngle(); Vec3 heading = new Vec3(s.velocity.x, 0, s.velocity.z).normalize();
        // With no horizontal velocity to follow, the probes fall back to the look direction.
        if (heading.lengthSqr() < 0.001) heading = new Vec3(look.x, 0, look.z).normalize();
        BlockHitResult surface = null; Vec3 origin = p.position().add(0, 0.65, 0);
        // While detachTicks is above 0, no surface is probed, so after a jump, hop or wall exit
        // the player cannot re-stick for that many calls.
        if (s.detachTicks == 0) {
            if (wasWall) surface = probe(p, origin, oldNormal.scale(-1), 0.72);
            BlockHitResult front = probe(p, origin, heading, 0.72);
            // A wall ahead is taken only when powered and pressing forward, or when already on a
            // wall, which lets the player switch to a facing wall.
            if (front != null && front.getDirection().getAxis().isHorizontal() && ((powered && forward > 0) || wasWall)) surface = front;
            if (surface == null && wasWall && forward >= 0) {
                // For an outside corner, the probe starts ahead of the player and past the old
                // wall plane and looks back, so it finds the adjoining face within 1 block.
                Vec3 around = origin.add(heading.scale(0.45)).subtract(oldNormal.scale(0.40));
                BlockHitResult corner = probe(p, around, heading.scale(-1), 0.85);
                if (corner != null && corner.getDirection().getAxis().isHorizontal() && corner.getLocation().distanceToSqr(origin) < 1.0) surface = corner;
            }
            // The floor is probed only when grounded or not rising, so an upward jump is not
            // snapped back down.
            if (surface == null && (p.onGround() || s.velocity.y <= 0))
                surface = probe(p, p.position().add(0, 0.08, 0), UP.scale(-1), p.onGround() ? 0.30 : 0.16);
        }
        // Faces pointing down are ceilings and are never used as surfaces.
        if (surface != null && surface.getDirection().getStepY() < 0) surface = null;
        boolean wall = surface != null && surface.getDirection().getAxis().isHorizontal();
        // A wall is dropped when moving under 0.22 unpowered, or under 0.30 while braking.
        if (wall && ((!powered && s.velocity.length() < 0.22) || (brake && s.velocity.length() < 0.30))) surface = null;
        // A jump with jumpAllowed stores the surface normal and starts compression; otherwise, a
        // jump on an upward face is a plain hop of HOP with 4 detach ticks.
        if (jump && s.compression == 0 && jumpAllowed && surface != null) { s.compression = 1; s.jumpNormal = Vec3.atLowerCornerOf(surface.getDirection().getUnitVec3i()); }
        else if (jump && s.compression == 0 && surface != null && surface.getDirection().getStepY() > 0) {
            restoreGravity(p, s); s.velocity = new Vec3(s.velocity.x, HOP, s.velocity.z); s.detachTicks = 4; s.phase = 5;
            s.normal = UP; s.hopped = true; apply(p, s); return false;
        }
        // Compression is set to 1 just above, so it reaches 0 in the same call and the launch
        // happens on the jump press itself, followed by 8 detach ticks.
        if (s.compression > 0 && --s.compression == 0) {
            restoreGravity(p, s); s.velocity = NeonSurfaceMotion.jump(s.velocity, s.jumpNormal); s.detachTicks = 8; s.phase = 5; s.normal = UP; apply(p, s); return true;
        }
        double before = s.velocity.length();
        if (surface == null) {
            restoreGravity(p, s); Vec3 flat = new Vec3(s.velocity.x, 0, s.velocity.z); double vertical = NeonSurfaceMotion.fall(s.velocity.y);
            // Upward motion is cancelled when a block is within that distance above the head.
            if (vertical > 0 && probe(p, p.position().add(0, p.getBbHeight() - 0.05, 0), UP, vertical + 0.05) != null) vertical = 0;
            if (wasWall) {
                Vec3 into = oldNormal.scale(-1); Vec3 above = p.position().add(0, 1.05, 0).add(into.scale(0.55));
                BlockHitResult roof = probe(p, above, UP.scale(-1), 1.20);
                // Crest over the top edge when climbing fast and the raised bounding box above the wall is clear.
                if (roof != null && roof.getDirection().getStepY() > 0 && s.velocity.y > 0.12 && !brake
                    && p.level().noCollision(p, p.getBoundingBox().move(into.scale(.55).add(0, Math.max(0, roof.getLocation().y-p.getY())+0.02, 0)))) { s.crestTicks = 4; s.crestDirection = into; }
                // Leaving a wall blocks re-attachment for 3 calls.
                s.detachTicks = 3;
            }
            // For 4 calls, the horizontal motion blends 45% toward the wall's inward direction at
            // 0.70 of the prior speed, held between 0.30 and 0.70 (a speed of 0.6 gives 0.42), and
            // the rise is limited.
            if (s.crestTicks > 0) { s.crestTicks--; flat = flat.lerp(s.crestDirection.scale(Math.min(0.70, Math.max(0.30, before*.70))), .45); vertical = Math.min(Math.max(s.velocity.y,0), Math.max(.10,s.velocity.y-.08)); }
            Vec3 desired = new Vec3(look.x, 0, look.z); desired = desired.add(new Vec3(-desired.z, 0, desired.x).scale(strafe * 0.65));
            // Air steering turns by 0.12 toward the look and strafe direction, keeps the speed,
            // and then scales it by 0.985, or 0.82 when braking.
            flat = NeonSurfaceMotion.turn(flat, desired, 0.12).scale(flat.length() * (brake ? 0.82 : 0.985));
            // After a side collision in the air, the measured movement replaces the steered one.
            if (p.horizontalCollision && !wasWall) flat = new Vec3(measured.x, 0, measured.z);
            s.velocity = new Vec3(flat.x, vertical, flat.z);
            s.phase = 5; s.normal = UP; s.bank *= 0.80f;
        } else {
            Vec3 normal = Vec3.atLowerCornerOf(surface.getDirection().getUnitVec3i()); wall = normal.y < 0.7;
            // On a floor, vertical speed is dropped; on a wall, the velocity is carried from the
            // old normal onto the new one so speed survives floor-to-wall changes.
            Vec3 carried = !wall ? new Vec3(s.velocity.x, 0, s.velocity.z) : NeonSurfaceMotion.transport(s.velocity, oldNormal, normal);
            Vec3 tangent = NeonSurfaceMotion.tangent(carried, normal); Vec3 aim = NeonSurfaceMotion.tangent(look, normal);
            // Looking almost straight into the wall gives too little in-plane aim, so the aim
            // defaults to straight up.
            if (wall && aim.lengthSqr() < 0.08) aim = UP;
            Vec3 side = wall ? aim.cross(normal).normalize() : new Vec3(-look.z, 0, look.x).normalize();
            Vec3 desired = aim.add(side.scale(strafe * 0.75)); if (desired.lengthSqr() < 0.01) desired = tangent;
            Vec3 direction = NeonSurfaceMotion.turn(tangent, desired, NeonSurfaceMotion.pivot(before));
            double speed = NeonSurfaceMotion.speed(tangent.length(), powered && (forward > 0 || strafe != 0), sprint, brake);
            // The boost adds 0.036 per level, capped at 1.48.
            if (s.boost > 0 && powered && forward > 0 && !brake) speed = Math.min(1.48, speed + 0.036 * s.boost);
            // Climbing a wall costs up to 0.025 speed, in proportion to the upward part of the
            // direction.
            if (wall) speed = Math.max(0, speed - Math.max(0, direction.y) * 0.025);
            // The bank eases 25% per call toward the signed turn amount around the normal, scaled
            // by 5 and clamped to ±1.
            s.bank += ((float) Math.clamp(tangent.normalize().cross(direction).dot(normal) * 5.0, -1.0, 1.0) - s.bank) * 0.25f;
            s.normal = normal; s.contact = surface.getLocation(); s.phase = wall ? 3 : 1;
            // The original no-gravity flag is saved only on first contact, so repeated wall calls
            // cannot overwrite it with the forced value.
            if (wall) { if (!s.ownsGravity) { s.savedGravity = p.isNoGravity(); s.ownsGravity = true; } p.setNoGravity(true);
                // A small pull into the wall keeps the next probe hitting it.
                s.velocity = direction.scale(speed).subtract(normal.scale(0.035)); }
            else { restoreGravity(p, s); s.velocity = direction.scale(speed).add(0, p.onGround() ? 0 : Math.min(0, NeonSurfaceMotion.fall(s.velocity.y)), 0); }
            p.resetFallDistance();
        }
        if (s.compression > 0) { s.phase = 4; s.velocity = s.velocity.scale(0.85); }
        s.acceleration = (float)(s.velocity.length() - before); apply(p, s); return false;
    }
    private static void apply(ServerPlayer p, NeonTraversalState s) { p.setDeltaMovement(s.velocity); p.hurtMarked = true; p.resetFallDistance(); }
    private static BlockHitResult probe(ServerPlayer p, Vec3 origin, Vec3 direction, double distance) {
        // A zero-length direction returns no hit instead of normalizing a zero vector.
        if (direction.lengthSqr() < 0.001) return null;
        BlockHitResult hit = p.level().clip(new ClipContext(origin, origin.add(direction.normalize().scale(distance)),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return hit.getType() == HitResult.Type.BLOCK ? hit : null;
    }
    public static void stop(ServerPlayer p, NeonTraversalState s) { restoreGravity(p, s); s.phase = 0; s.compression = 0; s.detachTicks = 0; s.crestTicks = 0; s.normal = UP; }
    /**
     * Gravity is only restored when this state changed it, and then the saved flag is returned.
     */
    private static void restoreGravity(ServerPlayer p, NeonTraversalState s) { if (s.ownsGravity) { p.setNoGravity(s.savedGravity); s.ownsGravity = false; } }
}
