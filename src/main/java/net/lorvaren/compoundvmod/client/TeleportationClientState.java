/*
 * Keeps the local teleport HUD values: blink and dodge cooldowns, a flash countdown and a status
 * code. update copies received values in, and clientTick counts each down once per tick. A status
 * code lasts only while flash time remains. shouldRender shows the HUD while the player has the
 * HUGHIE_TELEPORT effect or within 80 game ticks of the last update, and power suppression clears
 * everything.
 */
package net.lorvaren.compoundvmod.client;

import net.lorvaren.compoundvmod.effect.ModEffects;
import net.minecraft.client.Minecraft;

/**
 * Cliente de Hughie: solo se guarda un HUD efímero con cooldowns y el último
 * resultado recibido.
 */
public final class TeleportationClientState {
    private static int blinkCooldownTicks;
    private static int dodgeCooldownTicks;
    private static int flashTicks;
    private static int status;
    /**
     * Starting value keeps gameTime minus this at 200 or more for any non-negative game time,
     * beyond the 80-tick window, until the first update.
     */
    private static long lastSyncGameTime = -200L;

    private TeleportationClientState() {}

    public static void update(int newBlinkCooldownTicks, int newDodgeCooldownTicks, int newFlashTicks, int newStatus) {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            clear();
            return;
        }
        blinkCooldownTicks = Math.max(0, newBlinkCooldownTicks);
        dodgeCooldownTicks = Math.max(0, newDodgeCooldownTicks);
        // Keeps the larger flash value, so a shorter incoming flash cannot cut one already
        // running; with 10 left and 4 received it stays 10.
        flashTicks = Math.max(flashTicks, Math.max(0, newFlashTicks));
        // A status of 0 means no new result, so the previous code is kept.
        if (newStatus != 0) {
            status = newStatus;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.level != null) {
            lastSyncGameTime = client.level.getGameTime();
        }
    }

    public static void clientTick() {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            clear();
            return;
        }
        if (blinkCooldownTicks > 0) {
            blinkCooldownTicks--;
        }
        if (dodgeCooldownTicks > 0) {
            dodgeCooldownTicks--;
        }
        if (flashTicks > 0) {
            flashTicks--;
        }
        // A status arriving with no flash time is cleared on the next tick.
        if (flashTicks <= 0) {
            status = 0;
        }
    }

    public static boolean shouldRender() {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            return false;
        }
        Minecraft client = Minecraft.getInstance();
        return client.player != null
            && client.level != null
            && (client.player.hasEffect(ModEffects.HUGHIE_TELEPORT)
                || client.level.getGameTime() - lastSyncGameTime < 80L);
    }

    public static void clear() {
        blinkCooldownTicks = 0;
        dodgeCooldownTicks = 0;
        flashTicks = 0;
        status = 0;
        lastSyncGameTime = -200L;
    }

    public static int blinkCooldownTicks() {
        return blinkCooldownTicks;
    }

    public static int dodgeCooldownTicks() {
        return dodgeCooldownTicks;
    }

    public static int flashTicks() {
        return flashTicks;
    }

    public static int status() {
        return status;
    }
}
