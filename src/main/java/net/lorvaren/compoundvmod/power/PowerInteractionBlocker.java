/*
 * Cancels a server player's right-click use of entities and blocks while certain powers hold them.
 * Both callbacks run the same two checks in order: first the ink handler's block, which also
 * notifies the player, then whether telekinesis or heat vision is active. FAIL stops the
 * interaction, while PASS leaves it to other handlers and normal handling.
 */
package net.lorvaren.compoundvmod.power;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;

public class PowerInteractionBlocker {
    public static void register() {
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // The ink check runs first, so its notice is sent even when an active power would also
            // block the use.
            if (player instanceof ServerPlayer serverPlayer && inkPocketBlocked(serverPlayer)) {
                return InteractionResult.FAIL;
            }
            if (player instanceof ServerPlayer serverPlayer && shouldBlockUse(serverPlayer)) {
                return InteractionResult.FAIL;
            }
            return InteractionResult.PASS;
        });

        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (player instanceof ServerPlayer serverPlayer && inkPocketBlocked(serverPlayer)) {
                return InteractionResult.FAIL;
            }
            if (player instanceof ServerPlayer serverPlayer && shouldBlockUse(serverPlayer)) {
                return InteractionResult.FAIL;
            }
            return InteractionResult.PASS;
        });
    }

    /**
     * Blocks only when the player both has a power and has it active.
     */
    private static boolean shouldBlockUse(ServerPlayer player) {
        return (ModPowers.hasTelekinesisPower(player) && TelekinesisPowerHandler.isActive(player))
                || (ModPowers.hasHeatVisionPower(player) && HeatVisionPowerHandler.isActive(player));
    }

    /**
     * Sends the blocked-power notice on every blocked attempt, including repeated clicks.
     */
    private static boolean inkPocketBlocked(ServerPlayer player) {
        if (!InkPowerHandler.blocksPowers(player)) return false;
        InkPowerHandler.notifyPowerBlocked(player);
        return true;
    }
}
