/*
 * Keeps the latest blood snapshot from the server in static fields for the HUD, clamping blood to
 * 0..100 and cooldowns to zero or more. Each update also records the current game time, and
 * shouldRender keeps the bar visible for STICKY_TICKS after that sync even when blood is 0 and the
 * power is inactive.
 */
package net.lorvaren.compoundvmod.client;

import net.minecraft.client.Minecraft;

/**
 * Latest blood snapshot from the server (blood/active/cooldowns) for HUD rendering.
 */
public final class BloodClientState {
    /** How long the bar stays visible after the last sync. */
    private static final long STICKY_TICKS = 60L;

    private static int blood;
    private static boolean active;
    private static int headPopCooldownTicks;
    private static int webCooldownTicks;
    /**
     * Starting at -200 means the sticky window has already passed: at game time 0 the difference
     * is 200, which is not below 60.
     */
    private static long lastSyncGameTime = -200L;

    private BloodClientState() {}

    public static void update(int blood, boolean active, int headPopCooldownTicks, int webCooldownTicks) {
        BloodClientState.blood = Math.max(0, Math.min(100, blood));
        BloodClientState.active = active;
        BloodClientState.headPopCooldownTicks = Math.max(0, headPopCooldownTicks);
        BloodClientState.webCooldownTicks = Math.max(0, webCooldownTicks);
        Minecraft client = Minecraft.getInstance();
        // With no level loaded, the values are still stored but the sync time keeps its old value,
        // so the sticky window does not restart.
        if (client.level != null) {
            lastSyncGameTime = client.level.getGameTime();
        }
    }

    public static void clear() {
        blood = 0;
        active = false;
        headPopCooldownTicks = 0;
        webCooldownTicks = 0;
        lastSyncGameTime = -200L;
    }

    public static boolean shouldRender() {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            return false;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null) {
            return false;
        }
        // Example: after a sync at game time 1000 with blood 0 and inactive, the bar shows through
        // 1059 and hides from 1060 on.
        return active || blood > 0 || client.level.getGameTime() - lastSyncGameTime < STICKY_TICKS;
    }

    public static int blood() { return blood; }

    public static boolean active() { return active; }

    public static int headPopCooldownTicks() { return headPopCooldownTicks; }

    public static int webCooldownTicks() { return webCooldownTicks; }
}
