/*
 * Holds the client's copy of a light-based power's synced values plus a locally timed flash, and
 * derives render decisions from them. update stores clamped server values and stamps the game time
 * of the sync. blindFlash arms a countdown that clientTick decrements. shouldRender, glowIntensity
 * and blindFlashIntensity combine these values. While UraniumFieldClientState suppresses power
 * rendering, the flash is zeroed and those three report false or 0.
 */
package net.lorvaren.compoundvmod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

public final class StarlightClientState {
    private static int light;
    private static boolean charging;
    private static int overchargeTicks;
    private static int blastCooldownTicks;
    private static int flashCooldownTicks;
    private static int overloadCooldownTicks;
    private static int illuminateCooldownTicks;
    /**
     * Starts 200 ticks in the past, so the 60-tick grace window in shouldRender is already closed
     * before any sync arrives.
     */
    private static long lastSyncGameTime = -200L;

    private static int blindFlashTicks;
    private static int blindFlashMaxTicks;
    private static int blindFlashIntensity;

    private StarlightClientState() {
    }

    public static void update(int newLight, boolean newCharging, int newOverchargeTicks, int newBlastCooldownTicks, int newFlashCooldownTicks, int newOverloadCooldownTicks, int newIlluminateCooldownTicks) {
        light = Math.max(0, Math.min(100, newLight));
        charging = newCharging;
        overchargeTicks = Math.max(0, newOverchargeTicks);
        blastCooldownTicks = Math.max(0, newBlastCooldownTicks);
        flashCooldownTicks = Math.max(0, newFlashCooldownTicks);
        overloadCooldownTicks = Math.max(0, newOverloadCooldownTicks);
        illuminateCooldownTicks = Math.max(0, newIlluminateCooldownTicks);
        Minecraft client = Minecraft.getInstance();
        // Without a level the previous stamp is kept.
        if (client.level != null) lastSyncGameTime = client.level.getGameTime();
    }

    public static void clear() {
        light = 0;
        charging = false;
        overchargeTicks = 0;
        blastCooldownTicks = 0;
        flashCooldownTicks = 0;
        overloadCooldownTicks = 0;
        illuminateCooldownTicks = 0;
        lastSyncGameTime = -200L;
        blindFlashTicks = 0;
        blindFlashMaxTicks = 0;
        blindFlashIntensity = 0;
    }

    public static void blindFlash(int durationTicks, int intensity) {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            blindFlashTicks = 0;
            blindFlashMaxTicks = 0;
            blindFlashIntensity = 0;
            return;
        }
        // Taking the max means a shorter overlapping flash never cuts one in progress short. The
        // intensity, however, is simply replaced.
        blindFlashTicks = Math.max(blindFlashTicks, Math.max(1, durationTicks));
        blindFlashMaxTicks = Math.max(blindFlashMaxTicks, Math.max(1, durationTicks));
        blindFlashIntensity = Mth.clamp(intensity, 0, 100);
    }

    public static void clientTick() {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            blindFlashTicks = 0;
            blindFlashMaxTicks = 0;
            blindFlashIntensity = 0;
            return;
        }
        if (blindFlashTicks > 0) blindFlashTicks--;
        // Once the countdown hits zero the peak and intensity reset, so the next flash sets a
        // fresh peak instead of inheriting a larger one.
        if (blindFlashTicks <= 0) {
            blindFlashMaxTicks = 0;
            blindFlashIntensity = 0;
        }
    }

    public static float blindFlashIntensity() {
        if (UraniumFieldClientState.suppressesPowerRendering()) return 0.0F;
        if (blindFlashTicks <= 0 || blindFlashMaxTicks <= 0 || blindFlashIntensity <= 0) return 0.0F;
        // Fades quadratically: with 10 of 20 ticks left and intensity 80, life 0.5 squares to
        // 0.25, and the result is 0.25 * 0.8 = 0.2.
        float life = blindFlashTicks / (float) blindFlashMaxTicks;
        float shaped = life * life;
        return Mth.clamp(shaped * (blindFlashIntensity / 100.0F), 0.0F, 1.0F);
    }

    public static boolean shouldRender() {
        if (UraniumFieldClientState.suppressesPowerRendering()) return false;
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null) return false;
        // The last clause keeps rendering for 60 ticks after the latest sync, even when every
        // other value is idle.
        return blindFlashTicks > 0
                || charging
                || light > 0
                || overchargeTicks > 0
                || client.level.getGameTime() - lastSyncGameTime < 60L;
    }

    public static float glowIntensity() {
        if (UraniumFieldClientState.suppressesPowerRendering()) return 0.0F;
        float reserveGlow = light / 100.0F;
        float chargeGlow = charging ? 0.25F : 0.0F;
        // Overcharge adds up to 0.55 and saturates at 60 ticks. Full light (0.28) plus charging
        // (0.25) plus 30 overcharge ticks (0.275) sums to 0.805.
        float overchargeGlow = Mth.clamp(overchargeTicks / 60.0F, 0.0F, 1.0F) * 0.55F;
        return Mth.clamp((reserveGlow * 0.28F) + chargeGlow + overchargeGlow, 0.0F, 1.0F);
    }

    public static int light() { return light; }
    public static boolean charging() { return charging; }
    public static int overchargeTicks() { return overchargeTicks; }
    public static int blastCooldownTicks() { return blastCooldownTicks; }
    public static int flashCooldownTicks() { return flashCooldownTicks; }
    public static int overloadCooldownTicks() { return overloadCooldownTicks; }
    public static int illuminateCooldownTicks() { return illuminateCooldownTicks; }
}
