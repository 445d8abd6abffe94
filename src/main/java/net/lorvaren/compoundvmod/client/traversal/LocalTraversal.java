package net.lorvaren.compoundvmod.client.traversal;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.lorvaren.compoundvmod.client.flight.FlightPowerClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

public final class LocalTraversal {
    /**
     * Order is precedence: the first pilot whose owns() is true wins the frame. Reordering changes
     * which mode overrides which.
     */
    private static final LocalPilot[] PILOTS = {
            CinematicPilot.INSTANCE, FlightPowerClient.PILOT, FlightPowerClient.FATIGUE, SurgePilot.INSTANCE
    };
    private static LocalPilot active;
    // The velocity the player had after the mode's last frame, so the next frame's
    // outside change can be told apart from it.
    private static Vec3 applied = Vec3.ZERO;

    private LocalTraversal() {
    }

    public static void register() {
        // Dropping the mode on disconnect, or on any tick without a player or level, keeps a stale
        // mode from carrying into the next world. No release() is fired here.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.player == null || client.level == null) {
                reset();
            }
        });
    }

    // Plays one frame of whichever mode owns the player. Returns false when none does,
    // handing the frame back to vanilla.
    public static boolean travel(LocalPlayer player) {
        LocalPilot pilot = null;
        for (LocalPilot candidate : PILOTS) {
            if (candidate.owns(player)) {
                pilot = candidate;
                break;
            }
        }
        // On a change of owner, the old mode releases before the new one engages, so the release's
        // velocity handback is what the new mode starts from.
        if (pilot != active) {
            if (active != null) {
                active.release(player);
            }
            active = pilot;
            if (pilot != null) {
                pilot.engage(player);
                // Taken after engage, so the first frame's impulse is zero and only later outside
                // changes count.
                applied = player.getDeltaMovement();
            }
        }
        if (pilot == null) {
            return false;
        }
        // Whatever changed the velocity since the last frame reaches the mode as an impulse.
        Vec3 impulse = player.getDeltaMovement().subtract(applied);
        pilot.travel(player, impulse);
        // Recorded after the move, so the next impulse excludes the mode's own velocity.
        applied = player.getDeltaMovement();
        return true;
    }

    // Applies a velocity the mode has computed, moves the player with collision and clears
    // the fall distance. Returns the velocity left after the move.
    public static Vec3 move(LocalPlayer player, Vec3 velocity) {
        player.setDeltaMovement(velocity);
        player.move(MoverType.SELF, velocity);
        player.resetFallDistance();
        // May differ from the requested velocity when collision stopped part of the move.
        return player.getDeltaMovement();
    }

    public static LocalPilot active() {
        return active;
    }

    public static boolean flying(LocalPilot pilot) {
        // The null check keeps flying(null) false when no mode is active.
        return active == pilot && pilot != null;
    }

    // True when no screen is open and the game window has focus.
    public static boolean inputEnabled() {
        Minecraft client = Minecraft.getInstance();
        return client.gui.screen() == null && client.isWindowActive();
    }

    public static void reset() {
        active = null;
        applied = Vec3.ZERO;
    }
}
