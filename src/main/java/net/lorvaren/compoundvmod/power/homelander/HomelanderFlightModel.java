/*
 * Adapts the shared free-flight engine to the homelander profile. look, wish and step pass their
 * work to FreeFlight with the fixed PROFILE, converting the local Input record into the engine's
 * input type. takeoff and dash work on the velocity directly, and dash caps the speed of its
 * result.
 */
package net.lorvaren.compoundvmod.power.homelander;

import net.lorvaren.compoundvmod.traversal.FreeFlight;
import net.lorvaren.compoundvmod.traversal.FreeFlightProfile;
import net.minecraft.world.phys.Vec3;

public final class HomelanderFlightModel {
    public static final FreeFlightProfile PROFILE = FreeFlightProfile.HOMELANDER;
    public static final double FLIGHT_SPEED = 0.95;
    public static final double VERTICAL_SPEED = 0.72;
    public static final double BURST_SPEED = 3.20;

    public record Input(double forward, double strafe, double vertical,
                        boolean burst) {
        /**
         * Idle means every axis is within 0.001 of zero; the burst flag is not considered.
         */
        public boolean idle() {
            return Math.abs(forward) < 0.001
                    && Math.abs(strafe) < 0.001
                    && Math.abs(vertical) < 0.001;
        }

        FreeFlight.Input engine() {
            return new FreeFlight.Input(forward, strafe, vertical, burst);
        }
    }

    private HomelanderFlightModel() {
    }

    public static Vec3 look(float yaw, float pitch) {
        return FreeFlight.look(yaw, pitch);
    }

    public static Vec3 wish(Input input, float yaw, float pitch) {
        return FreeFlight.wish(PROFILE, input.engine(), yaw, pitch);
    }

    public static Vec3 step(Vec3 velocity, Input input, float yaw,
            float pitch) {
        return FreeFlight.step(PROFILE, velocity, input.engine(), yaw, pitch);
    }

    public static Vec3 takeoff(Vec3 velocity) {
        return FreeFlight.takeoff(velocity, FLIGHT_SPEED);
    }

    public static Vec3 dash(Vec3 velocity, Vec3 direction) {
        // Keeps 35% of the current velocity and adds 2.4 along the direction, then scales down to
        // BURST_SPEED when longer, e.g. velocity (4, 0, 0) with direction (1, 0, 0) gives 1.4 +
        // 2.4 = 3.8, which is capped to 3.2.
        Vec3 boosted = velocity.scale(0.35).add(direction.normalize().scale(2.4));
        double speed = boosted.length();
        return speed > BURST_SPEED ? boosted.scale(BURST_SPEED / speed) : boosted;
    }
}
