/*
 * Holds the client's copy of the player's blood-path state. Each BloodPathSyncPayload replaces it
 * wholesale through update, and client code reads it through plain getters. Between syncs,
 * clientTick counts the cooldown and duration timers down by one per tick, so displays keep moving
 * until the next sync overwrites them. The data is tied to the level that was loaded when the last
 * sync arrived. clientTick resets it to the clear() defaults once that level changes, and the
 * disconnect handler calls clear as well. All fields are static, so there is a single copy for the
 * whole client.
 */
package net.lorvaren.compoundvmod.client.bloodpath;

import net.lorvaren.compoundvmod.network.BloodPathSyncPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class BloodPathClientState {
    private static ClientLevel ownerLevel;
    private static boolean awakened;
    private static boolean maryIntroduced;
    private static boolean veinsCurseActive;
    private static boolean secondPulseAvailable;
    private static int blood;
    /**
     * These initial values match clear(), so a fresh start and a reset look the same to readers.
     */
    private static int maxBlood = 100;
    private static int hungerStage;
    private static int bondLevel = 1;
    private static int mastery;
    private static int gripCooldownTicks;
    private static int shadowStepCooldownTicks;
    private static int storyFlags;
    /**
     * Bit sets indexed by vein number, tested by veinReady and veinOpened.
     */
    private static int readyVeins;
    private static int openedVeins;
    private static boolean sanguineSwarmActive;
    private static int sanguineSwarmSpeed;
    private static int gripMode;

    private static boolean sharedFormActive;
    private static int sharedFormTicksRemaining;
    private static int recallCooldownTicks;
    private static int fervorTicks;
    private static boolean heartsightActive;
    private static int heartsightCooldownTicks;
    private static int swarmCooldownTicks;
    private static int locationMissionType;
    private static int locationMissionKills;
    private static int locationMissionTotal;

    private BloodPathClientState() {
    }

    public static void update(BloodPathSyncPayload payload) {
        // Records which level this data belongs to, for the change check in clientTick.
        ownerLevel = Minecraft.getInstance().level;
        awakened = payload.awakened();
        maryIntroduced = payload.maryIntroduced();
        veinsCurseActive = payload.veinsCurseActive();
        secondPulseAvailable = payload.secondPulseAvailable();
        blood = payload.blood();
        // Never below 1, so blood divided by maxBlood always has a nonzero divisor.
        maxBlood = Math.max(1, payload.maxBlood());
        hungerStage = payload.hungerStage();
        bondLevel = payload.bondLevel();
        mastery = payload.mastery();
        gripCooldownTicks = payload.gripCooldownTicks();
        shadowStepCooldownTicks = payload.shadowStepCooldownTicks();
        storyFlags = payload.storyFlags();
        readyVeins = payload.readyVeins();
        openedVeins = payload.openedVeins();
        sanguineSwarmActive = payload.sanguineSwarmActive();
        sanguineSwarmSpeed = payload.sanguineSwarmSpeed();
        gripMode = payload.gripMode();

        sharedFormActive = payload.sharedFormActive();
        sharedFormTicksRemaining = payload.sharedFormTicksRemaining();
        recallCooldownTicks = payload.recallCooldownTicks();
        fervorTicks = payload.fervorTicks();
        heartsightActive = payload.heartsightActive();
        heartsightCooldownTicks = payload.heartsightCooldownTicks();
        swarmCooldownTicks = payload.swarmCooldownTicks();
        // The mission type is kept in 0..3 and the total in 0..128. Kills are clamped after the
        // total so they never exceed it: a total of 200 with 150 kills becomes 128 and 128.
        locationMissionType = Math.max(0, Math.min(3, payload.locationMissionType()));
        locationMissionTotal = Math.max(0, Math.min(128, payload.locationMissionTotal()));
        locationMissionKills = Math.max(0, Math.min(locationMissionTotal, payload.locationMissionKills()));
    }

    /**
     * BloodPathClient calls this once per client tick, before it handles any input.
     */
    public static void clientTick() {
        // A new level instance, or none after leaving a world, clears everything before the
        // countdown.
        if (ownerLevel != Minecraft.getInstance().level) {
            clear();
        }
        // Each timer stops at 0 rather than going negative; only a later sync can raise it again.
        if (gripCooldownTicks > 0) {
            gripCooldownTicks--;
        }
        if (shadowStepCooldownTicks > 0) {
            shadowStepCooldownTicks--;
        }
        if (sharedFormTicksRemaining > 0) {
            sharedFormTicksRemaining--;
        }
        if (recallCooldownTicks > 0) {
            recallCooldownTicks--;
        }
        if (fervorTicks > 0) {
            fervorTicks--;
        }
        if (heartsightCooldownTicks > 0) {
            heartsightCooldownTicks--;
        }
        if (swarmCooldownTicks > 0) {
            swarmCooldownTicks--;
        }
    }

    /**
     * Resets every field to its initial value, including maxBlood 100 and bondLevel 1. It also
     * drops the level link so the next update binds it again.
     */
    public static void clear() {
        ownerLevel = null;
        awakened = false;
        maryIntroduced = false;
        veinsCurseActive = false;
        secondPulseAvailable = false;
        blood = 0;
        maxBlood = 100;
        hungerStage = 0;
        bondLevel = 1;
        mastery = 0;
        gripCooldownTicks = 0;
        shadowStepCooldownTicks = 0;
        storyFlags = 0;
        readyVeins = 0;
        openedVeins = 0;
        sanguineSwarmActive = false;
        sanguineSwarmSpeed = 0;
        gripMode = 0;
        sharedFormActive = false;
        sharedFormTicksRemaining = 0;
        recallCooldownTicks = 0;
        fervorTicks = 0;
        heartsightActive = false;
        heartsightCooldownTicks = 0;
        swarmCooldownTicks = 0;
        locationMissionType = 0;
        locationMissionKills = 0;
        locationMissionTotal = 0;
    }

    /**
     * The getters return the last synced or locally counted value and never request a sync.
     */
    public static boolean awakened() {
        return awakened;
    }

    public static boolean maryIntroduced() {
        return maryIntroduced;
    }

    public static boolean veinsCurseActive() {
        return veinsCurseActive;
    }

    public static boolean secondPulseAvailable() {
        return secondPulseAvailable;
    }

    public static int blood() {
        return blood;
    }

    public static int maxBlood() {
        return maxBlood;
    }

    public static int hungerStage() {
        return hungerStage;
    }

    public static int bondLevel() {
        return bondLevel;
    }

    public static int mastery() {
        return mastery;
    }

    public static int gripCooldownTicks() {
        return gripCooldownTicks;
    }

    public static int shadowStepCooldownTicks() {
        return shadowStepCooldownTicks;
    }

    public static int storyFlags() {
        return storyFlags;
    }

    public static boolean veinReady(int veinIndex) {
        // Indices outside 0..31 return false. Without this guard, Java masks the shift count, so 1
        // << 32 would test bit 0.
        return veinIndex >= 0 && veinIndex < 32 && (readyVeins & (1 << veinIndex)) != 0;
    }

    public static boolean veinOpened(int veinIndex) {
        return veinIndex >= 0 && veinIndex < 32 && (openedVeins & (1 << veinIndex)) != 0;
    }

    public static boolean sanguineSwarmActive() {
        return sanguineSwarmActive;
    }

    public static int sanguineSwarmSpeed() {
        return sanguineSwarmSpeed;
    }

    public static int gripMode() {
        return gripMode;
    }

    public static boolean sharedFormActive() {
        return sharedFormActive;
    }

    public static int sharedFormTicksRemaining() {
        return sharedFormTicksRemaining;
    }

    public static int recallCooldownTicks() {
        return recallCooldownTicks;
    }

    public static int fervorTicks() {
        return fervorTicks;
    }

    public static boolean heartsightActive() {
        return heartsightActive;
    }

    public static int heartsightCooldownTicks() {
        return heartsightCooldownTicks;
    }

    public static int swarmCooldownTicks() {
        return swarmCooldownTicks;
    }

    public static int locationMissionType() {
        return locationMissionType;
    }

    public static int locationMissionKills() {
        return locationMissionKills;
    }

    public static int locationMissionTotal() {
        return locationMissionTotal;
    }
}
