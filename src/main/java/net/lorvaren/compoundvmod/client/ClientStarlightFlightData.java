/*
 * Holds the client-side starlight flight animation values for one holder. update stores the latest
 * state, flight ticks, overcharge flag and clamped speed; on a state change it keeps the old state
 * as prevState and resets stateAge. clientTick ages the state, decays the speed and falls back to
 * NONE some ticks after LAND. Readers get a smoothed speed rather than the raw one.
 */
package net.lorvaren.compoundvmod.client;

import net.lorvaren.compoundvmod.power.StarlightFlightAnimState;

public final class ClientStarlightFlightData {
    private StarlightFlightAnimState state = StarlightFlightAnimState.NONE;
    private StarlightFlightAnimState prevState = StarlightFlightAnimState.NONE;
    private int stateAge;
    private int flightTicks;
    private float speedAmount;
    private float visualSpeedAmount;
    private boolean overcharged;
    private long lastUpdateTick;

    public void update(StarlightFlightAnimState nextState, int nextFlightTicks, boolean nextOvercharged, float nextSpeedAmount, long gameTime) {
        if (this.state != nextState) {
            this.prevState = this.state;
            this.state = nextState;
            this.stateAge = 0;
        }
        this.flightTicks = Math.max(0, nextFlightTicks);
        this.overcharged = nextOvercharged;
        this.speedAmount = Math.max(0.0F, Math.min(1.0F, nextSpeedAmount));
        // Moves the displayed speed 42% of the way toward the clamped target, so going from 0
        // toward 1 it becomes 0.42.
        this.visualSpeedAmount += (this.speedAmount - this.visualSpeedAmount) * 0.42F;
        this.lastUpdateTick = gameTime;
    }

    public void clientTick() {
        this.stateAge++;
        // Between updates the raw speed loses 6% each tick and the visual value eases toward it at
        // 18%, so the speed fades out if updates stop arriving.
        this.speedAmount *= 0.94F;
        this.visualSpeedAmount += (this.speedAmount - this.visualSpeedAmount) * 0.18F;
        // LAND clears all values on the eleventh clientTick after it was entered, unless update
        // switches the state first.
        if (this.state == StarlightFlightAnimState.LAND && this.stateAge > 10) {
            this.state = StarlightFlightAnimState.NONE;
            this.prevState = StarlightFlightAnimState.NONE;
            this.speedAmount = 0.0F;
            this.visualSpeedAmount = 0.0F;
            this.overcharged = false;
        }
    }

    public StarlightFlightAnimState state() {
        return this.state;
    }

    public StarlightFlightAnimState prevState() {
        return this.prevState;
    }

    public int stateAge() {
        return this.stateAge;
    }

    public int flightTicks() {
        return this.flightTicks;
    }

    /**
     * Returns the smoothed visual speed, not the raw speedAmount.
     */
    public float speedAmount() {
        return this.visualSpeedAmount;
    }

    public boolean overcharged() {
        return this.overcharged;
    }

    public long lastUpdateTick() {
        return this.lastUpdateTick;
    }
}
