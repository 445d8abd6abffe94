/*
 * Stateless helpers for the flight stamina pool: cost picks a per-tick drain from speed and climb,
 * regen spreads MAX over a recharge duration, and recovered sets the threshold for flying again.
 */
package net.lorvaren.compoundvmod.power.flight;

import net.lorvaren.compoundvmod.traversal.FreeFlightProfile;

/** Stamina model for Flight users. */
public final class FlightStamina {
    public static final float MAX = 300F;
    public static final float HOVER = 0.55F;
    public static final float CRUISE = 1.00F;
    public static final float BOOST = 2.40F;
    public static final float CLIMB = 0.50F;

    public static final int RECHARGE_TICKS = 100;
    public static final float RECOVER = 0.25F;

    public static final double HOVER_SPEED = 0.08;
    public static final double BOOST_SPEED = FreeFlightProfile.FLIGHT.flightSpeed() * 1.12;
    public static final double CLIMB_SPEED = 0.15;

    private FlightStamina() {
    }

    /**
     * Speed below the hover threshold always costs HOVER, even when climbing; e.g. cruising while
     * climbing at 0.2 costs 1.00 + 0.50 = 1.50.
     */
    public static float cost(double speed, double climb) {
        if (speed < HOVER_SPEED) return HOVER;
        float cost = speed > BOOST_SPEED ? BOOST : CRUISE;
        return climb > CLIMB_SPEED ? cost + CLIMB : cost;
    }

    /**
     * With the default 100 ticks this is 300 / 100 = 3 per tick on the ground and 0.75 airborne;
     * Math.max stops a zero tick count from dividing by zero.
     */
    public static float regen(boolean grounded, int rechargeTicks) {
        float full = MAX / Math.max(1, rechargeTicks);
        return grounded ? full : full * RECOVER;
    }

    /**
     * A quarter of MAX, i.e. 75 stamina.
     */
    public static boolean recovered(float stamina) {
        return stamina >= MAX * 0.25F;
    }
}
