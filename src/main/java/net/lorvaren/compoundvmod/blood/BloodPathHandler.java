/*
 * Runs the server side of the blood curse: it registers Fabric event hooks, keeps per-player
 * runtime state in static maps keyed by UUID, and stores lasting progress as the BloodPathState
 * and BloodCurseState attachments on each player. Input arrives three ways: as action codes
 * through handleAction, as sneak-use bites through the entity-use callback, and through a
 * per-level tick that drives hunger, sunlight, swarm flight, Heartsight, sensing and story
 * triggers. A story beat marks a bit flag pending and asks MaryDialogueDeliveryManager to deliver
 * a dialogue; the client's acknowledgement clears the flag and resumes delivery. Most state
 * changes end with sync, which sends the HUD payload and then broadcasts the swarm pose.
 */
package net.lorvaren.compoundvmod.blood;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.ModAdvancements;
import net.lorvaren.compoundvmod.config.ModConfig;
import net.lorvaren.compoundvmod.mary.MaryDialogueCatalog;
import net.lorvaren.compoundvmod.mary.MaryDialogueDeliveryManager;
import net.lorvaren.compoundvmod.network.BloodPathPoseSyncPayload;
import net.lorvaren.compoundvmod.network.BloodPathSyncPayload;
import net.lorvaren.compoundvmod.network.MaryDialoguePayload;
import net.lorvaren.compoundvmod.network.SecondPulsePayload;
import net.lorvaren.compoundvmod.sound.ModSounds;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.PoiTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Every member is static, and the hooks that drive the class exist only after register has run.
 */
public final class BloodPathHandler {
    /**
     * These bound the random delay between awakening and Mary's first encounter: 1200 to 6000
     * ticks, which is one to five minutes at 20 ticks per second.
     */
    private static final int MIN_MARY_DELAY_TICKS = 20 * 60;
    private static final int MAX_MARY_DELAY_TICKS = 20 * 60 * 5;
    private static final int HUNGER_DRAIN_INTERVAL = 200;
    /**
     * This is the bite cooldown without Feast or Devour; bite lowers it to 14 ticks with Feast and
     * to 10 with Devour.
     */
    private static final int BITE_COOLDOWN_TICKS = 20;
    /**
     * These are the ticks since the last feed before each bite-request dialogue may fire: 4800
     * (four minutes) for the first and 9600 (eight minutes) for the second.
     */
    private static final int BITE_REQUEST_DELAY = 20 * 4 * 60;
    private static final int BITE_REQUEST_2_DELAY = 20 * 8 * 60;
    /**
     * These are the chase's base blood cost and cooldown before config scaling; on marked prey the
     * cost is halved and the cooldown drops to two thirds.
     */
    private static final int SHADOW_STEP_COST = 14;
    private static final int SHADOW_STEP_COOLDOWN = 100;
    /**
     * The activation cost is in blood. The intent timeout is how many ticks a swarm survives
     * without a fresh action 2 before it reforms, and the maximum duration forces a reform after
     * 300 ticks.
     */
    private static final int SWARM_ACTIVATION_COST = 4;
    private static final int SWARM_DRAIN_INTERVAL = 10;
    private static final int SWARM_INTENT_TIMEOUT = 12;
    private static final int SWARM_REFORM_COOLDOWN = 60;
    private static final int SWARM_MAX_DURATION = 300;
    /**
     * Heartsight lasts 120 ticks and costs 6 blood, and it cannot start again for 100 ticks after
     * it ends.
     */
    private static final int HEARTSIGHT_DURATION = 120;
    private static final int HEARTSIGHT_COST = 6;
    private static final int HEARTSIGHT_REACTIVATION_COOLDOWN = 100;
    /**
     * This is added on each side of the player's bounding box when counting wounded creatures for
     * the Heartsight readout.
     */
    private static final double HEARTSIGHT_RADIUS = 40.0;
    /**
     * Swarm top speed, in blocks per tick, grows linearly with mastery; swarmMaxSpeed applies it.
     */
    private static final double SWARM_BASE_MAX_SPEED = 0.82;
    private static final double SWARM_MAX_SPEED_PER_MASTERY = 0.0025;
    private static final double SWARM_BASE_ACCELERATION = 0.075;
    private static final double SWARM_ACCELERATION_PER_MASTERY = 0.00035;
    /**
     * This is the minimum mastery before pillagers can be frightened off and the let_go dialogue
     * can fire.
     */
    private static final int PILLAGER_FEAR_MASTERY = 50;
    private static final double VILLAGE_SCAN_RADIUS = 34.0;
    /**
     * A village trial counts as finished only when no adult villagers remain within this distance
     * of the anchor.
     */
    private static final double VILLAGE_LEAVE_RADIUS = 68.0;
    private static final int VILLAGE_POI_RADIUS = 64;
    /**
     * This radius serves two uses: the heartbeat sense around the player, and, after config
     * scaling, the reach used to focus a mark with action 8.
     */
    private static final double SENSE_RADIUS = 18.0;
    /**
     * This is the base raycast reach of the chase; it grows 1.75 times while a prey is marked.
     */
    private static final double SHADOW_TARGET_RANGE = 16.0;
    /**
     * These dust settings are shared by the blood bursts on bites, awakening, veins and the second
     * pulse, and by the awakening veins.
     */
    private static final DustParticleOptions BLOOD_PARTICLE = new DustParticleOptions(0x8e1538, 1.05F);
    private static final DustParticleOptions VEIN_PARTICLE = new DustParticleOptions(0x5b174f, 0.85F);
    /**
     * These per-player runtime maps are keyed by UUID and are never persisted. Disconnect, death,
     * level change and server stop clear them, so a rejoin starts with no cooldowns and no running
     * powers. Each Long value is the absolute game time at which a lock ends.
     */
    private static final Map<UUID, Long> BITE_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Long> ACTION_THROTTLE_UNTIL = new HashMap<>();
    /**
     * These are live swarm flights; having a key here is exactly what sanguineSwarmActive reports.
     */
    private static final Map<UUID, SwarmRuntime> SANGUINE_SWARMS = new HashMap<>();
    private static final Map<UUID, Long> SWARM_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, HeartsightRuntime> HEARTSIGHT = new HashMap<>();
    private static final Map<UUID, Long> HEARTSIGHT_COOLDOWNS = new HashMap<>();
    /**
     * Frightened pillagers are keyed by the pillager's own UUID, so tickPillagerFears can look
     * each one up in whichever level is ticking.
     */
    private static final Map<UUID, PillagerFear> PILLAGER_FEARS = new HashMap<>();
    /**
     * This holds players whose pending dialogues were already replayed on this connection.
     * Disconnect removes the entry, so the next join replays again.
     */
    private static final Set<UUID> REPLAYED_CONNECTIONS = new HashSet<>();
    /**
     * Each flag is a distinct bit of the story flags, tied to the dialogue it triggers. The list
     * order is also the order in which replayPendingDialogues resends pending flags.
     */
    private static final List<DialogueEvent> DIALOGUE_EVENTS = List.of(
            new DialogueEvent(1, "first_encounter"),
            new DialogueEvent(2, "first_sunburn"),
            new DialogueEvent(4, "first_bite_kill"),
            new DialogueEvent(8, "totem_use"),
            new DialogueEvent(16, "village_ask"),
            new DialogueEvent(32, "village_leave"),
            new DialogueEvent(64, "village_finish"),
            new DialogueEvent(128, "bite_request"),
            new DialogueEvent(256, "bite_request_2"),
            new DialogueEvent(512, "let_go"),
            new DialogueEvent(1024, "kneel_to_you"),
            new DialogueEvent(2048, "sculk_encounter_high_honor"),
            new DialogueEvent(4096, "sculk_encounter_low_honor"));

    /**
     * This is the canonical first-encounter id. Acknowledging it while flag 1 is pending completes
     * the introduction and activates the curse.
     */
    private static final String FIRST_ENCOUNTER_ID = "mary.story.intro.first_encounter";
    /**
     * This guard stops a second call to register from attaching every hook twice.
     */
    private static boolean registered;

