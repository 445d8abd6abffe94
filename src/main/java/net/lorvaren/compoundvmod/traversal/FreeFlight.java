/*
 * Computes per-tick velocity for inertial free flight from a FreeFlightProfile. wish turns yaw,
 * pitch and input axes into a desired velocity, and approach steps the current velocity toward it
 * with limited acceleration. step chooses among a burst, decay of leftover burst speed, idle hover
 * damping and the normal approach. turn rotates a direction by a capped angle, while takeoff and
 * bank are standalone helpers. All methods are static and return new vectors.
 */
package net.lorvaren.compoundvmod.traversal;

import net.minecraft.world.phys.Vec3;

/** Free, inertial aerial movement. */
public final class FreeFlight {
    /**
     * Equals the speed at which idle hover in step snaps to zero, since 0.004 squared is 1.6E-5.
     */
    public static final double STILL = 0.004;
    public static final double BRAKE_TRIGGER_SPEED = 0.05;
    public static final double BRAKE_DESCENT_SPEED = 0.28;

    public record Input(double forward, double strafe, double vertical, boolean burst) {
        public static final Input IDLE = new Input(0, 0, 0, false);
        public boolean idle() {
            return Math.abs(forward) < 0.001D && Math.abs(strafe) < 0.001D
                && Math.abs(vertical) < 0.001D;
        }
    }

    private FreeFlight() {}

    public static Vec3 look(float yaw, float pitch) {
        // Degrees follow Minecraft's convention: yaw 0 and pitch 0 give (0, 0, 1), yaw 90 gives
        // (−1, 0, 0), and pitch 90 points straight down.
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        return new Vec3(-Math.sin(yawRad) * Math.cos(pitchRad),
            -Math.sin(pitchRad), Math.cos(yawRad) * Math.cos(pitchRad));
    }

    public static Vec3 wish(FreeFlightProfile profile, Input input, float yaw, float pitch) {
        double yawRad = Math.toRadians(yaw);
        // Horizontal side axis for the yaw; yaw 0 gives (−1, 0, 0).
        Vec3 right = new Vec3(-Math.cos(yawRad), 0, -Math.sin(yawRad));
        // Only part of the pitch carries over into the forward direction.
        Vec3 forward = look(yaw, (float) (pitch * profile.pitchFollow()));
        // With pitchFollow 0.85, a 40° pitch steers at 34°. Normalizing after the sum keeps
        // diagonal input from flying faster than a single axis.
        Vec3 direction = forward.scale(input.forward()).add(right.scale(input.strafe()))
            .add(0, input.vertical(), 0);
        if (direction.lengthSqr() < 1.0E-6) return Vec3.ZERO;
        direction = direction.normalize();
        // Pure vertical input moves at vertical speed, anything else at flight speed.
        double speed = Math.abs(input.forward()) < 0.001D && Math.abs(input.strafe()) < 0.001D
            ? profile.verticalSpeed() : profile.flightSpeed();
        return direction.scale(speed);
    }

    public static Vec3 step(FreeFlightProfile profile, Vec3 velocity, Input input,
                            float yaw, float pitch) {
        // A burst needs forward input; burst while only strafing or backing falls through to
        // normal movement.
        if (input.burst() && input.forward() > 0) return burst(profile, velocity, yaw, pitch);
        double speed = velocity.length();
        // Above 1.05 × flightSpeed the velocity is leftover burst, losing burstExitBraking per
        // tick down to flightSpeed: HOMELANDER at 3.20 takes seven ticks to reach 0.95.
        if (speed > profile.flightSpeed() * 1.05) {
            Vec3 heading = velocity.scale(1 / speed);
            double next = Math.max(profile.flightSpeed(), speed - profile.burstExitBraking());
            Vec3 wish = wish(profile, input, yaw, pitch);
            if (wish.lengthSqr() > 1.0E-6) {
                // Leftover burst momentum slows down and bends toward the wished direction.
                heading = turn(heading, wish.normalize(), profile.turnSlow() * 0.5);
            }
            return heading.scale(next);
        }
        if (input.idle()) {
            // Idle hover shrinks velocity by hoverDamping each tick and snaps to zero below speed
            // 0.004.
            Vec3 damped = velocity.scale(profile.hoverDamping());
            return damped.lengthSqr() < 1.6E-5 ? Vec3.ZERO : damped;
        }
        return approach(profile, velocity, wish(profile, input, yaw, pitch));
    }

