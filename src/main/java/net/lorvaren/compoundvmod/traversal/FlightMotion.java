/*
 * Integrates one tick of steered high-speed flight for a FlightProfile. The current velocity
 * rotates toward the wanted direction at a turn rate that depends on speed, and its length moves
 * toward a target speed by thrust or decays by drag. Bank and acceleration are derived for
 * display. ConduitTraversal keeps one instance per session and calls collide before tick when the
 * player hits something.
 */
package net.lorvaren.compoundvmod.traversal;

import net.minecraft.world.phys.Vec3;

/** High-speed flight motion with velocity, bank and acceleration state. */
public final class FlightMotion {
    private Vec3 velocity;
    private double bank;
    private double acceleration;

    public FlightMotion(Vec3 initial) { this.velocity = initial; }

    public Vec3 velocity() { return velocity; }
    public double bank() { return bank; }
    public double acceleration() { return acceleration; }
    public void velocity(Vec3 actual) { velocity = actual; }
    public void push(Vec3 impulse) { velocity = velocity.add(impulse); }

    /** Advances one tick toward the desired direction and returns the new velocity. */
    public Vec3 tick(Vec3 desired, FlightProfile profile, double cruise, boolean powered,
                     boolean boost, boolean brake) {
        // fraction is 0 at rest and 1 at maxSpeed or above; turn rate, bank and turning loss all
        // scale with it.
        double speed = velocity.length();
        double fraction = Math.min(1, speed / profile.maxSpeed());
        Vec3 aim = desired.lengthSqr() < 1.0E-8 ? new Vec3(0, 0, 1) : desired.normalize();
        // Below 0.015 the direction of motion is unreliable, so the aim serves as heading.
        Vec3 heading = speed < 0.015 ? aim : velocity.scale(1 / speed);
        double angle = Math.acos(Math.clamp(heading.dot(aim), -1, 1));
        Vec3 axis = heading.cross(aim);
        // Parallel or opposite heading and aim give no cross product, so the axis becomes the part
        // of world up perpendicular to heading, or the X axis when heading is vertical.
        if (axis.lengthSqr() < 1.0E-8) axis = new Vec3(0, 1, 0).subtract(heading.scale(heading.y));
        if (axis.lengthSqr() < 1.0E-8) axis = new Vec3(1, 0, 0);
        axis = axis.normalize();
        // Turn rate blends from lowTurnRate at rest to highTurnRate at max speed and never
        // overshoots the remaining angle.
        double turn = Math.min(angle, profile.lowTurnRate()
            + (profile.highTurnRate() - profile.lowTurnRate()) * fraction);
        // Rodrigues rotation of heading about axis by turn radians.
        Vec3 rotated = heading.scale(Math.cos(turn))
            .add(axis.cross(heading).scale(Math.sin(turn)))
            .add(axis.scale(axis.dot(heading) * (1 - Math.cos(turn))));
        // Climbing lowers and diving raises the target: VIDEO at cruise 1.0 aiming 0.5 upward
        // gives 1.0 × (1 − 0.5 × 0.28) = 0.86.
        double target = (boost ? profile.boostSpeed() : cruise)
            * (1 - Math.max(0, aim.y) * profile.climbPenalty() + Math.max(0, -aim.y) * profile.diveBonus());
        // With thrust, speed rises by at most acceleration (less when climbing) and falls by at
        // most 1.5 × acceleration: VIDEO at 0.5 aiming 0.5 up gains 0.075 × 0.75 = 0.05625.
        // Without thrust, or when braking, speed decays by drag or by 19%.
        double next = powered && !brake
            ? speed + Math.clamp(target - speed, -profile.acceleration() * 1.5,
            profile.acceleration() * (1 - Math.max(0, aim.y) * 0.5 + Math.max(0, -aim.y) * 0.4))
            : speed * (1 - (brake ? 0.19 : profile.drag()));
        // Turning costs up to 3.5% of speed per tick, more for sharper turns at higher speed.
        next *= 1 - Math.min(0.035, angle * fraction * 0.009);
        acceleration = next - speed;
        // The vertical part of the turn's cross product, divided by the full turn rate, gives a
        // signed yaw fraction.
        double steering = heading.cross(rotated).y
            / Math.max(0.001, profile.lowTurnRate()
            + (profile.highTurnRate() - profile.lowTurnRate()) * fraction);
        // Bank eases 18% of the way per tick toward the clamped target, which smooths roll.
        bank += (Math.clamp(steering * fraction * profile.bankStrength(), -1, 1) - bank) * 0.18;
        velocity = rotated.normalize().scale(Math.max(0, next));
        return velocity;
    }

    public void collide(FlightProfile profile) {
        // A response of 0 stops dead and 1 keeps full speed; VIDEO keeps 28%.
        velocity = velocity.scale(profile.collisionResponse());
    }
}
