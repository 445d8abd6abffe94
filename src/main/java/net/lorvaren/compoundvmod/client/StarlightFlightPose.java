/*
 * Static entry point for posing a player model from a flight state id, animation age, motion
 * amounts and an overcharge flag; it has no instances and keeps no state.
 */
package net.lorvaren.compoundvmod.client;

import net.minecraft.client.model.player.PlayerModel;

public final class StarlightFlightPose {
    private StarlightFlightPose() {
    }

    public static void apply(
            PlayerModel model,
            int stateId,
            float ageInTicks,
            float speedAmount,
            float strafeAmount,
            float liftAmount,
            float thrustAmount,
            boolean overcharged) {
        // Leaves the model's pose unchanged.
    }
}
