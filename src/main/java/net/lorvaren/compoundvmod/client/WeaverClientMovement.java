/*
 * At the end of every client tick, decides whether the local player clings to a ceiling, then
 * switches gravity off and shapes their velocity. Clinging needs an active Weaver state, no
 * spectator mode, sneaking, not wet or burning, and a sturdy face above the head. The applied flag
 * records that this class turned gravity off, so gravity is restored once when the condition ends.
 * Pose state is also wiped on disconnect.
 */
package net.lorvaren.compoundvmod.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class WeaverClientMovement {
    private static boolean applied;

    private WeaverClientMovement() {}

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(WeaverClientMovement::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> WeaverPoseClientState.clearAll());
    }

    public static boolean crawlingNow() {
        return applied;
    }

    private static void tick(Minecraft client) {
        LocalPlayer player = client.player;
        if (player == null) {
            // With no player there is nothing to restore; resetting the flag makes crawlingNow
            // report false.
            applied = false;
            return;
        }

        boolean crawling = WeaverClientState.active()
                && !player.isSpectator()
                && player.isShiftKeyDown()
                && !WeaverClientState.wet()
                && !WeaverClientState.burning()
                && ceilingSturdy(player);

        if (crawling) {
            // Cling to the ceiling: disable gravity and keep a slight upward push
            player.setNoGravity(true);
            applied = true;

            Vec3 motion = player.getDeltaMovement();
            // Horizontal speed loses 2% and is capped at 0.35 per axis, while vertical speed is
            // kept at or above 0.08: a fall speed of -0.2 becomes 0.08.
            player.setDeltaMovement(
                    Mth.clamp(motion.x * 0.98, -0.35, 0.35),
                    Math.max(motion.y, 0.08),
                    Mth.clamp(motion.z * 0.98, -0.35, 0.35)
            );
            player.resetFallDistance();
        } else if (applied) {
            player.setNoGravity(false);
            applied = false;
        }
    }

    private static boolean ceilingSturdy(LocalPlayer player) {
        // Samples the block just above the top of the hitbox; its downward face must be sturdy,
        // and an unloaded position counts as no ceiling.
        BlockPos headPos = BlockPos.containing(player.getX(), player.getBoundingBox().maxY + 0.05, player.getZ());
        return player.level().isLoaded(headPos)
                && player.level().getBlockState(headPos).isFaceSturdy(player.level(), headPos, Direction.DOWN);
    }
}
