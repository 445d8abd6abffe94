/*
 * Shared check that tells the power HUD renderers to skip drawing when any of these hold: there is
 * no client or living player, a screen is open, options are missing, uranium field suppression is
 * on, or the player-list key is held.
 */
package net.lorvaren.compoundvmod.client;

import net.minecraft.client.Minecraft;

public final class PowerHudGuards {
    private PowerHudGuards() {
    }

    public static boolean shouldSkipPowerHud(Minecraft client) {
        return client == null
                || client.player == null
                || !client.player.isAlive()
                || client.gui.screen() != null
                || client.options == null
                || UraniumFieldClientState.suppressesPowerRendering()
                || (client.options.keyPlayerList != null && client.options.keyPlayerList.isDown());
    }
}