    private BloodPathHandler() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        MaryLocationStoryEngine.validateScenarioPolicy();
        // The sub-handlers register here, so one call to this method wires up the whole blood
        // module.
        BloodCrimsonHandler.register();
        BloodCurseEchoHandler.register();
        MaryContextStoryHandler.register();
        MaryProgressionStoryHandler.register();
        // Each level's end tick runs tickLevel for the players in that level.
        ServerTickEvents.END_LEVEL_TICK.register(BloodPathHandler::tickLevel);
        // A joining player is synced at once. Pending dialogues are replayed later from tickLevel,
        // once the client can receive dialogue payloads.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> sync(handler.getPlayer()));
        // When one player starts tracking another, the tracker gets that player's current pose at
        // once, so a swarm already in flight shows up right away.
        EntityTrackingEvents.START_TRACKING.register((entity, tracker) -> {
            if (entity instanceof ServerPlayer tracked) sendPose(tracker, tracked);
        });
        // On disconnect every runtime power ends without presentation and every per-player map
        // entry is dropped. The attachments themselves are not touched here.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            BloodCurseEchoHandler.clearPlayer(handler.getPlayer(), true, false);
            finishSanguineSwarm(handler.getPlayer(), false);
            finishHeartsight(handler.getPlayer(), handler.getPlayer().level().getGameTime(), false);
            MaryDialogueDeliveryManager.clearPlayer(handler.getPlayer());
            MaryLocationStoryEngine.clearRuntime(handler.getPlayer());
            UUID playerId = handler.getPlayer().getUUID();
            BITE_COOLDOWNS.remove(playerId);
            BloodMark.clear(playerId);
            BloodOverflow.clear(playerId);
            BloodChase.clear(playerId);
            ACTION_THROTTLE_UNTIL.remove(playerId);
            SWARM_COOLDOWNS.remove(playerId);
            HEARTSIGHT.remove(playerId);
            HEARTSIGHT_COOLDOWNS.remove(playerId);
            REPLAYED_CONNECTIONS.remove(playerId);
            BloodCrimsonHandler.clearPlayer(handler.getPlayer(), false);
        });
        // Swarms are ended while the player list is still available, so the gravity and
        // invisibility flags the swarm changed are put back.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                BloodCurseEchoHandler.clearPlayer(player, true, false);
                finishSanguineSwarm(player, false);
            }
        });
        // After shutdown every static map is emptied, so a server started again in the same
        // process begins with no leftover entries.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            BITE_COOLDOWNS.clear();
            BloodMark.clearAll();
            BloodOverflow.clearAll();
            BloodChase.clearAll();
            ACTION_THROTTLE_UNTIL.clear();
            SANGUINE_SWARMS.clear();
            SWARM_COOLDOWNS.clear();
            HEARTSIGHT.clear();
            HEARTSIGHT_COOLDOWNS.clear();
            PILLAGER_FEARS.clear();
            REPLAYED_CONNECTIONS.clear();
            MaryDialogueDeliveryManager.clearAll();
            MaryLocationStoryEngine.clearRuntime();
            BloodCrimsonHandler.clearAll();
            BloodCurseEchoHandler.clearAll();
        });
        // A bite needs a server-side main-hand use while sneaking. Any other use passes, so normal
        // interaction goes ahead.
        UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            if (!(player instanceof ServerPlayer serverPlayer) || !(level instanceof ServerLevel)) {
                return InteractionResult.PASS;
            }
            if (hand != InteractionHand.MAIN_HAND || !serverPlayer.isShiftKeyDown()) {
                return InteractionResult.PASS;
            }
            if (entity instanceof LivingEntity target && canBite(serverPlayer, target)) {
                return bite(serverPlayer, target);
            }
            return InteractionResult.PASS;
        });
        // Location stories are told about every death. A dying player also loses all body runtime
        // and is synced.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            MaryLocationStoryEngine.onDefinitiveTargetDeath(entity);
            if (entity instanceof ServerPlayer player) {
                clearBodyRuntime(player);
                sync(player);
            }
        });
        // A dimension change ends every active power and clears mark, overflow and chase state
        // before the sync. Heartsight's cooldown is timed from the destination level's game time.
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) -> {
            BloodCurseEchoHandler.clearPlayer(player, true, false);
            finishSanguineSwarm(player, false);
            finishHeartsight(player, destination.getGameTime(), false);
            BloodCrimsonHandler.clearPlayer(player, false);
            BloodMark.clear(player.getUUID());
            BloodOverflow.clear(player.getUUID());
            BloodChase.clear(player.getUUID());
            sync(player);
        });
        // Returning false cancels the death, so a player survives exactly when trySecondPulse
        // fires. Any other entity dies normally.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) ->
                !(entity instanceof ServerPlayer player) || !trySecondPulse(player, source));
        // alive is true when the new player object does not come from a death. In that case the
        // curse carries over, and blood is drained if the copy cut a shared form short. After a
        // real death the curse returns to DORMANT, and the path state keeps only what
        // loseCursedBody returns.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            boolean sharedFormInterrupted = BloodCurseEchoHandler.sharedFormActive(oldPlayer);
            BloodCurseEchoHandler.clearPlayer(oldPlayer, true, false);
            clearBodyRuntime(oldPlayer);
            BloodCurseState previousCurse = curseState(oldPlayer);
            if (alive) {
                setCurseState(newPlayer, previousCurse);
                if (sharedFormInterrupted) drainAllBloodForSharedForm(newPlayer);
                sync(newPlayer);
                return;
            }
            setCurseState(newPlayer, BloodCurseState.DORMANT);
            BloodPathState remembered = state(newPlayer)
                    .loseCursedBody(newPlayer.level().getGameTime(), currentTotemUses(newPlayer));
            setState(newPlayer, remembered);
            clearBodyRuntime(newPlayer);
            sync(newPlayer);
        });
    }

    /**
     * Returns false if the curse is already bound or the module is off. Both a fresh awakening and
     * a rebind schedule Mary 1200 ticks plus a random 0 to 4800 ahead; a roll of 2400, for
     * example, puts maryDueAt 3600 ticks away. A rebound body that already met Mary goes straight
     * to ACTIVE, and any other goes to PENDING.
     */
    public static boolean awaken(ServerPlayer player) {
        BloodPathState current = state(player);
        if (curseBound(player) || !ModConfig.get().isModuleEnabled("blood_path")) return false;
        long now = player.level().getGameTime();
        // nextInt's bound is exclusive, hence the +1, so the full 6000-tick delay can be drawn.
        int delay = MIN_MARY_DELAY_TICKS + player.getRandom().nextInt(MAX_MARY_DELAY_TICKS - MIN_MARY_DELAY_TICKS + 1);
        BloodPathState awakened = current.awakened()
                ? current.rebindBody(now, now + delay, currentTotemUses(player))
                : BloodPathState.awaken(now, now + delay, currentTotemUses(player));
        setCurseState(player, awakened.maryIntroduced() ? BloodCurseState.ACTIVE : BloodCurseState.PENDING);
        setState(player, awakened);
        ServerLevel level = player.level();
        level.sendParticles(BLOOD_PARTICLE, player.getX(), player.getY() + 1.0, player.getZ(), 38, 0.45, 0.75, 0.45, 0.025);
        level.sendParticles(VEIN_PARTICLE, player.getX(), player.getY() + 0.8, player.getZ(), 24, 0.35, 0.55, 0.35, 0.015);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.65F, 0.55F);
        sync(player);
        return true;
    }

    /**
     * A player without the attachment reads as DORMANT, and that default is not written back.
     */
    public static BloodPathState state(ServerPlayer player) {
        BloodPathState state = player.getAttached(BloodPathAttachments.STATE);
        return state == null ? BloodPathState.DORMANT : state;
    }

    /**
     * A missing attachment reads as UNMIGRATED. An uninitialised value is derived once from the
     * path state and stored, so later reads skip this step: not awakened gives DORMANT, introduced
     * gives ACTIVE, and anything else gives PENDING.
     */
    public static BloodCurseState curseState(ServerPlayer player) {
        BloodCurseState curse = player.getAttached(BloodPathAttachments.CURSE);
        if (curse == null) curse = BloodCurseState.UNMIGRATED;
        if (!curse.initialized()) {
            BloodPathState historical = state(player);
            curse = !historical.awakened()
                    ? BloodCurseState.DORMANT
                    : historical.maryIntroduced() ? BloodCurseState.ACTIVE : BloodCurseState.PENDING;
            setCurseState(player, curse);
        }
        return curse;
    }

    public static boolean curseActive(ServerPlayer player) {
        return curseState(player).active();
    }

    /**
     * rejectsCompoundV, awaken and maryMaySpeak all depend on this bound test.
     */
    private static boolean curseBound(ServerPlayer player) {
        return curseState(player).bound();
    }

    public static boolean rejectsCompoundV(ServerPlayer player) {
        return player != null && curseBound(player);
    }

    /**
     * The second pulse needs an active curse whose pulse is not yet spent, plus a completed
     * introduction. trySecondPulse checks this before cancelling a death.
     */
    public static boolean secondPulseAvailable(ServerPlayer player) {
        BloodCurseState curse = curseState(player);
        return curse.active() && !curse.secondPulseConsumed() && state(player).maryIntroduced();
    }

    /**
     * Powers need an active curse and the module enabled in config; every power entry point checks
     * this through here or through canUsePower.
     */
    public static boolean hasBloodPath(ServerPlayer player) {
        return curseActive(player) && ModConfig.get().isModuleEnabled("blood_path");
    }

    public static int blood(ServerPlayer player) {
        return state(player).blood();
    }

    public static int bond(ServerPlayer player) {
        return state(player).bond();
    }

    public static int mastery(ServerPlayer player) {
        return state(player).mastery();
    }

    /**
     * Turns the absolute value into a delta for adjustBond: bond 30 with value 150 clamps to 100
     * and applies +70. It does nothing until Mary is introduced.
     */
    public static void setBond(ServerPlayer player, int value) {
        BloodPathState current = state(player);
        if (!hasBloodPath(player) || !current.maryIntroduced()) return;
        setState(player, current.adjustBond(Mth.clamp(value, -100, 100) - current.bond()));
        sync(player);
    }

    /**
     * Moves blood to the clamped target through the same paths play uses. Raising it calls feed
     * with the difference and zero for feed's other two amounts; lowering it calls spendBlood. For
     * example, blood 40 with value 120 feeds 60.
     */
    public static void setBlood(ServerPlayer player, int value) {
        BloodPathState current = state(player);
        if (!hasBloodPath(player) || !player.isAlive() || player.isSpectator()) return;
        int target = Mth.clamp(value, 0, 100);
        BloodPathState updated = target >= current.blood()
                ? current.feed(target - current.blood(), 0, 0, player.level().getGameTime())
                : current.spendBlood(current.blood() - target);
        setState(player, updated);
        sync(player);
    }

    /**
     * Returns true when the memory changed. If nothing changed, it returns true only when enabling
     * a key that was already remembered, so forgetting an absent key returns false. It needs an
     * awakened path and a non-blank key.
     */
    public static boolean setMemory(ServerPlayer player, String key, boolean enabled) {
        BloodPathState current = state(player);
        if (!current.awakened() || key == null || key.isBlank()) return false;
        BloodMemoryState memory = enabled ? current.memory().remember(key) : current.memory().forget(key);
        if (memory.equals(current.memory())) return enabled && current.memory().remembers(key);
        setState(player, current.withMemory(memory));
        sync(player);
        return true;
    }

    public static void setProgression(ServerPlayer player, BloodProgressionState progression) {
        BloodPathState current = state(player);
        if (!hasBloodPath(player) || progression == null) return;
        setState(player, current.withProgression(progression));
        sync(player);
    }

    /**
     * Puts the player fully back to dormant: it ends powers, drops cooldowns and context story
     * runtime, resets both attachments and empties the curse echo memory. Removing the
     * REPLAYED_CONNECTIONS entry lets the next tick replay dialogues again.
     */
    public static void resetMary(ServerPlayer player) {
        BloodCurseEchoHandler.clearPlayer(player, false, false);
        finishSanguineSwarm(player, false);
        finishHeartsight(player, player.level().getGameTime(), false);
        SWARM_COOLDOWNS.remove(player.getUUID());
        HEARTSIGHT_COOLDOWNS.remove(player.getUUID());
        MaryContextStoryHandler.clearPlayer(player);
        setState(player, BloodPathState.DORMANT);
        setCurseState(player, BloodCurseState.DORMANT);
        BITE_COOLDOWNS.remove(player.getUUID());
        ACTION_THROTTLE_UNTIL.remove(player.getUUID());
        REPLAYED_CONNECTIONS.remove(player.getUUID());
        player.setAttached(BloodPathAttachments.CURSE_ECHO, BloodCurseEchoMemory.EMPTY);
        sync(player);
    }

    /**
     * Only a bound curse rejects the vial. The first rejection after the introduction is
     * remembered and queues a lore dialogue; if the queue did not keep it, a pending marker is
     * remembered instead. The sickness, splash, sound and message play on every rejection.
     */
    public static void rejectCompoundV(ServerPlayer player) {
        BloodPathState current = state(player);
        if (!rejectsCompoundV(player)) return;
        if (!current.memory().remembers("story.compound_v_rejected") && current.maryIntroduced()) {
            BloodMemoryState memory = current.memory().remember("story.compound_v_rejected")
                    .queueDialogue("mary.story.lore.compound_v_rejection");
            if (!memory.hasPendingDialogue("mary.story.lore.compound_v_rejection")) {
                memory = memory.remember("story.compound_v_rejection_pending");
            }
            setState(player, current.withMemory(memory));
            // Replaying here sends the newly queued lore dialogue right away.
            MaryContextStoryHandler.replayPersistentDialogues(player);
        }
        player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 120, 0, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0, false, false, true));
        player.level().sendParticles(ParticleTypes.SPLASH, player.getX(), player.getY() + 1.0, player.getZ(),
                18, 0.32, 0.28, 0.32, 0.06);
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.GENERIC_DRINK.value(), SoundSource.PLAYERS, 0.55F, 0.55F);
        player.sendSystemMessage(Component.literal("Something is rejecting this vial.")
                .withStyle(ChatFormatting.DARK_RED), true);
        sync(player);
    }

    public static List<String> maryDialogueIds() {
        return MaryDialogueCatalog.ids();
    }

    /**
     * Returns false for an unknown id or when the client cannot receive dialogue payloads. Forcing
     * the first encounter for an awakened but unintroduced player first marks flag 1 pending, so
     * acknowledging it completes the introduction just as the scheduled one would.
     */
    public static boolean forceMaryDialogue(ServerPlayer player, String dialogueId) {
        String canonicalId = MaryDialogueCatalog.resolveId(dialogueId);
        if (canonicalId == null) return false;
        if (!ServerPlayNetworking.canSend(player, MaryDialoguePayload.TYPE)) return false;
        BloodPathState current = state(player);
        if (FIRST_ENCOUNTER_ID.equals(canonicalId) && current.awakened()
                && !current.maryIntroduced() && !current.dialoguePending(1)) {
            current = current.markDialoguePending(1);
            setState(player, current);
            sync(player);
        }
        return MaryDialogueDeliveryManager.requestForced(player, canonicalId, current.bondLevel());
    }

    public static void adjustBond(ServerPlayer player, int amount) {
        adjustRelationship(player, amount);
    }

    /**
     * Does nothing before the introduction or for a zero delta, so callers need not check.
     */
    public static void adjustRelationship(ServerPlayer player, int bondDelta) {
        BloodPathState current = state(player);
        if (!current.awakened() || !current.maryIntroduced() || bondDelta == 0) return;
        setState(player, current.adjustBond(bondDelta));
        sync(player);
    }

    /**
     * Dispatches a client action code, and BloodCrimsonHandler gets first claim on the codes it
     * handles. Code 3 reforms a running swarm, 2 starts a swarm or keeps it alive, and 8 marks the
     * focused creature and toggles Heartsight. Code 1 (the chase) and codes from 16 upward (open
     * vein by index) go through the throttle.
     */
    public static void handleAction(ServerPlayer player, int action) {
        if (!hasBloodPath(player)) return;
        if (BloodCurseEchoHandler.sharedFormActive(player)) return;
        if (BloodCrimsonHandler.handlesAction(action)) {
            BloodCrimsonHandler.handleAction(player, action);
            return;
        }
        long now = player.level().getGameTime();
        UUID playerId = player.getUUID();
        if (action == 3) {
            SwarmRuntime runtime = SANGUINE_SWARMS.get(playerId);
            if (runtime != null) runtime.flight.beginReform();
            return;
        }
        if (action == 2) {
            sanguineSwarmIntent(player, now);
            return;
        }
        if (action == 8) {
            LivingEntity focused = raycastLiving(player, ModConfig.get().scaleRange("blood_path", SENSE_RADIUS));
            if (focused != null && BloodMark.mark(player, focused)) {
                player.level().playSound(null, player.blockPosition(), SoundEvents.WARDEN_HEARTBEAT,
                        SoundSource.PLAYERS, 0.34F, 0.58F);
            }
            toggleHeartsight(player, now);
            return;
        }
        // This is the throttle: after an accepted action at tick t, the next one passes at t+2 at
        // the earliest.
        if (now < ACTION_THROTTLE_UNTIL.getOrDefault(playerId, 0L)) return;
        ACTION_THROTTLE_UNTIL.put(playerId, now + 2L);
        if (action == 1) {
            shadowStep(player);
        } else if (action >= 16 && action < 16 + BloodProgressionState.ORDERED.size()) {
            openVein(player, action - 16);
        }
    }

    /**
     * Opens a vein only when it is ready and not yet open. A null id from idAt, for an index out
     * of range, is ignored.
     */
    public static void openVein(ServerPlayer player, int index) {
        BloodPathState current = state(player);
        String veinId = BloodProgressionState.idAt(index);
        if (!hasBloodPath(player) || !current.maryIntroduced() || veinId == null
                || !current.progression().isReady(veinId) || current.progression().isOpened(veinId)) return;
        setState(player, current.withProgression(current.progression().open(veinId)));
        player.level().sendParticles(BLOOD_PARTICLE, player.getX(), player.getY() + 1.0, player.getZ(),
                24, 0.35, 0.55, 0.35, 0.018);
        player.level().playSound(null, player.blockPosition(), SoundEvents.WARDEN_HEARTBEAT,
                SoundSource.PLAYERS, 0.75F, 0.72F);
        sync(player);
    }

    /**
     * Grip is BloodCrimsonHandler's action 0.
     */
    public static void bloodGrip(ServerPlayer player) {
        BloodCrimsonHandler.handleAction(player, 0);
    }

    /**
     * Shows a translated refusal on the action bar; the reason string is the last segment of the
     * translation key.
     */
    private static void refuse(ServerPlayer player, String reason) {
        player.sendSystemMessage(Component.translatable("compoundvmod.blood_path.chase." + reason)
                .withStyle(ChatFormatting.GRAY), true);
    }

    /**
     * Launches a chase at the creature in the crosshair. The checks run in order, each with its
     * own refusal: vein opened; not busy with a swarm or grip; off cooldown unless a chain is
     * running; a target with circulating blood; that target at or below 75% health unless it is
     * the marked prey; player targets allowed by config; enough blood. At base values, marked prey
     * costs 7 blood and 66 cooldown ticks instead of 14 and 100.
     */
    public static void shadowStep(ServerPlayer player) {
        BloodPathState current = state(player);
        long now = player.level().getGameTime();
        int chaseCost = ModConfig.get().scaleResourceCost("blood_path", SHADOW_STEP_COST);
        if (!canUsePower(player, current)) return;
        if (!current.progression().isOpened("predator.the_chase")) { refuse(player, "locked"); return; }
        if (sanguineSwarmActive(player) || BloodCrimsonHandler.gripMode(player) != 0) { refuse(player, "busy"); return; }
        boolean chaining = BloodChase.chaining(player, now);
        if (!chaining && now < current.shadowStepCooldownUntil()) { refuse(player, "cooldown"); return; }
        ServerLevel level = player.level();
        LivingEntity marked = BloodMark.prey(player);
        double reach = ModConfig.get().scaleRange("blood_path", SHADOW_TARGET_RANGE);
        // A marked prey extends the reach of the chase.
        LivingEntity prey = raycastLiving(player, marked == null ? reach : reach * 1.75);
        boolean onPrey = prey != null && BloodMark.isPrey(player, prey);
        if (prey == null || !BloodBearingEntities.hasCirculatingBlood(prey)) {
            refuse(player, "no_target"); return;
        }
        // An unmarked target must already be wounded, so a 20-health mob qualifies only at 15
        // health or below.
        if (!onPrey && prey.getHealth() > prey.getMaxHealth() * 0.75f) { refuse(player, "unwounded"); return; }
        if (prey instanceof ServerPlayer other && (!ModConfig.get().powersAffectPlayers()
                || (!ModConfig.get().friendlyFire() && player.isAlliedTo(other)))) { refuse(player, "no_target"); return; }
        // The cost is halved with a floor of 1, so a scaled cost of 1 still costs 1 on prey.
        int actualCost = onPrey ? Math.max(1, chaseCost / 2) : chaseCost;
        // Stored blood and the overflow amount are weighed together here, so the chase can be paid
        // partly from overflow.
        if (!chaining && !BloodOverflow.canCover(current.blood(), BloodOverflow.amount(player), actualCost)) {
            refuse(player, "blood"); return;
        }
        Vec3 origin = player.position();
        level.sendParticles(ParticleTypes.SQUID_INK, origin.x, origin.y + 1.0,
                origin.z, 18, 0.30, 0.55, 0.30, 0.025);
        BloodChase.launch(player, prey, now);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PHANTOM_FLAP,
                SoundSource.PLAYERS, 0.75F, 0.62F);
        // Chained chases are free and keep the existing cooldown.
        if (chaining) { sync(player); return; }
        // Whatever BloodOverflow.spend returns comes out of stored blood. The state is read fresh
        // here rather than reusing current, since BloodChase.launch ran in between.
        int spend = BloodOverflow.spend(player, actualCost);
        long cooldown = ModConfig.get().scaleCooldown("blood_path", SHADOW_STEP_COOLDOWN);
        // This is integer math: a cooldown of 100 on prey gives 100 * 2 / 3 = 66 ticks.
        setState(player, state(player).spendBlood(spend).withShadowStepCooldown(now + (onPrey ? cooldown * 2L / 3L : cooldown)));
        sync(player);
    }

    /**
     * While a swarm runs, each action 2 only refreshes lastIntentAt, so repeated input keeps it
     * alive and silence lets the 12-tick timeout begin the reform. A new swarm needs the opened
     * vein, 4 blood and no reform cooldown. The player also must not be riding, chasing, gripping
     * or in shared form, and must not already be weightless, invisible or noclipping.
     */
    private static void sanguineSwarmIntent(ServerPlayer player, long now) {
        SwarmRuntime active = SANGUINE_SWARMS.get(player.getUUID());
        if (active != null) {
            active.lastIntentAt = now;
            return;
        }
        BloodPathState current = state(player);
        if (!canUsePower(player, current) || !current.maryIntroduced()) return;
        if (!current.progression().isOpened("hunger.sanguine_swarm")) return;
        if (current.blood() < SWARM_ACTIVATION_COST) return;
        if (now < SWARM_COOLDOWNS.getOrDefault(player.getUUID(), 0L)) return;
        if (player.isPassenger() || BloodChase.flying(player)
                || BloodCrimsonHandler.gripMode(player) != 0
                || BloodCurseEchoHandler.sharedFormActive(player)
                || player.isNoGravity() || player.isInvisible() || player.noPhysics) return;

        // The starting velocity is 35% of the current motion, capped at top speed. At mastery 0,
        // for example, a motion of length 3.0 gives 1.05, which is cut to 0.82.
        Vec3 initialVelocity = clampLength(player.getDeltaMovement().scale(0.35), swarmMaxSpeed(current));
        // The runtime records the dimension and the player's prior gravity and invisibility flags.
        // finishSanguineSwarm reads them to decide where to restore position and which flags to
        // put back.
        SwarmRuntime runtime = new SwarmRuntime(player.level().dimension().identifier().toString(), now,
                new SwarmFlight(initialVelocity, player.getLookAngle()), player.isNoGravity(), player.isInvisible());
        SANGUINE_SWARMS.put(player.getUUID(), runtime);
        // Heartsight cannot run alongside the swarm, so it ends here and starts its cooldown.
        finishHeartsight(player, now, false);
        setState(player, current.spendBlood(SWARM_ACTIVATION_COST));
        // The player is weightless and invisible in swarm form, and tickSanguineSwarm sets both
        // again every tick.
        player.setNoGravity(true);
        player.setInvisible(true);
        player.resetFallDistance();
        ServerLevel level = player.level();
        float pitch = 0.96F + player.getRandom().nextFloat() * 0.08F;
        level.playSound(player, player.blockPosition(), ModSounds.SANGUINE_SWARM_ACTIVATION,
                SoundSource.PLAYERS, 0.92F, pitch);
        broadcastPose(player);
        sync(player);
    }

    /**
     * Runs each tick with the latest state. Death, spectator mode, another dimension, mounting or
     * a closed vein end the flight at once. An intent timeout, the 300-tick limit or empty blood
     * only begin a reform, which the flight plays out until finished() reports true.
     */
    private static void tickSanguineSwarm(ServerPlayer player, BloodPathState current, long now) {
        SwarmRuntime runtime = SANGUINE_SWARMS.get(player.getUUID());
        if (runtime == null) return;
        String dimension = player.level().dimension().identifier().toString();
        if (!player.isAlive() || player.isSpectator() || !runtime.dimension.equals(dimension)
                || player.isPassenger() || !current.awakened()
                || !current.progression().isOpened("hunger.sanguine_swarm")) {
            finishSanguineSwarm(player, true);
            return;
        }
        if (now - runtime.lastIntentAt > SWARM_INTENT_TIMEOUT || now - runtime.startedAt >= SWARM_MAX_DURATION
                || current.blood() <= 0) {
            runtime.flight.beginReform();
        }

        // flight.tick returns the blood owed this tick. That amount goes through
        // BloodOverflow.spend, and whatever comes back is taken from stored blood; hitting zero
        // starts a reform.
        int cost = runtime.flight.tick(player, swarmMaxSpeed(current));
        cost = BloodOverflow.spend(player, cost);
        if (cost > 0) {
            current = current.spendBlood(cost);
            setState(player, current);
            if (current.blood() <= 0) runtime.flight.beginReform();
        }
        runtime.flight.move(player);
        // travelled adds up the per-tick speed, so 400 means roughly 400 blocks flown in total.
        runtime.travelled += runtime.flight.velocity().length();
        if (runtime.travelled >= 400.0) ModAdvancements.SWARM_DISTANCE.award(player);
        player.setNoGravity(true);
        player.setInvisible(true);
        // A strike awards the impact advancement and sets the reform cooldown; the flight goes on
        // until finished.
        if (runtime.flight.struck()) swarmImpact(player, runtime);
        if (runtime.flight.finished()) {
            finishSanguineSwarm(player, true);
        } else {
            // While flying, the pose goes out on every even tick and the full sync on every fifth
            // tick.
            if ((now & 1L) == 0L) broadcastPose(player);
            if (now % 5L == 0L) sync(player);
        }
    }

    /**
     * Sets the reform cooldown from the moment of impact; finishSanguineSwarm sets it again when
     * the flight ends.
     */
    private static void swarmImpact(ServerPlayer player, SwarmRuntime runtime) {
        ModAdvancements.SWARM_IMPACT.award(player);
        ServerLevel level = player.level();
        level.playSound(null, player.blockPosition(), SoundEvents.GENERIC_BIG_FALL,
                SoundSource.PLAYERS, 0.85F, 1.45F);
        SWARM_COOLDOWNS.put(player.getUUID(), level.getGameTime() + SWARM_REFORM_COOLDOWN);
    }

    /**
     * Returns at once when no swarm is running, so every cleanup path can call it. The collision
     * position is restored only in the dimension the flight began in. presentation=false skips the
     * heartbeat sound.
     */
    private static void finishSanguineSwarm(ServerPlayer player, boolean presentation) {
        SwarmRuntime runtime = SANGUINE_SWARMS.remove(player.getUUID());
        if (runtime == null) return;
        if (runtime.dimension.equals(player.level().dimension().identifier().toString())) {
            runtime.flight.restoreCollisionPosition(player);
        }
        // Invisibility stays on if a potion effect grants it. Horizontal motion keeps 72%. For a
        // player who had gravity, vertical motion is clamped to -0.08..0.10, so a dive of -0.6
        // becomes -0.08, and fall distance is reset.
        player.noPhysics = false;
        player.setNoGravity(runtime.wasNoGravity);
        player.setInvisible(runtime.wasInvisible || player.hasEffect(MobEffects.INVISIBILITY));
        Vec3 motion = player.getDeltaMovement();
        double vertical = runtime.wasNoGravity ? motion.y : Mth.clamp(motion.y, -0.08, 0.10);
        player.setDeltaMovement(motion.x * 0.72, vertical, motion.z * 0.72);
        // hurtMarked makes the server send the new motion to the client.
        player.hurtMarked = true;
        player.resetFallDistance();
        SWARM_COOLDOWNS.put(player.getUUID(), player.level().getGameTime() + SWARM_REFORM_COOLDOWN);
        broadcastPose(player);
        if (presentation && player.isAlive()) {
            ServerLevel level = player.level();
            level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.55F, 0.92F);
        }
        sync(player);
    }

    /**
     * Top speed in blocks per tick is 0.82 at mastery 0 and 0.92 at mastery 40.
     */
    private static double swarmMaxSpeed(BloodPathState state) {
        return SWARM_BASE_MAX_SPEED + state.mastery() * SWARM_MAX_SPEED_PER_MASTERY;
    }

    public static boolean sanguineSwarmActive(ServerPlayer player) {
        return SANGUINE_SWARMS.containsKey(player.getUUID());
    }

    /**
     * Squared lengths are compared, so a vector already within the limit is returned unchanged,
     * and normalize only runs on a nonzero vector.
     */
    private static Vec3 clampLength(Vec3 value, double maximum) {
        double lengthSqr = value.lengthSqr();
        return lengthSqr > maximum * maximum ? value.normalize().scale(maximum) : value;
    }

    /**
     * Totem use is flag 8 and gives +1 bond.
     */
    public static void triggerTotemUse(ServerPlayer player) {
        markAndSpeak(player, 8, "totem_use", 1);
    }

    /**
     * Cult kneeling is flag 1024 and gives +2 bond.
     */
    public static void triggerCultKneel(ServerPlayer player) {
        markAndSpeak(player, 1024, "kneel_to_you", 2);
    }

    /**
     * At most one of the two sculk dialogues can ever fire. Bond level 1 skips it without marking
     * anything, so a later visit can still fire it. Level 2 picks the high-honor line (flag 2048),
     * and any other level the low-honor one (flag 4096).
     */
    public static void triggerSculkEncounter(ServerPlayer player) {
        BloodPathState current = state(player);
        if (!current.awakened() || !current.maryIntroduced()
                || current.hasTriggered(2048)
                || current.hasTriggered(4096)
                || current.dialoguePending(2048)
                || current.dialoguePending(4096)) {
            return;
        }
        if (current.bondLevel() == 1) return;
        boolean highBond = current.bondLevel() == 2;
        markAndSpeak(player, highBond ? 2048 : 4096,
                highBond ? "sculk_encounter_high_honor" : "sculk_encounter_low_honor", 0);
    }

    /**
     * Once Mary is introduced, the village trial is handed to MaryLocationStoryEngine and its
     * result is returned.
     */
    public static boolean beginVillageTemptation(ServerPlayer player, BlockPos anchor, int villagerCount) {
        if (state(player).maryIntroduced()) {
            return MaryLocationStoryEngine.beginVillage(player, anchor, villagerCount);
        }
        BloodPathState current = state(player);
        String dimension = player.level().dimension().identifier().toString();
        if (!current.awakened() || !current.maryIntroduced() || current.dialoguePending(16)
                || current.village().active() || !current.village().pendingDialogues().isEmpty()
                || current.village().hasVisited(dimension, anchor)) return false;
        BloodVillageState village = current.village().beginNext(anchor, dimension, Mth.clamp(villagerCount, 3, 32));
        BloodPathState updated = current.withVillage(village);
        setState(player, updated);
        sendMary(player, "village_ask", updated.bondLevel());
        sync(player);
        return true;
    }

    /**
     * An active location session of type VILLAGE is completed by the location engine instead.
     * Otherwise the village-state trial finishes only when it is active, not already finishing, at
     * its victim goal, and has no adult villagers left within 68 blocks of the anchor.
     */
    public static void finishVillageTemptation(ServerPlayer player) {
        if (state(player).memory().locations().session().identity().type() == MaryLocationType.VILLAGE) {
            MaryLocationStoryEngine.completeActiveVillage(player);
            return;
        }
        BloodPathState current = state(player);
        if (!current.village().active() || current.village().hasPendingDialogue("village_finish")
                || current.village().victims() < current.village().victimGoal()
                || !nearbyVillagers(player.level(), current.village().anchorPos(), VILLAGE_LEAVE_RADIUS).isEmpty()) return;
        // The first village ever gives 6 bond and readies Heartsight, while later ones give 2.
        // Both feed 30 blood and pass 12 as feed's third amount.
        int bondGain = current.memory().villagesCompleted() == 0 ? 6 : 2;
        boolean firstVillage = current.memory().villagesCompleted() == 0;
        BloodPathState updated = current.feed(30, bondGain, 12, player.level().getGameTime())
                .withVillage(current.village().resolve("village_finish"))
                .withMemory(current.memory().completeVillage());
        if (firstVillage) {
            updated = updated.withProgression(updated.progression().makeReady("heart.heartsight"));
        }
        setState(player, updated);
        sendMary(player, "village_finish", updated.bondLevel());
        sync(player);
    }

    /**
     * As with finishing, a VILLAGE location session goes to the engine. Leaving after any victims
     * counts as abandoning, for -8 bond; leaving with none costs -5.
     */
    public static void leaveVillageTemptation(ServerPlayer player) {
        if (state(player).memory().locations().session().identity().type() == MaryLocationType.VILLAGE) {
            MaryLocationStoryEngine.leaveActiveVillage(player);
            return;
        }
        BloodPathState current = state(player);
        if (!current.village().active() || current.village().hasPendingDialogue("village_leave")) return;
        boolean abandoned = current.village().victims() > 0;
        BloodPathState updated = current.adjustBond(abandoned ? -8 : -5)
                .withVillage(current.village().resolve("village_leave"))
                .withMemory(current.memory().refuseVillage(abandoned));
        setState(player, updated);
        sendMary(player, "village_leave", updated.bondLevel());
        sync(player);
    }

    /**
     * Sends the pillager away from the player, to a point 22 blocks beyond it along the line from
     * player to pillager, at speed factor 1.55 with Speed II for 160 ticks. Returns false unless
     * mastery is at least 50 and let_go has neither fired nor is pending.
     */
    public static boolean triggerPillagerFear(ServerPlayer player, Pillager pillager) {
        BloodPathState current = state(player);
        if (!current.awakened() || !current.maryIntroduced() || current.mastery() < PILLAGER_FEAR_MASTERY
                || current.hasTriggered(512) || current.dialoguePending(512)
                || pillager == null || !pillager.isAlive()) return false;
        Vec3 away = pillager.position().subtract(player.position());
        // A pillager standing on the player gets an arbitrary +X direction, so normalize never
        // works on a zero vector.
        if (away.lengthSqr() < 0.01) away = new Vec3(1.0, 0.0, 0.0);
        Vec3 destination = pillager.position().add(away.normalize().scale(22.0));
        pillager.setTarget(null);
        pillager.getNavigation().moveTo(destination.x, destination.y, destination.z, 1.55);
        pillager.addEffect(new MobEffectInstance(MobEffects.SPEED, 160, 1, false, false, true));
        // tickPillagerFears keeps this order alive for the same 160 ticks and drops the pillager's
        // target again every tick.
        PILLAGER_FEARS.put(pillager.getUUID(), new PillagerFear(
                player.level().dimension().identifier().toString(), player.getUUID(), player.level().getGameTime() + 160L));
        markAndSpeak(player, 512, "let_go", 1);
        return true;
    }

    /**
     * Resolves a bite in stages: cooldown, damage plus Devour's finisher, blood gain and overflow,
     * advancements, feed bookkeeping and vein readiness, healing and effects, then story hooks.
     * The cooldown is claimed before the damage roll, so a blocked hit still waits out the
     * cooldown and returns FAIL.
     */
    private static InteractionResult bite(ServerPlayer player, LivingEntity target) {
        long now = player.level().getGameTime();
        long cooldown = BITE_COOLDOWNS.getOrDefault(player.getUUID(), 0L);
        if (now < cooldown) return InteractionResult.FAIL;
        BloodPathState beforeFeed = state(player);
        boolean onPrey = BloodMark.isPrey(player, target);
        double preyPressure = onPrey ? BloodMark.pressure(player) : 0.0;
        boolean feast = beforeFeed.progression().isOpened("hunger.feast");
        boolean devour = beforeFeed.progression().isOpened("hunger.devour");
        int biteCooldown = devour ? 10 : feast ? 14 : BITE_COOLDOWN_TICKS;
        BITE_COOLDOWNS.put(player.getUUID(), now + biteCooldown);
        ServerLevel level = player.level();
        // This is base damage before config scaling; mastery 40 with Feast, for example, gives 7 +
        // 2 + 2.5 = 11.5.
        float damage = 7.0F + beforeFeed.mastery() / 20.0F + (feast ? 2.5F : 0.0F) + (devour ? 2.0F : 0.0F);
        damage = ModConfig.get().scaleDamage("blood_path", damage, target instanceof Player);
        if (!target.hurtServer(level, player.damageSources().playerAttack(player), damage)) {
            return InteractionResult.FAIL;
        }
        // Devour finishes off targets left at low health.
        if (devour && target.isAlive() && target.getHealth() <= Math.max(5.0F, target.getMaxHealth() * 0.22F)) {
            // The finisher deals current health plus 2, but at least 8. A 40-health target has a
            // threshold of 8.8, so at 8 health it takes 10.
            target.hurtServer(level, player.damageSources().playerAttack(player),
                    ModConfig.get().scaleDamage("blood_path", Math.max(8.0F, target.getHealth() + 2.0F), target instanceof Player));
        }
        boolean killed = !target.isAlive();
        BloodPathState feedBase = state(player);
        // Hunting marked prey adds 0.35 to 1.0 of 16 blood, scaled by pressure after the hit.
        // preyPressure, read before the hit, decides the marked-kill advancement.
        double hunt = onPrey ? 0.35 + BloodMark.pressure(player) * 0.65 : 0.0;
        // Example: an unmarked 20-health target killed with Feast open gives 8 + 9 + 7 + 5 = 29,
        // which is inside Feast's 10..44 clamp.
        int rawGain = 8 + Mth.floor(target.getMaxHealth() * 0.45F)
                + (killed ? 7 : 0) + (feast ? 5 : 0) + (devour && killed ? 10 : 0)
                + (int) Math.round(hunt * 16.0);
        int gain = Mth.clamp(rawGain, 10, devour ? 54 : feast ? 44 : 36);
        // Gain beyond the room left under 100 is offered to the overflow bank; at blood 90, a gain
        // of 29 offers 19. The message appears only when something was actually banked.
        int room = Math.max(0, 100 - feedBase.blood());
        int banked = BloodOverflow.bank(player, gain - room);
        if (banked > 0) {
            player.sendSystemMessage(Component.translatable("compoundvmod.blood_path.overflow",
                    banked, BloodOverflow.amount(player)), true);
        }
        ModAdvancements.FIRST_TASTE.award(player);
        if (BloodOverflow.amount(player) >= 40) ModAdvancements.OVERFLOW_FULL.award(player);
        if (onPrey && killed) {
            if (preyPressure >= 0.75) ModAdvancements.MARKED_KILL.award(player);
            BloodMark.clear(player);
            level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_HEARTBEAT,
                    SoundSource.PLAYERS, 0.5F, 0.5F);
        }
        boolean maryIntroduced = feedBase.maryIntroduced();
        // A meaningful feed needs the introduction and the kill of a hostile creature or of one
        // with at least 20 max health. Only the first meaningful feed passes 1 as feed's second
        // amount.
        boolean meaningfulFeed = maryIntroduced && killed
                && (target instanceof Enemy || target.getMaxHealth() >= 20.0F);
        boolean firstMeaningfulFeed = meaningfulFeed && feedBase.memory().meaningfulFeeds() == 0;
        // feed's third amount is 5 on a kill and 3 otherwise.
        BloodPathState updated = feedBase.feed(gain, firstMeaningfulFeed ? 1 : 0, killed ? 5 : 3, now);
        if (meaningfulFeed) updated = updated.withMemory(updated.memory().recordMeaningfulFeed());
        BloodProgressionState progression = updated.progression();
        // Feeding while hungerStage is 2 or more records a starvation recovery, which readies
        // Feast. The checks below form a chain. An opened chase plus mastery 35 readies
        // Relentless; Feast, a kill, mastery 20 and four meaningful feeds ready Devour; Devour,
        // mastery 35 and six feeds ready the swarm.
        if (maryIntroduced && feedBase.hungerStage() >= 2) {
            BloodMemoryState recovered = updated.memory().recordStarvationRecovery();
            updated = updated.withMemory(recovered);
            if (recovered.starvationRecoveries() >= 1) progression = progression.makeReady("hunger.feast");
        }
        if (maryIntroduced && progression.isOpened("predator.the_chase") && updated.mastery() >= 35) {
            progression = progression.makeReady("predator.relentless");
        }
        if (maryIntroduced && progression.isOpened("hunger.feast") && killed && updated.mastery() >= 20
                && updated.memory().meaningfulFeeds() >= 4) {
            progression = progression.makeReady("hunger.devour");
        }
        if (maryIntroduced && progression.isOpened("hunger.devour") && updated.mastery() >= 35
                && updated.memory().meaningfulFeeds() >= 6) {
            progression = progression.makeReady("hunger.sanguine_swarm");
        }
        updated = updated.withProgression(progression);
        setState(player, updated);
        // Healing is 3 for a bite or 6 for a kill, plus 2 with Feast and 2 more for a Devour kill,
        // so at most 10. Regeneration lasts 80 to 200 ticks, and is level II only for a kill with
        // Feast.
        float healing = (killed ? 6.0F : 3.0F) + (feast ? 2.0F : 0.0F) + (devour && killed ? 2.0F : 0.0F);
        player.heal(healing);
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION,
                killed ? (devour ? 200 : feast ? 160 : 140) : (feast ? 120 : 80),
                killed && feast ? 1 : 0, false, false, true));
        // A Devour kill adds Absorption; otherwise, with Feast, a target that survives is weakened
        // and slowed.
        if (devour && killed) {
            player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 240, 0, false, false, true));
        } else if (feast && target.isAlive()) {
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 1, false, false, true));
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1, false, false, true));
        }
        level.sendParticles(BLOOD_PARTICLE, target.getX(), target.getY() + target.getBbHeight() * 0.7, target.getZ(),
                killed ? 30 : 18, 0.28, 0.38, 0.28, 0.035);
        level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.PLAYER_HURT,
                SoundSource.PLAYERS, 0.65F, 0.55F);
        // If a location story claims this bite, the generic first_bite_kill dialogue is skipped.
        // State is read again after each story hook before the decision.
        boolean contextualBite = MaryLocationStoryEngine.recordFirstBite(player, target);
        updated = state(player);
        MaryProgressionStoryHandler.onMeaningfulFeed(player, meaningfulFeed && killed, devour, gain);
        updated = state(player);
        // markAndSpeak syncs on its own, so the plain sync is needed only on the other path.
        if (!contextualBite && updated.maryIntroduced()
                && !updated.hasTriggered(4)
                && !updated.dialoguePending(4)) {
            markAndSpeak(player, 4, "first_bite_kill", 1);
        } else {
            sync(player);
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * The target must be a live, vulnerable creature that BloodBearingEntities allows feeding
     * from, within sqrt(10), about 3.16 blocks, and in line of sight. The player needs powers and
     * must not be in a swarm, shared form or grip. Once Mary is introduced, the bite vein must
     * also be open.
     */
    private static boolean canBite(ServerPlayer player, LivingEntity target) {
        BloodPathState current = state(player);
        if (!canUsePower(player, current) || !BloodBearingEntities.canFeedFrom(target) || !target.isAlive() || target.isInvulnerable()
                || sanguineSwarmActive(player) || BloodCurseEchoHandler.sharedFormActive(player)
                || BloodCrimsonHandler.gripMode(player) != 0
                || (current.maryIntroduced() && !current.progression().isOpened("hunger.bite"))) {
            return false;
        }
        return player.distanceToSqr(target) <= 10.0 && player.hasLineOfSight(target);
    }

    /**
     * Level-wide systems tick first, then each player in this level. Dialogue delivery ticks for
     * everyone, and the once-per-connection replay waits until the client can receive dialogue
     * payloads. A dormant, dead or spectating player loses body runtime; a player without an
     * active path still runs the first-encounter timer but no powers, and syncs once a second. For
     * everyone else, powers, hunger, sunlight (not in creative), totem and location stories run in
     * that order, with state read again between steps.
     */
    private static void tickLevel(ServerLevel level) {
        long now = level.getGameTime();
        tickPillagerFears(level, now);
        BloodCrimsonHandler.tickLevel(level, now);
        BloodCurseEchoHandler.tickLevel(level, now);

        for (ServerPlayer player : level.players()) {
            MaryDialogueDeliveryManager.tick(player, now);
            if (!REPLAYED_CONNECTIONS.contains(player.getUUID())
                    && ServerPlayNetworking.canSend(player, MaryDialoguePayload.TYPE)) {
                replayPendingDialogues(player);
                REPLAYED_CONNECTIONS.add(player.getUUID());
            }
            BloodPathState current = state(player);
            if (!current.awakened() || !player.isAlive() || player.isSpectator()) {
                clearBodyRuntime(player);
                continue;
            }

            tickFirstEncounter(player, current, now);
            current = state(player);
            if (!hasBloodPath(player)) {
                clearBodyRuntime(player);
                if (now % 20L == 0L) sync(player);
                continue;
            }
            tickSanguineSwarm(player, current, now);
            current = state(player);
            tickHeartsight(player, current, now);
            current = state(player);
            tickVampireSense(player, now);
            BloodChase.tick(player, now);
            BloodCrimsonHandler.tickPlayer(player, now);
            current = state(player);
            tickHunger(player, current, now);
            current = state(player);
            if (!player.isCreative() && !player.isSpectator()) {
                tickSunlight(player, current, now);
            }
            current = state(player);
            tickTotem(player, current);
            MaryLocationStoryEngine.tick(player, now);
            // Sculk and pillager checks run every 100 ticks, which is five seconds.
            if (now % 100L == 0L) {
                tickSculk(player);
                tickPillagerFear(player);
            }
            // This once-per-second HUD refresh comes on top of the syncs that actions send.
            if (now % 20L == 0L) sync(player);
        }
    }

    /**
     * Only entries for this level's dimension are touched, so each level ticks its own pillagers.
     * An entry ends when its pillager is gone or dead, or its time runs out. The target is dropped
     * every tick, and the flee path is re-aimed every 10 ticks while the source player is online
     * in this level.
     */
    private static void tickPillagerFears(ServerLevel level, long now) {
        String dimension = level.dimension().identifier().toString();
        Iterator<Map.Entry<UUID, PillagerFear>> iterator = PILLAGER_FEARS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PillagerFear> entry = iterator.next();
            PillagerFear fear = entry.getValue();
            if (!fear.dimension().equals(dimension)) continue;
            Entity entity = level.getEntity(entry.getKey());
            if (!(entity instanceof Pillager pillager) || !pillager.isAlive() || now >= fear.until()) {
                iterator.remove();
                continue;
            }
            pillager.setTarget(null);
            ServerPlayer source = level.getServer().getPlayerList().getPlayer(fear.sourcePlayer());
            if (source == null || source.level() != level || now % 10L != 0L) continue;
            Vec3 away = pillager.position().subtract(source.position());
            if (away.lengthSqr() < 0.01) away = new Vec3(1.0, 0.0, 0.0);
            Vec3 destination = pillager.position().add(away.normalize().scale(22.0));
            pillager.getNavigation().moveTo(destination.x, destination.y, destination.z, 1.55);
        }
    }

    /**
     * This is Mary's first arrival: once the scheduled time passes, flag 1 goes pending with no
     * bond change. A maryDueAt of 0 or less never fires.
     */
    private static void tickFirstEncounter(ServerPlayer player, BloodPathState current, long now) {
        if (!current.maryIntroduced() && current.maryDueAt() > 0L && now >= current.maryDueAt()) {
            markAndSpeak(player, 1, "first_encounter", 0);
        }
    }

    /**
     * Drains one point per configured interval and catches up on whole missed intervals. With a
     * 200-tick interval and 450 ticks elapsed, 2 points drain and the drain time advances by 400,
     * carrying the other 50 ticks forward. One update drains at most 100 points.
     */
    private static void tickHunger(ServerPlayer player, BloodPathState current, long now) {
        long lastDrain = current.lastHungerDrainAt();
        // The stored drain time lies in the future (e.g. after a world time change): rebase it.
        if (now < lastDrain) {
            setState(player, current.drainBlood(0, now));
            return;
        }
        long elapsed = now - lastDrain;
        int hungerInterval = ModConfig.get().bloodHungerDrainIntervalTicks();
        if (elapsed >= hungerInterval) {
            long completedIntervals = elapsed / hungerInterval;
            int points = (int) Math.min(100L, completedIntervals);
            current = current.drainBlood(points, lastDrain + completedIntervals * hungerInterval);
            setState(player, current);
        }
        // Bite requests need the introduction. The first fires at blood 35 or less after 4800
        // ticks without feeding, for -1 bond; the second at 15 or less after 9600 ticks, for -2
        // bond.
        if (current.maryIntroduced()) {
            long hungryFor = Math.max(0L, now - current.lastFeedAt());
            if (current.blood() <= 35 && hungryFor >= BITE_REQUEST_DELAY
                    && !current.hasTriggered(128)) {
                markAndSpeak(player, 128, "bite_request", -1);
                current = state(player);
            }
            if (current.blood() <= 15 && hungryFor >= BITE_REQUEST_2_DELAY
                    && !current.hasTriggered(256)) {
                markAndSpeak(player, 256, "bite_request_2", -2);
                current = state(player);
            }
        }
        // Starvation at 0 blood: every 80 ticks the player gets Weakness II and Slowness for 100
        // ticks and takes 1 magic damage, except in creative and spectator.
        if (current.blood() == 0 && now % 80L == 0L && !player.isCreative() && !player.isSpectator()) {
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1, false, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 100, 0, false, false, true));
            player.hurtServer(player.level(), player.damageSources().magic(), 1.0F);
        }
    }

    /**
     * Burns on an interval set by the number of filled slots, divided by the environmental damage
     * multiplier and never under 5 ticks. At multiplier 1 with two pieces, it fires every 25 ticks
     * with coverage 0.38, a burn of 2 × 0.62 = 1.24 s and effects for 31 ticks. All four slots
     * filled means no burn, only a one-time remark, and a multiplier of 0 or less turns burning
     * off.
     */
    private static void tickSunlight(ServerPlayer player, BloodPathState current, long now) {
        if (!isInDirectSun(player)) return;
        int armorPieces = sunlightArmorPieces(player);
        if (armorPieces == 4) {
            tickSunlightArmorReaction(player, current);
            return;
        }
        float environmentScale = ModConfig.get().environmentalDamageMultiplier();
        if (environmentScale <= 0f) return;
        // More armor pieces stretch the interval between burns.
        int interval = Math.max(5, Math.round(switch (armorPieces) {
            case 3 -> 45;
            case 2 -> 25;
            case 1 -> 16;
            default -> 10;
        } / environmentScale));
        if (now % interval != 0L) return;
        // Each piece covers 19%, so burn and effect time shrink with armor. Weakness is level II
        // only with no armor, and slowness stops at three pieces.
        float coverage = armorPieces * 0.19f;
        float burnSeconds = Mth.clamp(2.0f * (1.0f - coverage) * environmentScale, 0.5f, 4.0f);
        int effectTicks = Math.max(12, Math.round(50.0f * (1.0f - coverage) * environmentScale));
        player.igniteForSeconds(burnSeconds);
        player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, effectTicks,
                armorPieces == 0 ? 1 : 0, false, false, true));
        if (armorPieces < 3) {
            player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, Math.max(10, effectTicks), 0, false, false, true));
        }
        // The first burn after the introduction triggers first_sunburn with no bond change.
        if (current.maryIntroduced() && !current.hasTriggered(2)
                && !current.dialoguePending(2)) {
            markAndSpeak(player, 2, "first_sunburn", 0);
        }
    }

    /**
     * Counts any item in the four armor slots, whatever the item is.
     */
    private static int sunlightArmorPieces(ServerPlayer player) {
        int pieces = 0;
        if (!player.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) pieces++;
        if (!player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()) pieces++;
        if (!player.getItemBySlot(EquipmentSlot.LEGS).isEmpty()) pieces++;
        if (!player.getItemBySlot(EquipmentSlot.FEET).isEmpty()) pieces++;
        return pieces;
    }

    /**
     * This is a one-time remark for full armor in the sun. It is skipped at bond level 1 or while
     * another dialogue is outstanding, and it is remembered only once the delivery manager accepts
     * the request, so a refused request is tried again on the next tick.
     */
    private static void tickSunlightArmorReaction(ServerPlayer player, BloodPathState current) {
        if (!current.maryIntroduced()
                || current.memory().remembers("world.sun_armor_reaction")
                || current.bondLevel() == 1
                || MaryDialogueDeliveryManager.hasOutstanding(player)) {
            return;
        }
        String dialogue = current.bondLevel() == 2
                ? "mary.bond.high.armor_sun"
                : "mary.bond.low.armor_sun";
        if (MaryDialogueDeliveryManager.request(player, dialogue, current.bondLevel())) {
            BloodPathState latest = state(player);
            setState(player, latest.withMemory(latest.memory().remember("world.sun_armor_reaction")));
            sync(player);
        }
    }

    /**
     * Direct sun needs daylight, open sky above the block, sky light of 13 or more, no rain at the
     * spot, and the player not in water or rain.
     */
    private static boolean isInDirectSun(ServerPlayer player) {
        ServerLevel level = player.level();
        BlockPos pos = player.blockPosition();
        return level.isBrightOutside()
                && level.canSeeSky(pos)
                && level.getBrightness(LightLayer.SKY, pos) >= 13
                && !level.isRainingAt(pos)
                && !player.isInWaterOrRain();
    }

    /**
     * Action 8 toggles, so a running Heartsight ends early with sound and cooldown. Starting needs
     * the opened vein, 6 blood, no cooldown and no swarm; it then lasts 120 ticks and shows the
     * readout at once.
     */
    private static void toggleHeartsight(ServerPlayer player, long now) {
        if (HEARTSIGHT.containsKey(player.getUUID())) { finishHeartsight(player, now, true); return; }
        BloodPathState current = state(player);
        if (!canUsePower(player, current) || !current.progression().isOpened("heart.heartsight")
                || current.blood() < HEARTSIGHT_COST
                || now < HEARTSIGHT_COOLDOWNS.getOrDefault(player.getUUID(), 0L)
                || sanguineSwarmActive(player)) return;

        HEARTSIGHT.put(player.getUUID(), new HeartsightRuntime(now + HEARTSIGHT_DURATION));
        setState(player, current.spendBlood(HEARTSIGHT_COST));
        player.level().playSound(null, player.blockPosition(), SoundEvents.WARDEN_HEARTBEAT,
                SoundSource.PLAYERS, 0.38F, 0.62F);
        heartsightReadout(player);
        sync(player);
    }

    /**
     * Losing powers or the vein, or starting a swarm, ends Heartsight silently, while reaching
     * endsAt ends it with sound. The prey distance is reported once a second.
     */
    private static void tickHeartsight(ServerPlayer player, BloodPathState current, long now) {
        HeartsightRuntime runtime = HEARTSIGHT.get(player.getUUID());
        if (runtime == null) return;
        if (!canUsePower(player, current) || !current.progression().isOpened("heart.heartsight")
                || sanguineSwarmActive(player)) {
            finishHeartsight(player, now, false);
            return;
        }
        if (now >= runtime.endsAt) { finishHeartsight(player, now, true); return; }
        if (now % 20L == 0L) trackPrey(player, runtime);
    }

    /**
     * Counts live, feedable creatures below 85% health within 40 blocks of the player's box, and
     * reports the number, or the empty message when there are none.
     */
    private static void heartsightReadout(ServerPlayer player) {
        AABB area = player.getBoundingBox().inflate(HEARTSIGHT_RADIUS);
        int bleeding = player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class), area,
                candidate -> candidate != player && candidate.isAlive()
                        && BloodBearingEntities.canFeedFrom(candidate)
                        && candidate.getHealth() < candidate.getMaxHealth() * 0.85f).size();
        player.sendSystemMessage(bleeding == 0
                ? Component.translatable("compoundvmod.blood_path.heartsight.empty")
                : Component.translatable("compoundvmod.blood_path.heartsight.found", bleeding), true);
    }

    /**
     * Reports the marked prey's distance rounded down to an even number, with a trend that has a
     * one-block dead zone. Moving from 10.0 to 8.5 shows 8, closing; from 10.0 to 10.8 reads
     * holding. The first report always reads holding.
     */
    private static void trackPrey(ServerPlayer player, HeartsightRuntime runtime) {
        LivingEntity prey = BloodMark.prey(player);
        if (prey == null) return;
        double distance = Math.sqrt(player.distanceToSqr(prey));
        String trend = runtime.lastPreyDistance < 0.0 ? "holding"
                : distance < runtime.lastPreyDistance - 1.0 ? "closing"
                : distance > runtime.lastPreyDistance + 1.0 ? "fleeing" : "holding";
        runtime.lastPreyDistance = distance;
        player.sendSystemMessage(Component.translatable("compoundvmod.blood_path.heartsight.prey",
                Mth.floor(distance / 2.0) * 2, Component.translatable("compoundvmod.blood_path.heartsight." + trend)), true);
    }

    /**
     * The reactivation cooldown starts whether Heartsight expired, was toggled off or was cut
     * short, and the sound plays only with presentation.
     */
    private static void finishHeartsight(ServerPlayer player, long now, boolean presentation) {
        HeartsightRuntime runtime = HEARTSIGHT.remove(player.getUUID());
        if (runtime == null) return;
        HEARTSIGHT_COOLDOWNS.put(player.getUUID(), now + HEARTSIGHT_REACTIVATION_COOLDOWN);
        if (presentation && player.isAlive()) {
            player.level().playSound(null, player.blockPosition(), SoundEvents.WARDEN_HEARTBEAT,
                    SoundSource.PLAYERS, 0.22F, 0.78F);
        }
        sync(player);
    }

    /**
     * Once a second, each wounded, feedable creature within 18 blocks may beat: on every check
     * below 25% health, every second check below 60%, and every third check otherwise. Volume and
     * pitch rise as health falls; at half health, for example, volume is 0.26 and pitch 0.90. The
     * mark sense runs afterwards on the same schedule.
     */
    private static void tickVampireSense(ServerPlayer player, long now) {
        if (now % 20L != 0L) return;
        AABB area = player.getBoundingBox().inflate(SENSE_RADIUS);
        for (LivingEntity target : player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class), area,
                candidate -> candidate != player && candidate.isAlive()
                        && BloodBearingEntities.canFeedFrom(candidate)
                        && candidate.getHealth() < candidate.getMaxHealth() * 0.85f)) {
            float health = Mth.clamp(target.getHealth() / target.getMaxHealth(), 0.0f, 1.0f);
            if (now % (health < 0.25f ? 20L : health < 0.60f ? 40L : 60L) == 0L) {
                player.playSound(SoundEvents.WARDEN_HEARTBEAT, 0.18F + (1.0f - health) * 0.16F,
                        0.76F + (1.0f - health) * 0.28F);
            }
        }
        tickMarkSense(player, now);
    }

    /**
     * Advances the mark, then places 1 to 4 particles, by pressure, 2.2 blocks from the eyes
     * toward the prey, sent only to this player. The beat interval slides from 30 ticks at
     * pressure 0 to 11 at pressure 1 (20 at pressure 0.5) and never goes below 6.
     */
    private static void tickMarkSense(ServerPlayer player, long now) {
        BloodMark.tick(player, now);
        LivingEntity prey = BloodMark.prey(player);
        if (prey == null) return;
        double pressure = BloodMark.pressure(player);
        Vec3 toward = prey.position().subtract(player.position());
        if (toward.lengthSqr() < 0.0001) return;
        Vec3 at = player.getEyePosition().add(toward.normalize().scale(2.2));
        if (now % 4L == 0L) {
            player.level().sendParticles(player, BLOOD_PARTICLE, false, false, at.x, at.y, at.z,
                    1 + (int) (pressure * 3.0), 0.14, 0.14, 0.14, 0.0);
        }
        long beat = (long) Mth.lerp(pressure, 30.0, 11.0);
        if (now % Math.max(6L, beat) == 0L) {
            player.playSound(SoundEvents.WARDEN_HEARTBEAT, 0.24F + (float) pressure * 0.22F,
                    0.62F + (float) pressure * 0.30F);
        }
    }

    /**
     * Watches the totem-use statistic until totem_use has fired. Any rise above the stored count
     * is stored first, and then the dialogue is triggered.
     */
    private static void tickTotem(ServerPlayer player, BloodPathState current) {
        if (!current.maryIntroduced() || current.hasTriggered(8)) return;
        int uses = currentTotemUses(player);
        if (uses > current.lastTotemUses()) {
            setState(player, current.withTotemUses(uses));
            triggerTotemUse(player);
        }
    }

    /**
     * Reads the vanilla item-used statistic for the Totem of Undying, which rises each time a
     * totem activates.
     */
    private static int currentTotemUses(ServerPlayer player) {
        return player.getStats().getValue(Stats.ITEM_USED.get(Items.TOTEM_OF_UNDYING));
    }

    private static void tickVillage(ServerPlayer player) {
        BloodPathState current = state(player);
        if (!current.maryIntroduced()) return;
        BloodVillageState trial = current.village();
        if (trial.active()) {
            BlockPos anchor = trial.anchorPos();
            if (!trial.dimension().equals(player.level().dimension().identifier().toString())
                    || player.blockPosition().distSqr(anchor) > VILLAGE_LEAVE_RADIUS * VILLAGE_LEAVE_RADIUS) {
                leaveVillageTemptation(player);
                return;
            }
            if (trial.victims() >= trial.victimGoal()) finishVillageTemptation(player);
            return;
        }
        if (!trial.pendingDialogues().isEmpty() || current.dialoguePending(16)
                || current.dialoguePending(32)
                || current.dialoguePending(64)) return;
        List<Villager> villagers = nearbyVillagers(player.level(), player.blockPosition(), VILLAGE_SCAN_RADIUS);
        VillageCandidate candidate = villagers.size() < 3 ? null : findVillageCandidate(player.level(), player.blockPosition());
        if (candidate != null) beginVillageTemptation(player, candidate.anchor(), candidate.villagerCount());
    }

    private static void recordVillageVictim(ServerPlayer player, BlockPos deathPos) {
        BloodPathState current = state(player);
        BloodVillageState trial = current.village();
        if (!trial.active() || !trial.dimension().equals(player.level().dimension().identifier().toString())
                || deathPos.distSqr(trial.anchorPos()) > VILLAGE_LEAVE_RADIUS * VILLAGE_LEAVE_RADIUS) return;
        BloodVillageState updatedTrial = trial.recordVictim();
        setState(player, current.withVillage(updatedTrial));
        if (updatedTrial.victims() >= updatedTrial.victimGoal()) finishVillageTemptation(player);
        else sync(player);
    }

    /**
     * Returns live adult villagers within a sphere of the radius around center. The box query is
     * narrowed by a squared-distance test.
     */
    private static List<Villager> nearbyVillagers(ServerLevel level, BlockPos center, double radius) {
        AABB area = new AABB(center).inflate(radius);
        return level.getEntities(EntityTypeTest.forClass(Villager.class), area,
                villager -> villager.isAlive() && !villager.isBaby()
                        && villager.blockPosition().distSqr(center) <= radius * radius);
    }

    private static VillageCandidate findVillageCandidate(ServerLevel level, BlockPos center) {
        if (!level.isCloseToVillage(center, 3)) return null;
        List<BlockPos> pois = level.getPoiManager()
                .getInRange(holder -> holder.is(PoiTypeTags.VILLAGE), center, VILLAGE_POI_RADIUS,
                        PoiManager.Occupancy.IS_OCCUPIED)
                .map(record -> record.getPos().immutable()).toList();
        if (pois.isEmpty()) return null;
        // The village anchor is the centroid of the occupied village POIs.
        long x = 0L;
        long y = 0L;
        long z = 0L;
        for (BlockPos poi : pois) {
            x += poi.getX();
            y += poi.getY();
            z += poi.getZ();
        }
        BlockPos anchor = new BlockPos(Mth.floor(x / (double) pois.size() + 0.5),
                Mth.floor(y / (double) pois.size() + 0.5),
                Mth.floor(z / (double) pois.size() + 0.5));
        int villagePopulation = nearbyVillagers(level, anchor, VILLAGE_LEAVE_RADIUS).size();
        return villagePopulation < 3 ? null : new VillageCandidate(anchor, villagePopulation);
    }

    /**
     * Runs only in the deep dark biome and only until either sculk dialogue has fired;
     * triggerSculkEncounter applies the remaining rules.
     */
    private static void tickSculk(ServerPlayer player) {
        BloodPathState current = state(player);
        if (!current.maryIntroduced()
                || current.hasTriggered(2048)
                || current.hasTriggered(4096)
                || !player.level().getBiome(player.blockPosition()).is(Biomes.DEEP_DARK)) {
            return;
        }
        triggerSculkEncounter(player);
    }

    /**
     * This runs every 100 ticks and must then pass a 1-in-40 roll, about one chance per 200
     * seconds on average. It takes the first live pillager within the box that targets the player
     * or stands within 8 blocks.
     */
    private static void tickPillagerFear(ServerPlayer player) {
        BloodPathState current = state(player);
        if (!current.maryIntroduced() || current.mastery() < PILLAGER_FEAR_MASTERY
                || current.hasTriggered(512)
                || current.dialoguePending(512)
                || player.getRandom().nextInt(40) != 0) return;
        List<Pillager> pillagers = player.level().getEntities(EntityTypeTest.forClass(Pillager.class),
                player.getBoundingBox().inflate(16.0),
                pillager -> pillager.isAlive() && (pillager.getTarget() == player || pillager.distanceToSqr(player) < 64.0));
        if (!pillagers.isEmpty()) triggerPillagerFear(player, pillagers.get(0));
    }

    private static Vec3 shadowDestination(ServerPlayer player) {
        LivingEntity target = raycastLiving(player, SHADOW_TARGET_RANGE);
        if (target != null && !(target instanceof Player)) {
            Vec3 flatLook = target.getLookAngle().multiply(1.0, 0.0, 1.0);
            if (flatLook.lengthSqr() < 0.001) flatLook = new Vec3(0.0, 0.0, 1.0);
            Vec3 behind = target.position().subtract(flatLook.normalize().scale(1.55));
            if (isSafeDestination(player, behind)) return behind;
        }

        Vec3 look = player.getLookAngle().normalize();
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(look.scale(9.0));
        HitResult clip = player.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        double maximum = clip.getType() == HitResult.Type.MISS
                ? 9.0
                : Math.max(1.5, clip.getLocation().distanceTo(eye) - 0.8);
        for (double distance = maximum; distance >= 1.5; distance -= 0.5) {
            Vec3 feet = eye.add(look.scale(distance)).subtract(0.0, player.getEyeHeight() * 0.90, 0.0);
            if (isSafeDestination(player, feet)) return feet;
        }
        return null;
    }

    private static boolean isSafeDestination(ServerPlayer player, Vec3 position) {
        return player.level().noCollision(player,
                player.getDimensions(player.getPose()).makeBoundingBox(position.x, position.y, position.z)
                        .deflate(1.0E-4));
    }

    /**
     * Picks the nearest live, non-spectator creature whose box, grown by 0.35, the view ray enters
     * before both the range and the first solid block. Candidates come from the player's box swept
     * along the ray and grown by 1.
     */
    private static LivingEntity raycastLiving(ServerPlayer player, double range) {
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 end = start.add(look.scale(range));
        AABB scan = player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0);
        LivingEntity best = null;
        HitResult blockHit = player.level().clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Entities behind the first block in sight are ignored.
        double bestDistance = blockHit.getType() == HitResult.Type.MISS ? range : blockHit.getLocation().distanceTo(start);

        for (LivingEntity target : player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class), scan,
                candidate -> candidate != player && candidate.isAlive() && !candidate.isSpectator())) {
            Optional<Vec3> clipped = target.getBoundingBox().inflate(0.35).clip(start, end);
            if (clipped.isEmpty()) continue;
            double distance = clipped.get().distanceTo(start);
            if (distance < bestDistance) {
                best = target;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * A power needs the path plus a live, non-spectator player.
     */
    private static boolean canUsePower(ServerPlayer player, BloodPathState current) {
        return hasBloodPath(player) && player.isAlive() && !player.isSpectator();
    }

    /**
     * This is the central story trigger. It does nothing before awakening, after the flag has
     * fired, while it is pending, or for any flag but 1 before the introduction. Otherwise it
     * applies the bond change and marks the flag pending. If a location narrative is running or
     * queued, the dialogue is not sent here and waits for replayPendingDialogues.
     */
    private static void markAndSpeak(ServerPlayer player, int flag, String dialogueId, int bondDelta) {
        BloodPathState current = state(player);
        if (!current.awakened() || current.hasTriggered(flag) || current.dialoguePending(flag)) return;
        if (flag != 1 && !current.maryIntroduced()) return;
        BloodPathState updated = current.adjustBond(bondDelta).markDialoguePending(flag);
        setState(player, updated);
        if (!hasLocationNarrative(updated)) sendMary(player, dialogueId, updated.bondLevel());
        sync(player);
    }

    /**
     * Routes a client acknowledgement by its source. A rejected one stops here. Location and
     * forced dialogues, except a forced first encounter while flag 1 is pending, go to their
     * owners. Persistent context dialogues come next, then the first pending village dialogue, and
     * last a matching pending story flag. Each accepted path ends by resuming delivery so the next
     * queued dialogue can go out.
     */
    public static void acknowledgeDialogue(ServerPlayer player, String dialogueId, long sessionToken) {
        MaryDialogueDeliveryManager.AcknowledgementSource acknowledgement =
                MaryDialogueDeliveryManager.acceptAcknowledgement(player, dialogueId, sessionToken);
        if (acknowledgement == MaryDialogueDeliveryManager.AcknowledgementSource.REJECTED) return;
        BloodPathState current = state(player);
        if (acknowledgement == MaryDialogueDeliveryManager.AcknowledgementSource.LOCATION) {
            MaryLocationStoryEngine.acknowledgeDialogue(player, dialogueId);
            resumeDialogueDelivery(player);
            return;
        }
        if (acknowledgement == MaryDialogueDeliveryManager.AcknowledgementSource.FORCED
                && (!sameDialogue(FIRST_ENCOUNTER_ID, dialogueId)
                || !current.dialoguePending(1))) {
            resumeDialogueDelivery(player);
            return;
        }
        if (MaryContextStoryHandler.acknowledgePersistentDialogue(player, dialogueId)) {
            resumeDialogueDelivery(player);
            return;
        }
        BloodVillageState village = current.village();
        String pendingVillageDialogue = village.pendingDialogues().isEmpty()
                ? null
                : village.pendingDialogues().getFirst();
        if (pendingVillageDialogue != null && sameDialogue(pendingVillageDialogue, dialogueId)) {
            setState(player, current.withVillage(village.acknowledgeDialogue(pendingVillageDialogue)));
            sync(player);
            resumeDialogueDelivery(player);
            return;
        }

        DialogueEvent event = dialogueEvent(dialogueId);
        if (event == null || !current.dialoguePending(event.flag())) {
            resumeDialogueDelivery(player);
            return;
        }
        // Flag 1 completes the first encounter, recording the time and the totem count, and then
        // activates the curse; any other flag is just acknowledged.
        BloodPathState updated = event.flag() == 1
                ? current.completeFirstEncounter(player.level().getGameTime(), currentTotemUses(player))
                : current.acknowledgeDialogue(event.flag());
        setState(player, updated);
        if (event.flag() == 1) {
            setCurseState(player, curseState(player).activate());
        }
        sync(player);
        resumeDialogueDelivery(player);
    }

    /**
     * Pumps the delivery queue, then resends whatever is still pending.
     */
    private static void resumeDialogueDelivery(ServerPlayer player) {
        MaryDialogueDeliveryManager.pump(player);
        replayPendingDialogues(player);
    }

    /**
     * Resends pending dialogue by priority, after migrating any legacy village. Before the
     * introduction, only the first encounter is sent. During a location narrative, only the
     * location engine replays. Otherwise it sends flagged events in list order, then village
     * dialogues, then location and context dialogues.
     */
    private static void replayPendingDialogues(ServerPlayer player) {
        if (!maryMaySpeak(player)) return;
        MaryLocationStoryEngine.migrateLegacyVillage(player);
        BloodPathState current = state(player);
        if (!current.maryIntroduced()) {
            if (current.dialoguePending(1)) sendMary(player, "first_encounter", current.bondLevel());
            return;
        }
        if (hasLocationNarrative(current)) {
            MaryLocationStoryEngine.replayPending(player);
            return;
        }
        for (DialogueEvent event : DIALOGUE_EVENTS) {
            if (current.dialoguePending(event.flag())) sendMary(player, event.dialogueId(), current.bondLevel());
        }
        for (String dialogueId : current.village().pendingDialogues()) {
            sendMary(player, dialogueId, current.bondLevel());
        }
        MaryLocationStoryEngine.replayPending(player);
        MaryContextStoryHandler.replayPersistentDialogues(player);
    }

    /**
     * A narrative counts as present while a location session runs or while its dialogues are still
     * queued.
     */
    private static boolean hasLocationNarrative(BloodPathState current) {
        return current.memory().locations().session().active()
                || !current.memory().locations().pendingDialogues().isEmpty();
    }

    /**
     * Both sides are resolved to canonical ids, so any alias the catalog resolves finds the same
     * event. A blank or unknown id gives null.
     */
    private static DialogueEvent dialogueEvent(String dialogueId) {
        if (dialogueId == null || dialogueId.isBlank()) return null;
        String canonical = MaryDialogueCatalog.resolveId(dialogueId);
        if (canonical == null) return null;
        for (DialogueEvent event : DIALOGUE_EVENTS) {
            if (canonical.equals(MaryDialogueCatalog.resolveId(event.dialogueId()))) return event;
        }
        return null;
    }

    /**
     * Two ids match when both resolve to the same canonical id, so an id that does not resolve
     * never matches, not even itself.
     */
    private static boolean sameDialogue(String first, String second) {
        String firstCanonical = MaryDialogueCatalog.resolveId(first);
        String secondCanonical = MaryDialogueCatalog.resolveId(second);
        return firstCanonical != null && firstCanonical.equals(secondCanonical);
    }

    /**
     * Mary speaks only while the curse is bound and the module is enabled.
     */
    private static boolean maryMaySpeak(ServerPlayer player) {
        return player != null && curseBound(player)
                && ModConfig.get().isModuleEnabled("blood_path");
    }

    /**
     * Returns whether the delivery manager accepted the request.
     */
    private static boolean sendMary(ServerPlayer player, String dialogueId, int bondLevel) {
        if (!maryMaySpeak(player)) return false;
        return MaryDialogueDeliveryManager.request(player, dialogueId, bondLevel);
    }

    private static void setState(ServerPlayer player, BloodPathState state) {
        player.setAttached(BloodPathAttachments.STATE, state);
    }

    /**
     * A null curse state is stored as DORMANT.
     */
    private static void setCurseState(ServerPlayer player, BloodCurseState state) {
        player.setAttached(BloodPathAttachments.CURSE, state == null ? BloodCurseState.DORMANT : state);
    }

    /**
     * Cancels one death per curse. Creative, spectator or a spent pulse let the death through, and
     * so does a totem in either hand unless the damage bypasses invulnerability. Surviving costs
     * all stored blood and leaves the player at 5 health, or max health if that is lower, with no
     * absorption, fire, poison or wither, and with Resistance V and Regeneration II for 60 ticks.
     */
    private static boolean trySecondPulse(ServerPlayer player, DamageSource source) {
        if (player.isCreative() || player.isSpectator() || !secondPulseAvailable(player)) return false;
        // A held totem takes precedence unless the damage bypasses it anyway.
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && (player.getItemInHand(InteractionHand.MAIN_HAND).is(Items.TOTEM_OF_UNDYING)
                || player.getItemInHand(InteractionHand.OFF_HAND).is(Items.TOTEM_OF_UNDYING))) return false;

        // The consumed pulse and its memory key are stored before any effect is applied.
        setCurseState(player, curseState(player).consumeSecondPulse());
        BloodPathState current = state(player);
        setState(player, current.spendBlood(current.blood())
                .withMemory(current.memory().remember("curse.second_pulse.consumed")));
        BloodCurseEchoHandler.presentSecondPulse(player);
        clearBodyRuntime(player);
        player.setAbsorptionAmount(0.0F);
        player.setHealth(Math.min(player.getMaxHealth(), 5.0F));
        player.clearFire();
        player.removeEffect(MobEffects.POISON);
        player.removeEffect(MobEffects.WITHER);
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 60, 4, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 1, false, false, true));
        player.level().sendParticles(BLOOD_PARTICLE, player.getX(), player.getY() + 1.0, player.getZ(),
                46, 0.55, 0.80, 0.55, 0.035);
        SecondPulsePayload.send(player);
        sync(player);
        return true;
    }

    /**
     * Ends every body-bound power and drops all per-player cooldowns, marks, overflow and chase
     * state; both attachments are left as they are.
     */
    private static void clearBodyRuntime(ServerPlayer player) {
        BloodCurseEchoHandler.clearPlayer(player, false, false);
        finishSanguineSwarm(player, false);
        finishHeartsight(player, player.level().getGameTime(), false);
        UUID id = player.getUUID();
        BloodMark.clear(id);
        BloodOverflow.clear(id);
        BloodChase.clear(id);
        BITE_COOLDOWNS.remove(id);
        ACTION_THROTTLE_UNTIL.remove(id);
        SWARM_COOLDOWNS.remove(id);
        HEARTSIGHT_COOLDOWNS.remove(id);
        BloodCrimsonHandler.clearPlayer(player, false);
    }

    /**
     * This is lighter cleanup before a shared form: the swarm, Heartsight, crimson state and the
     * action throttle end, but marks, overflow, chase and the bite cooldown remain.
     */
    static void prepareBodyForSharedForm(ServerPlayer player) {
        finishSanguineSwarm(player, false);
        finishHeartsight(player, player.level().getGameTime(), false);
        BloodCrimsonHandler.clearPlayer(player, false);
        ACTION_THROTTLE_UNTIL.remove(player.getUUID());
    }

    /**
     * Only ever lowers blood. An intended 120 clamps to 100, and a target at or above current
     * blood changes nothing.
     */
    static void setSharedFormBlood(ServerPlayer player, int intendedBlood) {
        BloodPathState current = state(player);
        int clamped = Mth.clamp(intendedBlood, 0, 100);
        if (current.blood() > clamped) setState(player, current.spendBlood(current.blood() - clamped));
    }

    static void drainAllBloodForSharedForm(ServerPlayer player) {
        BloodPathState current = state(player);
        if (current.blood() > 0) setState(player, current.spendBlood(current.blood()));
    }

    /**
     * Locks biting for at least one tick, and weakens and slows the player.
     */
    static void applySharedFormExhaustion(ServerPlayer player, int biteLockoutTicks) {
        long now = player.level().getGameTime();
        BITE_COOLDOWNS.put(player.getUUID(), now + Math.max(1, biteLockoutTicks));
        player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 0, false, false, true));
    }

    /**
     * Sends the full HUD snapshot when the client has the channel, then broadcasts the pose. Swarm
     * speed is a percentage of top speed, so 0.46 against a 0.92 top gives 50. A location mission
     * reports its type (1 village, 2 outpost, 3 mansion) with kills clamped to a total of 1..128,
     * and all zeros when no mission runs.
     */
    public static void sync(ServerPlayer player) {
        if (!ServerPlayNetworking.canSend(player, BloodPathSyncPayload.TYPE)) return;
        BloodPathState current = state(player);
        long now = player.level().getGameTime();
        SwarmRuntime swarm = SANGUINE_SWARMS.get(player.getUUID());
        int swarmSpeed = swarm == null ? 0
                : Mth.clamp(Mth.floor(swarm.flight.velocity().length()
                / swarmMaxSpeed(current) * 100.0 + 0.5), 0, 100);
        MaryLocationSession locationSession = current.memory().locations().session();
        boolean locationMissionActive = curseActive(player) && current.maryIntroduced()
                && locationSession.active() && locationSession.identity().valid()
                && locationSession.initialTargets() > 0;
        int locationMissionType = !locationMissionActive ? 0
                : switch (locationSession.identity().type()) {
            case VILLAGE -> 1;
            case OUTPOST -> 2;
            case MANSION -> 3;
            default -> 0;
        };
        int locationMissionTotal = locationMissionType == 0
                ? 0 : Mth.clamp(locationSession.initialTargets(), 1, 128);
        int locationMissionKills = locationMissionType == 0
                ? 0 : Mth.clamp(locationSession.kills(), 0, locationMissionTotal);
        ServerPlayNetworking.send(player, new BloodPathSyncPayload(
                current.awakened(), current.maryIntroduced(), curseActive(player),
                secondPulseAvailable(player),
                current.blood(), 100, current.hungerStage(), current.bondLevel(),
                current.mastery(),
                ticksRemaining(current.gripCooldownUntil(), now),
                ticksRemaining(current.shadowStepCooldownUntil(), now),
                current.storyFlags(), current.progression().readyMask(), current.progression().openedMask(),
                swarm != null, swarmSpeed, BloodCrimsonHandler.gripMode(player),
                BloodCurseEchoHandler.sharedFormActive(player),
                BloodCurseEchoHandler.sharedFormTicksRemaining(player),
                BloodCrimsonHandler.recallCooldownTicks(player, now),
                BloodCrimsonHandler.fervorTicks(player, now),
                HEARTSIGHT.containsKey(player.getUUID()), heartsightCooldownTicks(player, now),
                ticksRemaining(SWARM_COOLDOWNS.getOrDefault(player.getUUID(), 0L), now),
                locationMissionType, locationMissionKills, locationMissionTotal));
        broadcastPose(player);
    }

    private static int heartsightCooldownTicks(ServerPlayer player, long now) {
        return ticksRemaining(HEARTSIGHT_COOLDOWNS.getOrDefault(player.getUUID(), 0L), now);
    }

    /**
     * Sends the pose to every tracking client that has the channel, and also to the player, since
     * the tracking set does not include the player.
     */
    private static void broadcastPose(ServerPlayer player) {
        BloodPathPoseSyncPayload payload = posePayload(player);
        for (ServerPlayer tracker : PlayerLookup.tracking(player)) {
            if (ServerPlayNetworking.canSend(tracker, BloodPathPoseSyncPayload.TYPE)) {
                ServerPlayNetworking.send(tracker, payload);
            }
        }
        if (ServerPlayNetworking.canSend(player, BloodPathPoseSyncPayload.TYPE)) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    private static void sendPose(ServerPlayer receiver, ServerPlayer tracked) {
        if (ServerPlayNetworking.canSend(receiver, BloodPathPoseSyncPayload.TYPE)) {
            ServerPlayNetworking.send(receiver, posePayload(tracked));
        }
    }

    /**
     * A player who is not swarming gets the whole-body pose. Swarm values are packed into small
     * ranges: speed 0..255 of top speed, bank -127..127, roll wrapped to one byte (-π/2 becomes
     * 192), and transition 0..255.
     */
    private static BloodPathPoseSyncPayload posePayload(ServerPlayer player) {
        SwarmRuntime runtime = SANGUINE_SWARMS.get(player.getUUID());
        if (runtime == null) return BloodPathPoseSyncPayload.whole(player.getId());

        SwarmFlight flight = runtime.flight;
        double max = swarmMaxSpeed(state(player));
        int speed = (int) Math.round(Mth.clamp(flight.velocity().length() / max, 0.0, 1.0) * 255.0);
        int bank = (int) Math.round(Mth.clamp(flight.bank(), -1.0, 1.0) * 127.0);
        int roll = (int) Math.round(flight.roll() / (Math.PI * 2.0) * 255.0) & 255;
        int transition = (int) Math.round(Mth.clamp(flight.transition(), 0.0, 1.0) * 255.0);
        return new BloodPathPoseSyncPayload(player.getId(), true, flight.mode().ordinal(),
                speed, bank, roll, transition);
    }

    /**
     * Returns the remaining ticks, never negative and capped at Integer.MAX_VALUE for the int
     * payload fields.
     */
    private static int ticksRemaining(long until, long now) {
        return (int) Mth.clamp(until - now, 0L, Integer.MAX_VALUE);
    }

    /**
     * Links a story flag bit to its dialogue id.
     */
    private record DialogueEvent(int flag, String dialogueId) {
    }

    private record VillageCandidate(BlockPos anchor, int villagerCount) {
    }

    /**
     * This is the flee order for one pillager: the dimension it was given in, the player it flees
     * and the game time it ends.
     */
    private record PillagerFear(String dimension, UUID sourcePlayer, long until) {
    }

    /**
     * Holds the live state of one swarm flight, owned by SANGUINE_SWARMS and discarded when the
     * flight ends.
     */
    private static final class SwarmRuntime {
        private final String dimension;
        private final boolean wasNoGravity;
        private final boolean wasInvisible;
        private final SwarmFlight flight;
        private final long startedAt;
        /**
         * The sum of per-tick speeds, compared with 400 for the distance advancement.
         */
        private double travelled;
        /**
         * The last tick an action 2 arrived; it starts at the launch tick, so the intent timeout
         * counts from launch.
         */
        private long lastIntentAt;

        private SwarmRuntime(String dimension, long startedAt, SwarmFlight flight,
                boolean wasNoGravity, boolean wasInvisible) {
            this.dimension = dimension;
            this.lastIntentAt = startedAt;
            this.startedAt = startedAt;
            this.flight = flight;
            this.wasNoGravity = wasNoGravity;
            this.wasInvisible = wasInvisible;
        }
    }

    /**
     * Holds the live state of one Heartsight use, owned by HEARTSIGHT.
     */
    private static final class HeartsightRuntime {
        private final long endsAt;
        /**
         * -1 means no distance has been reported yet, which makes the first trend read holding.
         */
        private double lastPreyDistance = -1.0;

        private HeartsightRuntime(long endsAt) {
            this.endsAt = endsAt;
        }
    }
}
