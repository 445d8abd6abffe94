/*
 * Holds the local player's volatile-form power as static state mirrored from update calls.
 * clientTick counts the cooldown timers down and eases the displayed mass and growth toward their
 * targets, and the HUD reads those eased values through the getters. While the power is active in
 * dough form, applyDoughPhysics forces the player into the swimming pose and closes container
 * screens every tick. It restores physics and gravity once, after the form ends. An update that
 * reports the power as inactive wipes the stored values through clear.
 */
package net.lorvaren.compoundvmod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;

public final class VolatileClientState {
    private static boolean active;
    private static int mass;
    private static int maxMass = 100;
    private static float displayedMass;
    private static int spikeCooldown;
    private static int geyserCooldown;
    private static int overloadCooldown;
    private static int fuseTicks;
    private static int refuelFlash;
    private static boolean doughForm;
    private static float doughGrowth;
    private static float displayedDoughGrowth;
    private static int doughSquashTicks;
    /**
     * This stays true after dough form is entered so the restore branch runs exactly once; clear
     * does not reset it.
     */
    private static boolean appliedDoughPhysics;

    private VolatileClientState() {
    }

    /**
     * The incoming squashTicks only raises the stored value, so a smaller incoming value never
     * cuts a running squash short. refuelFlash starts only when mass rises while the power was
     * already active. On activation the displayed values snap to their targets instead of easing
     * up from zero.
     */
    public static void update(boolean isActive, int value, int maximum, int spikeCd, int geyserCd, int overloadCd, int fuse, boolean dough, float growth, int squashTicks) {
        int previous = mass;
        boolean wasActive = active;
        active = isActive;
        mass = Math.max(0, value);
        maxMass = Math.max(1, maximum);
        spikeCooldown = Math.max(0, spikeCd);
        geyserCooldown = Math.max(0, geyserCd);
        overloadCooldown = Math.max(0, overloadCd);
        fuseTicks = Math.max(0, fuse);
        doughForm = dough;
        doughGrowth = dough ? Mth.clamp(growth, 0.0f, 0.8f) : 0.0f;
        doughSquashTicks = dough ? Math.max(doughSquashTicks, Math.max(0, squashTicks)) : 0;
        if (wasActive && mass > previous) refuelFlash = 10;
        if (!wasActive && active) {
            displayedMass = mass;
            displayedDoughGrowth = doughGrowth;
        }
        // This runs after the assignments, so an inactive update discards everything just set.
        if (!active) clear();
    }

    public static void clientTick() {
        if (!active) {
            // This still runs while inactive so the physics flags can be restored after leaving
            // dough form.
            applyDoughPhysics();
            return;
        }
        if (spikeCooldown > 0) spikeCooldown--;
        if (geyserCooldown > 0) geyserCooldown--;
        if (overloadCooldown > 0) overloadCooldown--;
        if (fuseTicks > 0) fuseTicks--;
        if (refuelFlash > 0) refuelFlash--;
        if (doughSquashTicks > 0) doughSquashTicks--;
        // The displayed mass closes 28% of the gap per tick: easing from 0 toward 100 shows 28,
        // then 48.2, then 62.7, and it snaps to the target once within 0.05.
        displayedMass += (mass - displayedMass) * 0.28f;
        if (Math.abs(mass - displayedMass) < 0.05f) displayedMass = mass;
        displayedDoughGrowth += (doughGrowth - displayedDoughGrowth) * 0.22f;
        if (Math.abs(doughGrowth - displayedDoughGrowth) < 0.002f) displayedDoughGrowth = doughGrowth;
        applyDoughPhysics();
    }

    private static void applyDoughPhysics() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;
        if (active && doughForm) {
            client.player.noPhysics = false;
            client.player.setNoGravity(false);
            client.player.setPose(Pose.SWIMMING);
            // This closes any container screen on every tick while in dough form, so none can stay
            // open.
            if (client.gui.screen() instanceof AbstractContainerScreen<?>) client.gui.setScreen(null);
            appliedDoughPhysics = true;
        } else if (appliedDoughPhysics) {
            client.player.noPhysics = false;
            client.player.setNoGravity(false);
            appliedDoughPhysics = false;
        }
    }

    public static void clear() {
        active = false;
        mass = 0;
        maxMass = 100;
        displayedMass = 0.0f;
        spikeCooldown = 0;
        geyserCooldown = 0;
        overloadCooldown = 0;
        fuseTicks = 0;
        refuelFlash = 0;
        doughForm = false;
        doughGrowth = 0.0f;
        displayedDoughGrowth = 0.0f;
        doughSquashTicks = 0;
    }

    public static boolean active() {
        return active;
    }

    public static int mass() {
        return mass;
    }

    public static int maxMass() {
        return maxMass;
    }

    public static float displayedMass() {
        return displayedMass;
    }

    public static int spikeCooldown() {
        return spikeCooldown;
    }

    public static int geyserCooldown() {
        return geyserCooldown;
    }

    public static int overloadCooldown() {
        return overloadCooldown;
    }

    public static int fuseTicks() {
        return fuseTicks;
    }

    public static int refuelFlash() {
        return refuelFlash;
    }

    public static boolean doughForm() {
        return doughForm;
    }

    /**
     * This returns the eased display value, not the raw clamped growth.
     */
    public static float doughGrowth() {
        return displayedDoughGrowth;
    }

    public static int doughSquashTicks() {
        return doughSquashTicks;
    }
}
