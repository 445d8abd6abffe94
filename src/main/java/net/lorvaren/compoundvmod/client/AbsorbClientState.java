/*
 * Keeps the most recent Absorbation values passed to update in static fields, where HUD code reads
 * them through the getters until the next update or clear. clear sets every value back to zero or
 * false. shouldRender ignores these fields and only checks whether the local player currently has
 * the ABSORBATION effect. The two cooldown maxima are fixed numbers that serve as denominators for
 * cooldown progress.
 */
package net.lorvaren.compoundvmod.client;

import net.lorvaren.compoundvmod.effect.ModEffects;
import net.minecraft.client.Minecraft;

/**
 * Client-side Absorbation state.
 */
public final class AbsorbClientState {
    private static int absorb;
    private static boolean frenzy;
    private static boolean rampage;
    private static int frenzyCooldownTicks;
    private static int rampageCooldownTicks;

    private AbsorbClientState() {}

    /**
     * Replaces all five values together, with no range checks, so negative or large values reach
     * the renderer unchanged.
     */
    public static void update(
            int absorbValue,
            boolean frenzyActive,
            boolean rampageActive,
            int frenzyCooldown,
            int rampageCooldown
    ) {
        absorb = absorbValue;
        frenzy = frenzyActive;
        rampage = rampageActive;
        frenzyCooldownTicks = frenzyCooldown;
        rampageCooldownTicks = rampageCooldown;
    }

    public static void clear() {
        absorb = 0;
        frenzy = false;
        rampage = false;
        frenzyCooldownTicks = 0;
        rampageCooldownTicks = 0;
    }

    public static boolean shouldRender() {
        Minecraft client = Minecraft.getInstance();
        return client.player != null && client.player.hasEffect(ModEffects.ABSORBATION);
    }

    public static int absorb() {
        return absorb;
    }

    public static boolean frenzy() {
        return frenzy;
    }

    public static boolean rampage() {
        return rampage;
    }

    public static int frenzyCooldownTicks() {
        return frenzyCooldownTicks;
    }

    public static int rampageCooldownTicks() {
        return rampageCooldownTicks;
    }

    /**
     * A fixed 400 ticks, so a Frenzy cooldown of 200 ticks reads as half recovered.
     */
    public static int frenzyCooldownMaxTicks() {
        return 400;
    }

    /**
     * A fixed 1800 ticks, the Rampage counterpart of the 400-tick Frenzy maximum.
     */
    public static int rampageCooldownMaxTicks() {
        return 1800;
    }
}
