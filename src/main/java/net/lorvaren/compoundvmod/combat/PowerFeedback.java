package net.lorvaren.compoundvmod.combat;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.network.PowerFeedbackPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Sends impact feedback for a detonation to every player whose eye lies within the
 * radius of the impact point: distance alone determines who receives it.
 */
public final class PowerFeedback {
    private PowerFeedback() {
    }

    public static void impact(ServerLevel level, Vec3 center, float radius, float shakeStrength, float hitmarkerStrength) {
        PowerFeedbackPayload payload = new PowerFeedbackPayload(center.x, center.y, center.z, radius, shakeStrength, hitmarkerStrength);
        // Comparing squared distances avoids a square root per player; a radius of 4 gives a
        // cutoff of 16.
        double maxSq = (double) radius * radius;
        for (ServerPlayer player : level.players()) {
            // Players whose client cannot receive this payload type are skipped, so send is never
            // called on a channel they did not register.
            if (player.getEyePosition().distanceToSqr(center) <= maxSq && ServerPlayNetworking.canSend(player, PowerFeedbackPayload.TYPE)) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }
}