    public static Vec3 approach(FreeFlightProfile profile, Vec3 velocity, Vec3 wish) {
        Vec3 delta = wish.subtract(velocity);
        double length = delta.length();
        if (length < 1.0E-9) return wish;
        double speed = velocity.length();
        // against is the cosine between the needed change and the reverse of current motion: 1
        // when stopping, 0 for a sideways change.
        double against = speed < 1.0E-6 ? 0
            : -delta.dot(velocity) / (length * speed);
        // HOMELANDER moving at (0.95, 0, 0) toward zero has against 1 and limit 0.24, leaving
        // 0.71; a purely sideways change uses 0.12.
        double limit = profile.acceleration() + (profile.braking() - profile.acceleration())
            * Math.clamp(against, 0, 1);
        return length <= limit ? wish : velocity.add(delta.scale(limit / length));
    }

    public static Vec3 brakeDescent(FreeFlightProfile profile, Vec3 velocity) {
        // Descent speed is capped at both 0.28 and the profile's verticalSpeed.
        double descent = Math.min(BRAKE_DESCENT_SPEED, profile.verticalSpeed());
        return approach(profile, velocity, new Vec3(0, -descent, 0));
    }

    private static Vec3 burst(FreeFlightProfile profile, Vec3 velocity, float yaw, float pitch) {
        Vec3 aim = look(yaw, pitch);
        double speed = velocity.length();
        Vec3 heading = speed < 0.05 ? aim : velocity.scale(1 / speed);
        // Turn rate blends from turnSlow at rest to turnFast at burstSpeed.
        double fraction = Math.clamp(speed / profile.burstSpeed(), 0, 1);
        heading = turn(heading, aim, profile.turnSlow()
            + (profile.turnFast() - profile.turnSlow()) * fraction);
        double alignment = heading.dot(aim);
        // The target runs from 75% of burstSpeed when heading is perpendicular or opposite to aim
        // up to 100% when aligned.
        double target = profile.burstSpeed() * (0.75 + 0.25 * Math.max(0, alignment));
        double next = speed + Math.clamp(target - speed, -profile.burstExitBraking(),
            profile.burstAcceleration());
        return heading.scale(Math.max(0, next));
    }

    public static Vec3 turn(Vec3 from, Vec3 to, double maxAngle) {
        double cos = Math.clamp(from.dot(to), -1, 1);
        double angle = Math.acos(cos);
        // A target within maxAngle is returned as is; from and to are expected to be unit vectors.
        if (angle <= maxAngle || angle < 1.0E-6) return to;
        Vec3 axis = from.cross(to);
        // Opposite vectors give no cross product, so the axis comes from a cross with up, or is X
        // when from is vertical.
        if (axis.lengthSqr() < 1.0E-10) {
            axis = from.cross(new Vec3(0, 1, 0));
            if (axis.lengthSqr() < 1.0E-10) axis = new Vec3(1, 0, 0);
        }
        axis = axis.normalize();
        return from.scale(Math.cos(maxAngle)).add(axis.cross(from).scale(Math.sin(maxAngle)))
            .add(axis.scale(axis.dot(from) * (1 - Math.cos(maxAngle))))
            .normalize();
    }

    /** Halves horizontal velocity and lifts vertical velocity to at least {@code lift}. */
    public static Vec3 takeoff(Vec3 velocity, double lift) {
        return new Vec3(velocity.x * 0.5D, Math.max(velocity.y, lift), velocity.z * 0.5D);
    }

    /** Roll amount in [-1, 1] from the horizontal turn between two velocities. */
    public static double bank(Vec3 previous, Vec3 next, double referenceSpeed) {
        double speed = next.horizontalDistance();
        if (speed < 0.001 || previous.horizontalDistance() < 0.001) return 0;
        Vec3 heading = new Vec3(next.x / speed, 0, next.z / speed);
        Vec3 change = next.subtract(previous);
        // sideways is the change projected on the horizontal perpendicular of the new heading.
        double sideways = change.x * -heading.z + change.z * heading.x;
        // With referenceSpeed 1.0 the divisor is 0.12, so a sideways change of 0.06 at horizontal
        // speed 0.5 gives 0.5 × 0.5 = 0.25.
        return Math.clamp(sideways / Math.max(0.05D, referenceSpeed * 0.12D)
            * Math.min(1, speed / referenceSpeed), -1, 1);
    }
}
