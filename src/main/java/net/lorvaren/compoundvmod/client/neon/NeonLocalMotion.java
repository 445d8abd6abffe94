package net.lorvaren.compoundvmod.client.neon;

import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.network.NeonStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

/**
 * Gate for the predicted local dash: decides whether the local player's movement is
 * driven by the dash instead of normal travel.
 */
public final class NeonLocalMotion {
    private NeonLocalMotion() {
    }

    /**
     * All conditions must hold: an active state in a nonzero phase, a living non-spectator player
     * with the conduit effect, and not in water, riding or flying.
     */
    public static boolean drives(LocalPlayer player) {
        NeonStatePayload state = NeonClientState.local();
        return state != null && state.active() && state.phase() != 0
                && player.isAlive() && !player.isSpectator() && !player.isInWater()
                && !player.isPassenger() && !player.getAbilities().flying
                && player.hasEffect(ModEffects.CONDUIT);
    }

    public static boolean drives() {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player, as before a world is joined, nothing is driven.
        return player != null && drives(player);
    }

    /**
     * The dash tick itself: moves the player by its current velocity through the
     * collision-resolving move, with no gravity or friction, and clears fall distance.
     */
    public static void travel(LocalPlayer player) {
        Vec3 velocity = player.getDeltaMovement();
        // The velocity is taken as it stands, so no gravity or drag is added; move still resolves
        // collisions.
        player.move(MoverType.SELF, velocity);
        // Clearing fall distance every dash tick means a dash that ends in the air starts counting
        // its fall from there.
        player.resetFallDistance();
    }
}
