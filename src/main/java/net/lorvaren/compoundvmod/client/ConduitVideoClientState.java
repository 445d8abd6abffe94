/*
 * Keeps the client's copy of the local player's Conduit/Video ability state, plus per-entity
 * caches for remote poses, melee swings and drain hand poses, all in static fields. update()
 * adopts a synced snapshot, clamping the values and gating most timers on video mode. clientTick()
 * counts those timers down between syncs and ages out cache entries. checkLevel() runs at the
 * start of update, updatePose and clientTick, and calls clear() whenever the client level instance
 * changes. Renderers read the results through the static getters, and the first-person screen
 * drain is started by triggerScreenDrain and decremented in clientTick.
 */
package net.lorvaren.compoundvmod.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ConduitVideoClientState {
    public static final int MELEE_NONE = 0;
    public static final int MELEE_RADIANT = 1;
    public static final int MELEE_TALONS = 2;
    public static final int SIDEARM_MAX_DURATION_TICKS = 200;

    // Client-side visual only.
    private static boolean unlocked;
    private static boolean videoMode;
    private static int video;
    /**
     * Starts at 100 and clear() restores 100; update() never stores less than 1.
     */
    private static int maxVideo = 100;
    private static int surgeCooldown;
    private static int torrentCooldown;
    private static boolean torrentActive;
    private static int torrentTicks;
    private static int bladesCooldown;
    private static int shroudCooldown;
    private static int shroudTicks;
    private static int surgeTicks;
    /**
     * Stored exactly as synced, with no clamping, so it can be compared for equality between
     * pulses.
     */
    private static int surgeSerial;
    private static boolean surgeWall;
    private static int sidearmKind;
    private static int sidearmTicks;
    /**
     * Full length of the current sidearm activation, kept next to the remaining sidearmTicks; it
     * is 0 whenever sidearmKind is MELEE_NONE.
     */
    private static int sidearmDurationTicks;
    private static int sidearmCooldown;
    private static int sidearmCooldownKind;
    private static int screenDrainTicks;
    private static int screenDrainTotalTicks;
    private static int screenDrainVariant;
    private static int screenDrainIntensity;
    private static int screenDrainSeed;
    /**
     * Measured in level game time against RemotePose.lastUpdateTick; the check is strict, so a
     * pose last refreshed at 1000 survives at 1020 and is dropped at 1021.
     */
    private static final int REMOTE_POSE_TIMEOUT_TICKS = 20;
    /**
     * All three maps are keyed by entity id and are emptied by clear(), so a level change cannot
     * carry an entry across to a reused id.
     */
    private static final Map<Integer, RemotePose> REMOTE_POSES = new HashMap<>();
    private static final Map<Integer, MeleePose> MELEE_POSES = new HashMap<>();
    private static final Map<Integer, DrainPose> DRAIN_POSES = new HashMap<>();

    // Drop stale transient client caches when the world changes. Entity ids can be reused, so
    // remote/combat/drain state must not leak into a different level.
    private static net.minecraft.client.multiplayer.ClientLevel stateLevel;

    /**
     * Compares level instances by reference, so switching levels clears all state, and so does the
     * level going to or from null.
     */
    public static void checkLevel() {
        var cl = net.minecraft.client.Minecraft.getInstance().level;
        if (stateLevel != cl) {
            clear();
            stateLevel = cl;
        }
    }

    private ConduitVideoClientState() {
    }

    public static void update(boolean unlocked_, boolean videoMode_, int video_, int maxVideo_,
                              int surgeCooldown_, int torrentCooldown_, boolean torrentActive_, int torrentTicks_, int bladesCooldown_,
                              int shroudCooldown_, int shroudTicks_, int surgeTicks_,
                              boolean surgeWall_, int sidearmKind_, int sidearmTicks_, int sidearmCooldown_, int sidearmCooldownKind_, int surgeSerial_) {
        // Drop a stale level-scoped cache before adopting the fresh snapshot.
        checkLevel();
        // Captured before sidearmKind is overwritten so the duration logic below can tell whether
        // the same kind simply continued.
        int previousSidearmKind = sidearmKind;
        unlocked = unlocked_;
        // Video mode can only be on while unlocked, and most of the gating below reads this
        // combined value.
        videoMode = unlocked_ && videoMode_;
        if (!videoMode) {
            screenDrainTicks = 0;
            screenDrainTotalTicks = 0;
            // Without Video the local player's hands are no longer in play; drop the local
            // actor's remaining drain pose and screen drain effect.
            var localPlayer = net.minecraft.client.Minecraft.getInstance().player;
            if (localPlayer != null) {
                int localId = localPlayer.getId();
                DRAIN_POSES.remove(localId);
                ConduitVideoVfxRenderer.discardScreenDrainForActor(localId);
            }
        }
        // For example, maxVideo_ 0 becomes 1, and video_ 150 with a maximum of 100 is stored as
        // 100; a negative video_ becomes 0.
        maxVideo = Math.max(1, maxVideo_);
        video = Math.max(0, Math.min(maxVideo, video_));
        surgeCooldown = Math.max(0, surgeCooldown_);
        torrentCooldown = Math.max(0, torrentCooldown_);
        torrentActive = videoMode && torrentActive_;
        // Remaining torrent ticks are forced to 0 unless the torrent is active in video mode.
        torrentTicks = torrentActive ? Math.max(0, torrentTicks_) : 0;
        bladesCooldown = Math.max(0, bladesCooldown_);
        shroudCooldown = Math.max(0, shroudCooldown_);
        shroudTicks = Math.max(0, shroudTicks_);
        surgeTicks = videoMode ? Math.max(0, surgeTicks_) : 0;
        surgeSerial = surgeSerial_;
        // The wall flag is dropped once no surge ticks remain, which keeps surgeWall() implying
        // surging().
        surgeWall = surgeWall_ && surgeTicks > 0;
        int syncedSidearmKind = sanitizeSidearmKind(sidearmKind_);
        int syncedSidearmTicks = Math.max(0, sidearmTicks_);
        // A sidearm counts only in video mode, with kind 1 or 2 and ticks above 0; for example,
        // kind 2 with 0 ticks becomes MELEE_NONE.
        sidearmKind = videoMode && syncedSidearmKind != MELEE_NONE && syncedSidearmTicks > 0
                ? syncedSidearmKind : MELEE_NONE;
        sidearmTicks = sidearmKind == MELEE_NONE ? 0 : syncedSidearmTicks;
        // Keep the activation duration separately; while the same kind stays active it only grows.
        if (sidearmKind == MELEE_NONE) {
            sidearmDurationTicks = 0;
        } else if (sidearmKind == previousSidearmKind && sidearmDurationTicks > 0) {
            sidearmDurationTicks = Math.max(sidearmDurationTicks, sidearmTicks);
        } else {
            sidearmDurationTicks = sidearmTicks;
        }
        sidearmCooldown = Math.max(0, sidearmCooldown_);
        // The cooldown kind is kept only while the cooldown is positive, and clientTick resets it
        // when the count reaches 0.
        sidearmCooldownKind = sidearmCooldown > 0
                ? sanitizeSidearmKind(sidearmCooldownKind_) : MELEE_NONE;
    }

    public static boolean unlocked() {
        return unlocked;
    }

    public static boolean videoMode() {
        return videoMode;
    }

    public static int video() {
        return video;
    }

    public static int maxVideo() {
        return maxVideo;
    }

    public static int surgeCooldown() {
        return surgeCooldown;
    }

    public static int torrentCooldown() {
        return torrentCooldown;
    }

    public static boolean torrentActive() {
        return torrentActive;
    }

    public static int torrentTicks() {
        return torrentTicks;
    }

    public static int bladesCooldown() {
        return bladesCooldown;
    }

    public static int shroudCooldown() {
        return shroudCooldown;
    }

    public static int shroudTicks() {
        return shroudTicks;
    }

    public static int surgeTicks() {
        return surgeTicks;
    }

    public static boolean surging() {
        return surgeTicks > 0;
    }

    /**
     * Key for one logical surge pulse, as last synced. Ticks count down, so they cannot reliably
     * tell separate pulses apart.
     */
    public static int surgeSerial() {
        return surgeSerial;
    }

    public static boolean surgeWall() {
        return surgeWall;
    }

    public static int sidearmKind() {
        return sidearmKind;
    }

    public static int sidearmTicks() {
        return sidearmTicks;
    }

    /**
     * Length of the currently relevant sidearm activation.
     */
    public static int sidearmDurationTicks() {
        return sidearmDurationTicks;
    }

    public static int sidearmCooldown() {
        return sidearmCooldown;
    }

    public static int sidearmCooldownKind() {
        return sidearmCooldownKind;
    }

    public static int screenDrainTicks() {
        return screenDrainTicks;
    }

    public static int screenDrainTotalTicks() {
        return screenDrainTotalTicks;
    }

    public static int screenDrainVariant() {
        return screenDrainVariant;
    }

    public static int screenDrainIntensity() {
        return screenDrainIntensity;
    }

    public static int screenDrainSeed() {
        return screenDrainSeed;
    }

    /** Starts the purely visual first-person drain fracture. */
    public static void triggerScreenDrain(int durationTicks, int karmaVariant,
                                          int karmaIntensity, int seed) {
        // For example, a duration of 100 becomes 60 and 0 becomes 2; any variant other than 1
        // becomes 0; intensity is kept within 0..1000.
        int duration = Math.max(2, Math.min(60, durationTicks));
        screenDrainTicks = duration;
        screenDrainTotalTicks = duration;
        screenDrainVariant = karmaVariant == 1 ? 1 : 0;
        screenDrainIntensity = Math.max(0, Math.min(1000, karmaIntensity));
        screenDrainSeed = seed;
    }

    /** Clears the screen drain and the melee/drain pose caches. */
    public static void clearTransientVfxPresentation() {
        screenDrainTicks = 0;
        screenDrainTotalTicks = 0;
        MELEE_POSES.clear();
        DRAIN_POSES.clear();
    }

    /**
     * Stores the tracked pose snapshot for a player; poses without video mode, surge or sidearm
     * are removed.
     */
    public static void updatePose(int entityId, boolean poseVideoMode, boolean poseSurging,
                                  boolean poseSurgeWall, int karmaVariant, int karmaIntensity,
                                  int poseSidearmKind, int poseKarmaValue) {
        checkLevel();
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Without a level the timestamp is 0, but clientTick clears REMOTE_POSES in that case
        // before any timeout comparison.
        long now = mc.level == null ? 0L : mc.level.getGameTime();
        // A pose outside video mode never carries a sidearm kind.
        int syncedSidearmKind = poseVideoMode
                ? sanitizeSidearmKind(poseSidearmKind) : MELEE_NONE;
        // Only poses in video mode that also have a surge or a sidearm are stored, so every other
        // state removes the entry.
        if (poseVideoMode && (poseSurging || syncedSidearmKind != MELEE_NONE)) {
            REMOTE_POSES.put(entityId, new RemotePose(
                    true,
                    poseSurging,
                    poseSurging && poseSurgeWall,
                    karmaVariant,
                    Math.max(0, Math.min(1000, karmaIntensity)),
                    syncedSidearmKind,
                    poseKarmaValue,
                    now));
        } else {
            REMOTE_POSES.remove(entityId);
        }
    }

    /**
     * Entries exist only for poses that updatePose kept, so a player in video mode with neither a
     * surge nor a sidearm reads as false here.
     */
    public static boolean remoteVideoMode(int entityId) {
        RemotePose pose = REMOTE_POSES.get(entityId);
        return pose != null && pose.videoMode();
    }

    public static boolean remoteSurging(int entityId) {
        RemotePose pose = REMOTE_POSES.get(entityId);
        return pose != null && pose.surging();
    }

    public static boolean remoteSurgeWall(int entityId) {
        RemotePose pose = REMOTE_POSES.get(entityId);
        // Requires surging as well as wall, matching how updatePose stores the flag.
        return pose != null && pose.surging() && pose.wall();
    }

    public static int remoteKarmaVariant(int entityId) {
        RemotePose pose = REMOTE_POSES.get(entityId);
        return pose == null ? 0 : pose.karmaVariant();
    }

    public static int remoteKarmaValue(int entityId) {
        RemotePose pose = REMOTE_POSES.get(entityId);
        return pose == null ? 0 : pose.karmaValue();
    }

    public static int remoteKarmaIntensity(int entityId) {
        RemotePose pose = REMOTE_POSES.get(entityId);
        return pose == null ? 0 : pose.karmaIntensity();
    }

    public static int remoteSidearmKind(int entityId) {
        RemotePose pose = REMOTE_POSES.get(entityId);
        return pose == null ? MELEE_NONE : pose.sidearmKind();
    }

    /** True when the synced karma variant of a remote player is Infamy. */
    public static boolean remoteInfamous(int entityId) {
        // Variant 2 is the only value tested here.
        return remoteKarmaVariant(entityId) == 2;
    }

    /** Client-local one-shot first-person swing. */
    public static void triggerMelee(int actorId, int kind, boolean leftSleeve) {
        // Negative ids and any kind outside 1..2 are ignored.
        if (actorId < 0 || kind < MELEE_RADIANT || kind > MELEE_TALONS) {
            return;
        }
        // A Radiant swing lasts 12 ticks and a Talons swing 9; the left-sleeve flag is stored only
        // for Talons.
        int total = kind == MELEE_RADIANT ? 12 : 9;
        MELEE_POSES.put(actorId, new MeleePose(kind, total, kind == MELEE_TALONS && leftSleeve));
    }

    public static int meleeKind(int actorId) {
        MeleePose pose = MELEE_POSES.get(actorId);
        return pose == null ? MELEE_NONE : pose.kind();
    }

    public static int meleeTicks(int actorId) {
        MeleePose pose = MELEE_POSES.get(actorId);
        return pose == null ? 0 : pose.ticks();
    }

    public static boolean meleeLeftHand(int actorId) {
        MeleePose pose = MELEE_POSES.get(actorId);
        return pose != null && pose.kind() == MELEE_TALONS && pose.leftHand();
    }

    /**
     * Local presentation counter for drain hand poses; keeps the hands in play for a few ticks.
     */
    public static void triggerDrain(int actorId, int ticks) {
        // Total and remaining both start at ticks, so drainTotalTicks can serve as the denominator
        // for the pose's progress.
        if (actorId < 0 || ticks <= 0) {
            return;
        }
        DRAIN_POSES.put(actorId, new DrainPose(ticks, ticks));
    }

    public static int drainTicks(int actorId) {
        DrainPose pose = DRAIN_POSES.get(actorId);
        return pose == null ? 0 : pose.ticks();
    }

    /**
     * True while a drain pose runs, or while the actor is in video mode: local state for the
     * local player, the tracked pose for everyone else.
     */
    public static boolean handsInPlay(int actorId) {
        if (drainTicks(actorId) > 0) {
            return true;
        }
        var mc = net.minecraft.client.Minecraft.getInstance();
        // The local player is answered from the synced snapshot, and anyone else from
        // REMOTE_POSES.
        boolean local = mc.player != null && mc.player.getId() == actorId;
        return local ? videoMode : remoteVideoMode(actorId);
    }

    public static int drainTotalTicks(int actorId) {
        DrainPose pose = DRAIN_POSES.get(actorId);
        return pose == null ? 0 : pose.total();
    }

    public static void clientTick() {
        // checkLevel runs at the top so a level change clears stale cache before any entity-id lookup.
        checkLevel();
        // Pre-decrement: the tick that reaches 0 also turns the wall off.
        if (surgeTicks > 0 && --surgeTicks == 0) {
            surgeWall = false;
        }
        if (torrentTicks > 0) --torrentTicks;
        // When the sidearm runs out locally, its kind and duration reset just as update() would
        // reset them for 0 ticks.
        if (sidearmTicks > 0 && --sidearmTicks == 0) {
            sidearmKind = MELEE_NONE;
            sidearmDurationTicks = 0;
        }
        // Count the cooldown down locally between syncs.
        if (sidearmCooldown > 0 && --sidearmCooldown == 0) {
            sidearmCooldownKind = MELEE_NONE;
        }
        // Suppressed power rendering clears the screen drain at once; otherwise it decays per tick.
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            screenDrainTicks = 0;
            screenDrainTotalTicks = 0;
        } else if (screenDrainTicks > 0) {
            --screenDrainTicks;
        }
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Without a level, every cache is emptied and the method returns, because the sweeps below
        // need getEntity and the game time.
        if (mc.level == null) {
            REMOTE_POSES.clear();
            MELEE_POSES.clear();
            DRAIN_POSES.clear();
            screenDrainTicks = 0;
            screenDrainTotalTicks = 0;
            return;
        }

        long now = mc.level.getGameTime();
        Iterator<Map.Entry<Integer, RemotePose>> poseIterator = REMOTE_POSES.entrySet().iterator();
        while (poseIterator.hasNext()) {
            var entry = poseIterator.next();
            // Drop a pose once it has not been refreshed in time or its entity is gone.
            if (now - entry.getValue().lastUpdateTick() > REMOTE_POSE_TIMEOUT_TICKS
                    || mc.level.getEntity(entry.getKey()) == null) {
                poseIterator.remove();
            }
        }
        Iterator<Map.Entry<Integer, MeleePose>> trackedMeleeIterator = MELEE_POSES.entrySet().iterator();
        while (trackedMeleeIterator.hasNext()) {
            var entry = trackedMeleeIterator.next();
            // Records are immutable, so each tick replaces the entry with one fewer tick; a
            // 12-tick Radiant swing is removed on the 12th tick after its trigger, or sooner once
            // its entity is gone.
            int remaining = entry.getValue().ticks() - 1;
            if (remaining > 0 && mc.level.getEntity(entry.getKey()) != null) {
                entry.setValue(new MeleePose(
                        entry.getValue().kind(), remaining, entry.getValue().leftHand()));
            } else {
                trackedMeleeIterator.remove();
            }
        }
        Iterator<Map.Entry<Integer, DrainPose>> bridgeIterator = DRAIN_POSES.entrySet().iterator();
        while (bridgeIterator.hasNext()) {
            var entry = bridgeIterator.next();
            // The total is carried over unchanged so that only the remaining count falls.
            int remaining = entry.getValue().ticks() - 1;
            if (remaining > 0 && mc.level.getEntity(entry.getKey()) != null) {
                entry.setValue(new DrainPose(entry.getValue().total(), remaining));
            } else {
                bridgeIterator.remove();
            }
        }
    }

    /**
     * Drops all cached state, reverting to neutral/inactive. Clears the local record and every
     * remote player's pose.
     */
    public static void clear() {
        unlocked = false;
        videoMode = false;
        video = 0;
        // Matches the field's initial value, so a cleared state looks like a fresh start.
        maxVideo = 100;
        surgeCooldown = 0;
        torrentCooldown = 0;
        torrentActive = false;
        torrentTicks = 0;
        bladesCooldown = 0;
        shroudCooldown = 0;
        shroudTicks = 0;
        surgeTicks = 0;
        surgeWall = false;
        sidearmKind = MELEE_NONE;
        sidearmTicks = 0;
        sidearmDurationTicks = 0;
        sidearmCooldown = 0;
        sidearmCooldownKind = MELEE_NONE;
        screenDrainTicks = 0;
        screenDrainTotalTicks = 0;
        screenDrainVariant = 0;
        screenDrainIntensity = 0;
        screenDrainSeed = 0;
        REMOTE_POSES.clear();
        MELEE_POSES.clear();
        DRAIN_POSES.clear();
    }

    /**
     * Any value other than 1 or 2, including negatives, maps to MELEE_NONE.
     */
    private static int sanitizeSidearmKind(int kind) {
        return kind == MELEE_RADIANT || kind == MELEE_TALONS ? kind : MELEE_NONE;
    }

    /**
     * lastUpdateTick is the level game time from updatePose and drives the timeout sweep in
     * clientTick.
     */
    private record RemotePose(boolean videoMode,
                              boolean surging,
                              boolean wall,
                              int karmaVariant,
                              int karmaIntensity,
                              int sidearmKind,
                              int karmaValue,
                              long lastUpdateTick) {
    }

    /**
     * ticks is the number of swing ticks remaining, and clientTick decrements it.
     */
    private record MeleePose(int kind,
                             int ticks,
                             boolean leftHand) {
    }

    /**
     * total is the original length and ticks the remaining count.
     */
    private record DrainPose(int total, int ticks) {
    }

}
