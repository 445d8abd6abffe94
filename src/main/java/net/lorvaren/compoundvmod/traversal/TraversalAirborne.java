package net.lorvaren.compoundvmod.traversal;

import net.lorvaren.compoundvmod.power.ConduitVideoPowerHandler;
import net.lorvaren.compoundvmod.power.FlightPowerHandler;
import net.minecraft.server.level.ServerPlayer;

/** Whether a player is kept airborne by any traversal or flight power. */
public final class TraversalAirborne {
    private TraversalAirborne() {}

    public static boolean byPower(ServerPlayer player) {
        // Null gives false; any of the three sources counts as airborne.
        return player != null && (
            ConduitTraversal.airborne(player)
                || ConduitVideoPowerHandler.airborne(player)
                || FlightPowerHandler.airborne(player)
        );
    }
}
