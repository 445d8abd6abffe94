package net.lorvaren.compoundvmod.client.traversal;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

// A movement mode played on the client. The first mode that owns the player moves it each frame.
public interface LocalPilot {
    // Whether the mode currently moves the player's body. Modes are probed in precedence order
    // (see LocalTraversal.PILOTS).
    boolean owns(LocalPlayer player);

    /**
     * Called once when the mode gains the body, before its first travel call in that frame.
     */
    default void engage(LocalPlayer player) {
    }

    /**
     * The impulse is the velocity change made outside the mode since its last frame. It is zero on
     * the first frame after engage.
     */
    void travel(LocalPlayer player, Vec3 impulse);

    // Fired once when the mode loses the body, for the mode to hand its velocity back.
    default void release(LocalPlayer player) {
    }

    // Roll of the flight; modes without banking report 0.
    default float bank() {
        // Also the value reported while the mode is not flying.
        return 0;
    }

    // Speed as a fraction of the mode's top speed.
    default float speedFraction() {
        return 0;
    }
}
