/*
 * Stores the last vessel values received on the client in static fields and advances them locally
 * between updates. update() replaces every field, clamping counts to zero or more, and the strain
 * maximum, crack capacity and recovery total to at least 1. It also clamps the crack count into
 * 0..capacity. Between updates, clientTick() counts down the four timers and eases the displayed
 * strain and crack values toward their targets. Turning inactive clears everything back to
 * defaults.
 */
package net.lorvaren.compoundvmod.client;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;

/**
 * Client mirror of the vessel's strain, worn power, cracks and recovery. Pure data — the renderer
 * reads it, and isStolen() tells whether an effect belongs to the worn power.
 */
public final class VesselClientState {
    private static boolean active;
    private static int strain;
    private static int maxStrain = 100;
    private static float displayedStrain;
    private static int wornTicksRemaining;
    private static String wornPowerKey = "";
    private static String wornPowerId = "";
    private static int traceCount;
    private static int siphonCooldown;
    private static int echoCooldown;
    private static int cracks;
    private static int crackCapacity = 5;
    private static int recoveryTicks;
    private static int recoveryTotal = 1;
    private static float displayedCracks;

    private VesselClientState() {
    }

    public static void update(
            boolean isActive,
            int value,
            int maximum,
            int wornTicks,
            String wornKey,
            String wornId,
            int traces,
            int siphonCd,
            int echoCd,
            int crackCount,
            int crackMax,
            int recoveryLeft,
            int recoveryFull
    ) {
        // Captured before active is overwritten so that the activation edge can be detected below.
        boolean wasActive = active;
        active = isActive;
        strain = Math.max(0, value);
        maxStrain = Math.max(1, maximum);
        wornTicksRemaining = Math.max(0, wornTicks);
        // Null keys become empty strings, so wearing() and isStolen() can call isEmpty() without a
        // null check.
        wornPowerKey = wornKey == null ? "" : wornKey;
        wornPowerId = wornId == null ? "" : wornId;
        traceCount = Math.max(0, traces);
        siphonCooldown = Math.max(0, siphonCd);
        echoCooldown = Math.max(0, echoCd);
        // Capacity is clamped first because it bounds the crack clamp on the next line.
        crackCapacity = Math.max(1, crackMax);
        cracks = Math.clamp(crackCount, 0, crackCapacity);
        recoveryTicks = Math.max(0, recoveryLeft);
        recoveryTotal = Math.max(1, recoveryFull);
        // Both eased values jump straight to their targets on activation, so the widget does not
        // animate up from zero.
        if (!wasActive && active) {
            displayedStrain = strain;
            displayedCracks = cracks;
        } else if (!active) {
            // Leaving the active state wipes the values just stored, through clear().
            clear();
        }
    }

    public static void clientTick() {
        if (!active) {
            return;
        }
        if (siphonCooldown > 0) {
            siphonCooldown--;
        }
        if (echoCooldown > 0) {
            echoCooldown--;
        }
        if (wornTicksRemaining > 0) {
            wornTicksRemaining--;
        }
        if (recoveryTicks > 0) {
            recoveryTicks--;
        }

        // Strain closes 30% of the gap per tick, while cracks close only 12%, so cracks creep in
        // more slowly. Going from 0 toward 3 cracks, the display reads 0.36, 0.68, 0.96 and so on,
        // snapping to the target once within 0.02.
        displayedStrain += (strain - displayedStrain) * 0.3F;
        if (Math.abs(strain - displayedStrain) < 0.05F) {
            displayedStrain = strain;
        }
        displayedCracks += (cracks - displayedCracks) * 0.12F;
        if (Math.abs(cracks - displayedCracks) < 0.02F) {
            displayedCracks = cracks;
        }
    }

    public static void clear() {
        active = false;
        strain = 0;
        maxStrain = 100;
        displayedStrain = 0.0F;
        wornTicksRemaining = 0;
        wornPowerKey = "";
        wornPowerId = "";
        traceCount = 0;
        siphonCooldown = 0;
        echoCooldown = 0;
        cracks = 0;
        crackCapacity = 5;
        recoveryTicks = 0;
        recoveryTotal = 1;
        displayedCracks = 0.0F;
    }

    /**
     * Does this effect belong to the currently worn stolen power?
     */
    public static boolean isStolen(Holder<MobEffect> effect) {
        if (!active || wornPowerId.isEmpty() || effect == null) {
            return false;
        }
        // An unregistered effect has no key and yields false. Matching uses only the registry path
        // and ignores the namespace.
        Identifier id = BuiltInRegistries.MOB_EFFECT.getKey(effect.value());
        return id != null && wornPowerId.equals(id.getPath());
    }

    public static boolean active() {
        return active;
    }

    public static int strain() {
        return strain;
    }

    public static int maxStrain() {
        return maxStrain;
    }

    public static float displayedStrain() {
        return displayedStrain;
    }

    public static int wornTicksRemaining() {
        return wornTicksRemaining;
    }

    public static String wornPowerKey() {
        return wornPowerKey;
    }

    public static String wornPowerId() {
        return wornPowerId;
    }

    /**
     * The key alone is not enough: clientTick() never clears wornPowerKey, so once the timer
     * reaches zero this turns false even though the key stays set until the next update.
     */
    public static boolean wearing() {
        return !wornPowerKey.isEmpty() && wornTicksRemaining > 0;
    }

    public static int traceCount() {
        return traceCount;
    }

    public static int siphonCooldown() {
        return siphonCooldown;
    }

    public static int echoCooldown() {
        return echoCooldown;
    }

    public static int cracks() {
        return cracks;
    }

    public static int crackCapacity() {
        return crackCapacity;
    }

    public static float displayedCracks() {
        return displayedCracks;
    }

    public static int recoveryTicks() {
        return recoveryTicks;
    }

    public static int recoveryTotal() {
        return recoveryTotal;
    }

    /**
     * Depends on recoveryTicks alone; recoveryTotal is used only to scale the renderer's progress
     * bar.
     */
    public static boolean recovering() {
        return recoveryTicks > 0;
    }
}
