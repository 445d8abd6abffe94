/*
 * Holds the client's copy of the Stormfront charge, its maximum and the lightspeed flag in static
 * fields. update stores a server sync and stamps the game time so hasRecentSync answers true for
 * 40 ticks, while predictLightspeed sets the flag locally. Both go through setLightspeed, which
 * starts a 10-tick entry flash only on an off-to-on change, and clientTick must run each tick to
 * count that flash down.
 */
package net.lorvaren.compoundvmod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/** Client-side snapshot of the synced Stormfront charge. */
public final class StormfrontClientState {
    private static float charge;
    private static float maximum = 6.0F;
    private static boolean lightspeed;
    private static int entryFlashTicks;
    /**
     * Starting 200 ticks in the past makes hasRecentSync false until the first update.
     */
    private static long lastSyncGameTime = -200L;

    private StormfrontClientState() {}

    public static void update(float newCharge, float newMaximum, boolean newLightspeed) {
        // A maximum below 1 is raised to 1, and the charge is then clamped into 0..maximum: 8
        // against a maximum of 6 stores 6.
        maximum = Math.max(1.0F, newMaximum);
        charge = Mth.clamp(newCharge, 0.0F, maximum);
        setLightspeed(newLightspeed);

        Minecraft client = Minecraft.getInstance();
        if (client.level != null) {
            lastSyncGameTime = client.level.getGameTime();
        }
    }

    public static boolean hasRecentSync() {
        Minecraft client = Minecraft.getInstance();
        return client.level != null && client.level.getGameTime() - lastSyncGameTime < 40L;
    }

    public static float charge() {
        return charge;
    }

    public static float maximum() {
        return maximum;
    }

    public static boolean lightspeed() {
        return lightspeed;
    }

    public static void predictLightspeed(boolean active) {
        setLightspeed(active);
    }

    public static void clientTick() {
        if (entryFlashTicks > 0) {
            entryFlashTicks--;
        }
    }

    public static int entryFlashTicks() {
        return entryFlashTicks;
    }

    private static void setLightspeed(boolean active) {
        // Repeated true values don't restart the flash.
        if (active && !lightspeed) {
            entryFlashTicks = 10;
        }
        lightspeed = active;
    }

    public static void clear() {
        charge = 0.0F;
        maximum = 6.0F;
        lightspeed = false;
        entryFlashTicks = 0;
        lastSyncGameTime = -200L;
    }
}
