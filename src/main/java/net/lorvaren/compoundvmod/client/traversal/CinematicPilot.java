/*
 * Takes the player's body ahead of the flight and surge modes whenever a cinematic is active and
 * the player is alive, not spectating and not riding.
 */
package net.lorvaren.compoundvmod.client.traversal;

import net.lorvaren.compoundvmod.client.ConduitCinematicClientState;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

// While a cinematic plays, moves the player along the velocity it has been given.
public final class CinematicPilot implements LocalPilot {
    public static final CinematicPilot INSTANCE = new CinematicPilot();

    private CinematicPilot() {
    }

    @Override
    public boolean owns(LocalPlayer player) {
        return ConduitCinematicClientState.active()
                && player.isAlive()
                && !player.isSpectator()
                && !player.isPassenger();
    }

    @Override
    public void travel(LocalPlayer player, Vec3 impulse) {
        // The impulse goes unused: the current velocity, outside changes included, is replayed
        // with collision, and the fall distance is cleared.
        LocalTraversal.move(player, player.getDeltaMovement());
    }
}
