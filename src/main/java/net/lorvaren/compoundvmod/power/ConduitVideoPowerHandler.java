/*
 * Runs the server side of the Conduit power's Video mode, keeping every per-player value in static
 * maps and sets keyed by player UUID. register hooks Fabric damage, death, respawn, disconnect and
 * server lifecycle events, and tickLevel then runs once per level each game tick: it counts
 * cooldowns down, advances the surge, torrent, sidearm, recovery and ultimate timelines, and sends
 * state out. handleAction maps client action codes to techniques, which spend Video energy through
 * consumeVideo and regain it from drained blocks, donor mobs and the screen gesture. Changes are
 * either flushed later through VIDEO_DIRTY or saved at once through persistAndSync. The owner
 * receives a sync payload, and nearby players receive pose and VFX payloads.
 */
package net.lorvaren.compoundvmod.power;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.combat.aim.AimFrame;
import net.lorvaren.compoundvmod.combat.aim.PowerAim;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.entity.ModEntities;
import net.lorvaren.compoundvmod.entity.VTouchedMobHandler;
import net.lorvaren.compoundvmod.entity.VideoBladeProjectileEntity;
import net.lorvaren.compoundvmod.entity.VideoRiftEntity;
import net.lorvaren.compoundvmod.entity.VideoSummonEntity;
import net.lorvaren.compoundvmod.network.ConduitCinematicPayload;
import net.lorvaren.compoundvmod.network.ConduitVideoPosePayload;
import net.lorvaren.compoundvmod.network.ConduitVideoSyncPayload;
import net.lorvaren.compoundvmod.network.ConduitVideoVfxPayload;
import net.lorvaren.compoundvmod.progression.ConduitSkillTree;
import net.lorvaren.compoundvmod.progression.KarmaRank;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.lorvaren.compoundvmod.progression.SkillNode;
import net.lorvaren.compoundvmod.sound.ModSounds;
import net.lorvaren.compoundvmod.traversal.ConduitTraversal;
import net.lorvaren.compoundvmod.traversal.FlightProfile;
import net.lorvaren.compoundvmod.traversal.TraversalMoves;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side handler for the Conduit power's Video mode: imprinting,
 * energy, combat techniques and synchronization.
 */
public final class ConduitVideoPowerHandler {
    /**
     * Mode ids returned by mode() and accepted by restoreState; a player counts as MODE_VIDEO only
     * while both VIDEO_UNLOCKED and VIDEO_MODE hold their UUID.
     */
    public static final int MODE_SMOKE = 0;
    public static final int MODE_VIDEO = 1;
    /**
     * Base energy cap with no capacity node; ABSOLUTE_MAX_VIDEO is the capacity III cap and also
     * the clamp restoreState applies to a saved reserve, whatever the nodes.
     */
    public static final int MAX_VIDEO = 100;
    public static final int ABSOLUTE_MAX_VIDEO = 240;

    /**
     * Sidearm kinds stored in VIDEO_SIDEARM_KIND and VIDEO_SIDEARM_COOLDOWN_KIND and sent in both
     * the sync and pose payloads; SIDEARM_NONE also marks "not armed" in every getter.
     */
    public static final int SIDEARM_NONE = 0;
    public static final int SIDEARM_RADIANT = 1;
    public static final int SIDEARM_TALONS = 2;

    /**
     * Surge pricing: one point to start, then one more every SURGE_ENERGY_INTERVAL ticks of
     * flight. A full 100-tick surge charges at elapsed 10, 20 … 90, so it costs 1 + 9 = 10 points
     * in all.
     */
    private static final int SURGE_START_COST = 1;
    private static final int SURGE_SUSTAIN_COST = 1;
    private static final int SURGE_ENERGY_INTERVAL = 10;
    /**
     * Torrent pricing: each volley costs torrentCost and volleys come every torrentInterval ticks.
     * A base 60-tick torrent fires at ticks 0, 4 … 56, which is 15 volleys and 30 energy.
     */
    private static final int TORRENT_BASE_COST = 2;
    private static final int TORRENT_BASE_INTERVAL = 4;
    private static final int TORRENT_EFFICIENT_INTERVAL = 3;
    private static final int TORRENT_BASE_DURATION = 3 * 20;
    private static final int TORRENT_EXTENDED_DURATION = 5 * 20;
    private static final float TORRENT_BASE_DAMAGE = 1.8F;
    private static final float TORRENT_EFFICIENCY_DAMAGE_BONUS = 0.25F;
    /**
     * Volleys a torrent lock must gather on one target before the lock may resolve: five for
     * heroes, four for infamous players.
     */
    private static final int TORRENT_HERO_BIND_HITS = 5;
    private static final int TORRENT_INFAMOUS_OVERLOAD_HITS = 4;
    /**
     * Longest gap in ticks between two torrent hits that still continues the same lock; tickLevel
     * also purges locks older than this.
     */
    private static final int TORRENT_LOCK_GRACE_TICKS = 12;
    /**
     * Per player-and-target wait in ticks after a torrent takedown, kept in
     * TORRENT_RESOLUTION_COOLDOWNS.
     */
    private static final int TORRENT_RESOLUTION_COOLDOWN = 8 * 20;
    /**
     * Corrupted Pixels applies Wither for 48 ticks and only reapplies it once the running Wither
     * has 8 ticks or fewer left, so it does not refresh on every volley.
     */
    private static final int CORRUPTED_PIXELS_DURATION = 48;
    private static final int CORRUPTED_PIXELS_REFRESH_AT = 8;
    private static final int BLADES_COST = 6;
    private static final int SHROUD_COST = 4;
    private static final int SUMMON_COST = 8;
    private static final int HELLFIRE_COST = 14;
    /**
     * Cooldowns in game ticks (20 per second). The torrent cooldown is 8 ticks and applies only
     * when stopVideoTorrent is asked for one.
     */
    private static final int SURGE_COOLDOWN = 3 * 20;
    private static final int MAX_SURGE_TICKS = 5 * 20;
    private static final int TORRENT_COOLDOWN = 8;
    private static final int BLADES_COOLDOWN = 8 * 20;
    private static final int SHROUD_COOLDOWN = 18 * 20;
    private static final int SUMMON_COOLDOWN = 24 * 20;
    private static final int HELLFIRE_COOLDOWN = 65 * 20;

    /**
     * Summon lifetimes: the base and extended values apply to manual summons, and the decoy value
     * applies to the wingman that the shroud creates.
     */
    private static final int SUMMON_BASE_DURATION = 12 * 20;
    private static final int SUMMON_EXTENDED_DURATION = 16 * 20;
    private static final int SHROUD_DECOY_DURATION = 6 * 20;

    /**
     * Game ticks before a drained source block or donor mob can be drained again; the QUICK_
     * variants apply with the quick_video_drain node.
     */
    private static final int SOURCE_REBOOT_TICKS = 8 * 20;
    private static final int QUICK_SOURCE_REBOOT_TICKS = 5 * 20;
    private static final int DONOR_REBOOT_TICKS = 30 * 20;
    private static final int QUICK_DONOR_REBOOT_TICKS = 20 * 20;
    /**
     * Energy gained and cooldown set by the crouching screen drain; with quick_video_drain the
     * gain rises from 30 to 45 and the cooldown drops from 600 to 400 ticks.
     */
    private static final int SCREEN_DRAIN_GAIN = 30;
    private static final int QUICK_SCREEN_DRAIN_GAIN = 45;
    private static final int SCREEN_DRAIN_COOLDOWN = 30 * 20;
    private static final int QUICK_SCREEN_DRAIN_COOLDOWN = 20 * 20;
    private static final int SCREEN_DRAIN_VFX_TICKS = 36;
    private static final int DRAIN_VFX_TICKS = 28;
    /**
     * A screen drain needs 30 ticks of held gesture. SCREEN_DRAIN_CONSUMED (-1) is the value
     * SCREEN_DRAIN_HOLD takes once a hold has fired, and it stays there until the gesture is
     * released.
     */
    private static final int SCREEN_DRAIN_HOLD_TICKS = 30;
    private static final int SCREEN_DRAIN_CONSUMED = -1;

    /**
     * Video recovery heals 1 health for 2 energy once every 20 game ticks, and only after 60 ticks
     * without damage while health is below 40% of max. With 20 max health the ceiling is 8.
     */
    private static final int VIDEO_RECOVERY_DAMAGE_DELAY = 60;
    private static final int VIDEO_RECOVERY_INTERVAL = 20;
    private static final int VIDEO_RECOVERY_COST = 2;
    private static final float VIDEO_RECOVERY_HEALTH_FRACTION = 0.40F;
    private static final float VIDEO_RECOVERY_AMOUNT = 1.0F;

    /**
     * A sidearm stays out for 200 ticks. Talon hits on the same target within 28 ticks continue
     * the combo.
     */
    private static final int VIDEO_SIDEARM_DURATION = 10 * 20;
    private static final int RADIANT_MELEE_COOLDOWN = 10;
    private static final int TALON_MELEE_COOLDOWN = 10;
    private static final int TALON_COMBO_WINDOW = 28;
    /**
     * Talon base damage grows by TALON_COMBO_DAMAGE per stage: stage 1 is 6.25, stage 2 is 7.6 and
     * stage 3 is 8.95, before tuning and caps.
     */
    private static final float RADIANT_MELEE_DAMAGE = 8.75F;
    private static final float TALON_MELEE_DAMAGE = 6.25F;
    private static final float TALON_COMBO_DAMAGE = 1.35F;

    /**
     * Ultimate timeline: the cast is 18 + 28 + 22 = 68 ticks, then the field lasts 300 ticks, for
     * 368 ticks in all.
     */
    private static final float VIDEO_RIFT_RADIUS = 20F;
    private static final int VIDEO_RIFT_CHARGE_TICKS = 18;
    private static final int VIDEO_RIFT_RISE_TICKS = 28;
    private static final int VIDEO_RIFT_OPEN_TICKS = 22;
    private static final int VIDEO_RIFT_FIELD_TICKS = 15 * 20;
    private static final int VIDEO_RIFT_CAST_TICKS = VIDEO_RIFT_CHARGE_TICKS + VIDEO_RIFT_RISE_TICKS + VIDEO_RIFT_OPEN_TICKS;
    private static final int VIDEO_RIFT_TOTAL_TICKS = VIDEO_RIFT_CAST_TICKS + VIDEO_RIFT_FIELD_TICKS;
    /**
     * The caster climbs 8 blocks during the rise phase; the rift center itself sits 3 blocks
     * higher, 11 above the cast origin.
     */
    private static final double VIDEO_RIFT_RISE_HEIGHT = 8D;
    private static final double TRACKING_RANGE_SQR = 96D * 96D;

    /**
     * Entity-type tags read through the registry holder: fodder types qualify for takedowns
     * without a health check, and immune types never do and take capped damage.
     */
    private static final TagKey<EntityType<?>> VIDEO_SIDEARM_FODDER = TagKey.create(Registries.ENTITY_TYPE,
        Identifier.fromNamespaceAndPath("compoundvmod", "video_sidearm_fodder"));
    private static final TagKey<EntityType<?>> VIDEO_TAKEDOWN_IMMUNE = TagKey.create(Registries.ENTITY_TYPE,
        Identifier.fromNamespaceAndPath("compoundvmod", "video_takedown_immune"));

    /**
     * VIDEO_UNLOCKED marks players who have absorbed Video at least once. VIDEO_MODE marks the
     * active imprint, and isVideoMode also requires the unlock. VIDEO holds the raw stored energy.
     */
    private static final Set<UUID> VIDEO_UNLOCKED = new HashSet<>();
    private static final Set<UUID> VIDEO_MODE = new HashSet<>();
    private static final Map<UUID, Integer> VIDEO = new HashMap<>();

    /**
     * Surge state: remaining flight ticks, the held flag, wall assist, airborne charges used and
     * sound gates.
     */
    private static final Map<UUID, Integer> SURGE_CD = new HashMap<>();
    private static final Map<UUID, Integer> SURGE_TICKS = new HashMap<>();
    private static final Set<UUID> SURGE_HELD = new HashSet<>();
    private static final Set<UUID> SURGE_WALL = new HashSet<>();
    private static final Map<UUID, Integer> SURGE_USES = new HashMap<>();
    /**
     * Counter bumped on each surge start and sent in every sync payload.
     */
    private static final Map<UUID, Integer> SURGE_SERIAL = new HashMap<>();
    private static final Map<UUID, Integer> SURGE_SOUND_CD = new HashMap<>();
    private static final Map<UUID, Integer> SURGE_START_SOUND_CD = new HashMap<>();

    /**
     * Torrent state: the held flag, remaining ticks, ticks until the next volley and the
     * pulse-sound gate.
     */
    private static final Map<UUID, Integer> TORRENT_CD = new HashMap<>();
    private static final Set<UUID> TORRENT_HELD = new HashSet<>();
    private static final Map<UUID, Integer> TORRENT_TICKS = new HashMap<>();
    private static final Map<UUID, Integer> TORRENT_VOLLEY_TICKS = new HashMap<>();
    private static final Map<UUID, Integer> TORRENT_SOUND_CD = new HashMap<>();
    private static final Map<UUID, Integer> DRAIN_SOUND_CD = new HashMap<>();
    private static final Map<UUID, Integer> SCREEN_DRAIN_CD = new HashMap<>();
    /**
     * Ticks the screen-drain gesture has been held, capped at 34, or SCREEN_DRAIN_CONSUMED once
     * the drain has fired for this hold.
     */
    private static final Map<UUID, Integer> SCREEN_DRAIN_HOLD = new HashMap<>();
    private static final Map<UUID, Integer> MANIFEST_SOUND_CD = new HashMap<>();
    /**
     * Game tick until which construct impact sounds are muted per owner, kept for the
     * owner-throttled overload of playVideoConstructImpactSound.
     */
    private static final Map<UUID, Long> CONSTRUCT_IMPACT_SOUND_UNTIL = new HashMap<>();
    /**
     * One torrent lock per player; the lock holds its target UUID, so switching targets restarts
     * it.
     */
    private static final Map<UUID, TorrentLock> TORRENT_LOCKS = new HashMap<>();
    /**
     * Keyed by player and target, so one player's cooldown does not block another player's
     * takedown of the same mob.
     */
    private static final Map<KarmaContact, Long> TORRENT_RESOLUTION_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> BLADES_CD = new HashMap<>();
    private static final Map<UUID, Integer> SHROUD_CD = new HashMap<>();
    private static final Map<UUID, Integer> HELLFIRE_CD = new HashMap<>();
    private static final Map<UUID, Integer> SUMMON_CD = new HashMap<>();
    private static final Map<UUID, Integer> SHROUD_TICKS = new HashMap<>();
    private static final Map<UUID, Integer> SHROUD_SUBDUES = new HashMap<>();
    /**
     * Keyed by the ally's UUID only, so the 160-tick rescue wait applies no matter which hero
     * triggered it.
     */
    private static final Map<UUID, Long> RESCUE_TARGET_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, MeleeCombo> MELEE_COMBOS = new HashMap<>();
    private static final Map<UUID, Integer> VIDEO_SIDEARM_TICKS = new HashMap<>();
    private static final Map<UUID, Integer> VIDEO_SIDEARM_KIND = new HashMap<>();
    private static final Map<UUID, Integer> VIDEO_SIDEARM_COOLDOWN = new HashMap<>();
    private static final Map<UUID, Integer> VIDEO_SIDEARM_COOLDOWN_KIND = new HashMap<>();
    /**
     * Game tick when the sidearm cooldown was set, so tickLevel can skip decrementing it on that
     * same tick.
     */
    private static final Map<UUID, Long> VIDEO_SIDEARM_COOLDOWN_SET_TICK = new HashMap<>();
    private static final Map<UUID, Integer> VIDEO_MELEE_COOLDOWN = new HashMap<>();
    /**
     * Ultimate sequences in progress, at most one per player.
     */
    private static final Map<UUID, HellfireSequence> HELLFIRE_SEQUENCES = new HashMap<>();
    /**
     * Game tick until which a player-target pair is ignored by recordVideoKarmaHit.
     */
    private static final Map<KarmaContact, Long> VIDEO_KARMA_CONTACTS = new HashMap<>();
    private static final Map<UUID, Integer> DONOR_HINT_CD = new HashMap<>();
    /**
     * Drained blocks keyed by dimension and position, with the tick they become drainable again
     * and the block state seen at drain time, which restoreDrainedSource uses to relight lamps.
     */
    private static final Map<SourceKey, DrainedSource> DRAINED_SOURCES = new HashMap<>();
    /**
     * Donor mob UUID mapped to the game tick it can be drained again.
     */
    private static final Map<UUID, Long> DRAINED_DONORS = new HashMap<>();
    /**
     * Damage bookkeeping: ALLOW_DAMAGE stores health before a hit, and AFTER_DAMAGE compares
     * against it and stamps the tick that gates tickVideoRecovery.
     */
    private static final Map<UUID, Long> LAST_VIDEO_DAMAGE_TICK = new HashMap<>();
    private static final Map<UUID, Float> VIDEO_HEALTH_BEFORE_DAMAGE = new HashMap<>();
    /**
     * Players whose energy changed since the last save; tickLevel flushes them every 20 game
     * ticks, and persistAndSync clears the flag when it saves at once.
     */
    private static final Set<UUID> VIDEO_DIRTY = new HashSet<>();
    /**
     * Last pose sent per player, used by broadcastPose to skip unchanged idle broadcasts.
     */
    private static final Map<UUID, PoseSnapshot> LAST_POSE = new HashMap<>();

    /**
     * Set once by register so that event hooks are added only on the first call.
     */
    private static boolean registered;

    private ConduitVideoPowerHandler() {
    }

    /**
     * Synchronized together with the flag, so that two threads calling register cannot both pass
     * the check.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;

        ServerTickEvents.END_LEVEL_TICK.register(ConduitVideoPowerHandler::tickLevel);
        // Always returns true, so damage is never cancelled here; it only snapshots health for
        // conduit holders.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (entity instanceof ServerPlayer player && ConduitPowerHandler.hasConduit(player)) {
                VIDEO_HEALTH_BEFORE_DAMAGE.put(player.getUUID(), player.getHealth());
            }
            return true;
        });
        // Any unblocked hit with positive damage breaks an active shroud, before the conduit and
        // mode checks below.
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, base, taken, blocked) -> {
            if (!blocked && taken > 0F && entity instanceof ServerPlayer player
                && SHROUD_TICKS.getOrDefault(player.getUUID(), 0) > 0) {
                breakShroud(player);
            }
            if (entity instanceof ServerPlayer player) {
                // The snapshot is removed on read, so a stale value cannot carry over; with no
                // snapshot the loss counts as 0 and the rest is skipped.
                Float before = VIDEO_HEALTH_BEFORE_DAMAGE.remove(player.getUUID());
                float actual = before == null ? 0F : Math.max(0F, before - player.getHealth());
                if (blocked || actual <= 0F || !ConduitPowerHandler.hasConduit(player)) {
                    return;
                }
                // The damage tick is stamped for every conduit holder, in either mode, so recovery
                // waits 60 ticks after any real loss.
                LAST_VIDEO_DAMAGE_TICK.put(player.getUUID(), player.level().getGameTime());
                if (!player.isAlive() || !isVideoMode(player) || !canUse(player)) {
                    return;
                }
                float max = Math.max(1F, player.getMaxHealth());
                float missing = Mth.clamp(1F - player.getHealth() / max, 0F, 1F);
                // Fragment count grows with damage taken and health missing. Example: 6 damage
                // leaving the player at half health gives 4 + 5.1 + 5 = 14.1, rounded to 14 and
                // clamped to 5–20.
                int fragments = Mth.clamp(Math.round(4F + actual * 0.85F + missing * 10F), 5, 20);
                Vec3 center = player.position().add(0D, player.getBbHeight() * 0.52D, 0D);
                // With no source position, a point one look-vector behind the player's center is
                // used as the incoming side.
                Vec3 incoming = source.getSourcePosition();
                if (incoming == null) {
                    incoming = center.subtract(player.getLookAngle());
                }
                emitVideoVfx(player.level(), player, -1, center, incoming,
                    23, hero(player), 12, fragments);
            }
        });
        // Death ends every running action with a sync and resets combat cooldowns, but unlock,
        // mode and energy stay.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof ServerPlayer player) {
                stopTransientActions(player, true);
                clearCombatRuntime(player.getUUID());
            }
        });
        // Both player objects are handled: the old one is cleared without a sync, and the new one
        // is stopped with a sync so its client sees the reset state.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            stopTransientActions(oldPlayer, false);
            clearCombatRuntime(oldPlayer.getUUID());
            stopTransientActions(newPlayer, true);
        });
        // Disconnect wipes all per-player state, including unlock and energy, and also the cached
        // pose that clearRuntime leaves in place.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            stopTransientActions(handler.player, false);
            clearRuntime(handler.player.getUUID());
            LAST_POSE.remove(handler.player.getUUID());
        });
        // Runtime maps are emptied at start and after stop. At SERVER_STOPPING, drained lamps are
        // relit first, while the levels are still reachable.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> clearWorldRuntime());
        ServerLifecycleEvents.SERVER_STOPPING.register(ConduitVideoPowerHandler::restoreAllDrainedSources);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clearWorldRuntime());
    }

    /**
     * Returns true when the action was consumed. Action 6 (absorbing a source) works in either
     * mode, action 12 is accepted with no effect, and every other action returns false outside
     * Video mode.
     */
    public static boolean handleAction(ServerPlayer player, int action) {
        if (action == 6) {
            return absorbCurrentImprintSource(player);
        }
        if (action == 12) {
            return true;
        }
        if (!isVideoMode(player)) {
            return false;
        }
        // Only action 3 can reach the switch while the sequence is within its 68 cast ticks.
        HellfireSequence sequence = HELLFIRE_SEQUENCES.get(player.getUUID());
        // While the ultimate is being cast, every action except the ultimate itself is swallowed.
        if (sequence != null && sequence.tick < VIDEO_RIFT_CAST_TICKS
            && action != 3) {
            return true;
        }
        switch (action) {
            case 0 -> videoSurge(player);
            case 1, 8 -> startVideoTorrent(player);
            case 2, 5 -> bloodthirstyBlades(player);
            case 3 -> hellfireSwarm(player);
            case 4 -> shroudOfInvisibility(player);
            case 7 -> endSurge(player);
            case 9 -> stopVideoTorrent(player, true);
            case 10 -> summonWingmen(player, false);
            case 13 -> toggleVideoSidearm(player);
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Only reports the unlock; it does not look at the active mode.
     */
    public static boolean isVideoUnlocked(ServerPlayer player) {
        return player != null && VIDEO_UNLOCKED.contains(player.getUUID());
    }

    public static boolean isVideoMode(ServerPlayer player) {
        return isVideoUnlocked(player) && VIDEO_MODE.contains(player.getUUID());
    }

    /**
     * Reports the mode as the MODE_ ids used by restoreState and the payloads.
     */
    public static int mode(ServerPlayer player) {
        return isVideoMode(player) ? MODE_VIDEO : MODE_SMOKE;
    }

    /**
     * In Video mode this switches the imprint to Smoke through setImprintForDrain; otherwise it
     * only leaves neon traversal.
     */
    public static void activateSmokeFromSource(ServerPlayer player) {
        if (!canUse(player)) {
            return;
        }
        if (isVideoMode(player)) {
            setImprintForDrain(player, false);
        } else {
            ConduitTraversal.leaveNeon(player);
        }
    }

    /**
     * Reads clamp the stored value to the current cap. After restoreState stores 200 and the
     * capacity node is lost, reads return 100; the stored 200 is replaced on the next addVideo or
     * consumeVideo write.
     */
    public static int video(ServerPlayer player) {
        return player == null ? 0
            : Math.max(0, Math.min(maxVideo(player), VIDEO.getOrDefault(player.getUUID(), 0)));
    }

    /**
     * Checks the highest capacity node first, so owning several tiers yields the largest: 240,
     * 180, 140, else 100.
     */
    public static int maxVideo(ServerPlayer player) {
        if (player == null) {
            return MAX_VIDEO;
        }
        if (PowerProgression.hasNode(player, "conduit.video_capacity_iii")) {
            return ABSOLUTE_MAX_VIDEO;
        }
        if (PowerProgression.hasNode(player, "conduit.video_capacity_ii")) {
            return 180;
        }
        if (PowerProgression.hasNode(player, "conduit.video_capacity_i")) {
            return 140;
        }
        return MAX_VIDEO;
    }

    /**
     * Mode is set only when the player is also unlocked; the reserve is clamped to 0–240, and the
     * per-player cap applies on the next read.
     */
    public static void restoreState(ServerPlayer player, boolean unlocked, int activeMode, int reserve) {
        if (player == null) {
            return;
        }
        UUID id = player.getUUID();
        if (unlocked) {
            VIDEO_UNLOCKED.add(id);
        } else {
            VIDEO_UNLOCKED.remove(id);
        }
        if (unlocked && activeMode == MODE_VIDEO) {
            VIDEO_MODE.add(id);
        } else {
            VIDEO_MODE.remove(id);
        }
        VIDEO.put(id, Math.max(0, Math.min(ABSOLUTE_MAX_VIDEO, reserve)));
    }

    /**
     * Removes every per-player entry except SURGE_SERIAL, RESCUE_TARGET_COOLDOWNS (keyed by ally)
     * and LAST_POSE, which the disconnect hook removes itself.
     */
    public static void clearRuntime(UUID id) {
        if (id == null) {
            return;
        }
        VIDEO_UNLOCKED.remove(id);
        VIDEO_MODE.remove(id);
        VIDEO.remove(id);
        SURGE_CD.remove(id);
        SURGE_TICKS.remove(id);
        SURGE_HELD.remove(id);
        SURGE_WALL.remove(id);
        SURGE_USES.remove(id);
        SURGE_SOUND_CD.remove(id);
        SURGE_START_SOUND_CD.remove(id);
        TORRENT_CD.remove(id);
        TORRENT_HELD.remove(id);
        TORRENT_TICKS.remove(id);
        TORRENT_VOLLEY_TICKS.remove(id);
        TORRENT_SOUND_CD.remove(id);
        DRAIN_SOUND_CD.remove(id);
        SCREEN_DRAIN_CD.remove(id);
        SCREEN_DRAIN_HOLD.remove(id);
        MANIFEST_SOUND_CD.remove(id);
        CONSTRUCT_IMPACT_SOUND_UNTIL.remove(id);
        TORRENT_LOCKS.remove(id);
        // Composite-key maps are scanned in full to drop every pair involving this player.
        TORRENT_RESOLUTION_COOLDOWNS.keySet().removeIf(pair -> pair.playerId().equals(id));
        BLADES_CD.remove(id);
        SHROUD_CD.remove(id);
        HELLFIRE_CD.remove(id);
        SHROUD_TICKS.remove(id);
        SUMMON_CD.remove(id);
        SHROUD_SUBDUES.remove(id);
        DONOR_HINT_CD.remove(id);
        VIDEO_DIRTY.remove(id);
        MELEE_COMBOS.remove(id);
        VIDEO_SIDEARM_TICKS.remove(id);
        VIDEO_SIDEARM_KIND.remove(id);
        VIDEO_SIDEARM_COOLDOWN.remove(id);
        VIDEO_SIDEARM_COOLDOWN_KIND.remove(id);
        VIDEO_SIDEARM_COOLDOWN_SET_TICK.remove(id);
        VIDEO_MELEE_COOLDOWN.remove(id);
        HELLFIRE_SEQUENCES.remove(id);
        VIDEO_KARMA_CONTACTS.keySet().removeIf(pair -> pair.playerId().equals(id));
        LAST_VIDEO_DAMAGE_TICK.remove(id);
        VIDEO_HEALTH_BEFORE_DAMAGE.remove(id);
    }

    /** Clears encounter cooldowns while preserving mode, energy and donor unlock. */
    private static void clearCombatRuntime(UUID id) {
        if (id == null) {
            return;
        }
        // Unlike clearRuntime, this leaves VIDEO_DIRTY and DONOR_HINT_CD in place, so a pending
        // energy save still happens at the next flush.
        SURGE_CD.remove(id);
        SURGE_TICKS.remove(id);
        SURGE_HELD.remove(id);
        SURGE_WALL.remove(id);
        SURGE_USES.remove(id);
        SURGE_SOUND_CD.remove(id);
        SURGE_START_SOUND_CD.remove(id);
        TORRENT_CD.remove(id);
        TORRENT_HELD.remove(id);
        TORRENT_TICKS.remove(id);
        TORRENT_VOLLEY_TICKS.remove(id);
        TORRENT_SOUND_CD.remove(id);
        DRAIN_SOUND_CD.remove(id);
        SCREEN_DRAIN_CD.remove(id);
        SCREEN_DRAIN_HOLD.remove(id);
        MANIFEST_SOUND_CD.remove(id);
        CONSTRUCT_IMPACT_SOUND_UNTIL.remove(id);
        TORRENT_LOCKS.remove(id);
        TORRENT_RESOLUTION_COOLDOWNS.keySet().removeIf(pair -> pair.playerId().equals(id));
        BLADES_CD.remove(id);
        SHROUD_CD.remove(id);
        SUMMON_CD.remove(id);
        HELLFIRE_CD.remove(id);
        SHROUD_TICKS.remove(id);
        SHROUD_SUBDUES.remove(id);
        MELEE_COMBOS.remove(id);
        VIDEO_SIDEARM_TICKS.remove(id);
        VIDEO_SIDEARM_KIND.remove(id);
        VIDEO_SIDEARM_COOLDOWN.remove(id);
        VIDEO_SIDEARM_COOLDOWN_KIND.remove(id);
        VIDEO_SIDEARM_COOLDOWN_SET_TICK.remove(id);
        VIDEO_MELEE_COOLDOWN.remove(id);
        HELLFIRE_SEQUENCES.remove(id);
        VIDEO_KARMA_CONTACTS.keySet().removeIf(pair -> pair.playerId().equals(id));
        LAST_VIDEO_DAMAGE_TICK.remove(id);
        VIDEO_HEALTH_BEFORE_DAMAGE.remove(id);
    }

    /** Handles a melee hit with the armed Video sidearm. */
    public static InteractionResult videoMelee(ServerPlayer player, LivingEntity target) {
        // PASS reports that the hit was not handled here because no sidearm is out; every later
        // refusal returns FAIL instead, once the sidearm is armed.
        if (!isVideoMode(player) || !isVideoSidearmArmed(player)) {
            return InteractionResult.PASS;
        }
        if (!canUse(player) || target == null || !target.isAlive()
            || !isDirectTarget(player, target)) {
            return InteractionResult.FAIL;
        }
        // Melee is refused during the 68 cast ticks of the ultimate, matching the action gate in
        // handleAction.
        HellfireSequence sequence = HELLFIRE_SEQUENCES.get(player.getUUID());
        if (sequence != null && sequence.tick < VIDEO_RIFT_CAST_TICKS) {
            return InteractionResult.FAIL;
        }
        UUID id = player.getUUID();
        if (VIDEO_MELEE_COOLDOWN.getOrDefault(id, 0) > 0) {
            return InteractionResult.FAIL;
        }
        // The armed kind must still have its karma node active; if not, the sidearm is put away
        // with no cooldown and the hit is refused.
        int weaponKind = sidearmKind(player);
        boolean radiant = weaponKind == SIDEARM_RADIANT;
        boolean karmaWeaponValid = radiant
            ? hasActiveVideoNode(player, "conduit.radiant_longsword")
            : weaponKind == SIDEARM_TALONS
                && hasActiveVideoNode(player, "conduit.demonic_talons");
        if (!karmaWeaponValid) {
            forceHolsterVideoSidearm(player);
            return InteractionResult.FAIL;
        }
        boolean talons = weaponKind == SIDEARM_TALONS;
        ServerLevel level = player.level();
        long now = level.getGameTime();
        MeleeCombo previous = MELEE_COMBOS.get(id);
        // Only talons build combos, and only on the same target within 28 ticks. The stage cycles
        // 1, 2, 3, 1: hits at ticks 100, 120, 140 and 160 run through stages 1, 2, 3 and back to
        // 1.
        boolean continued = talons && previous != null
            && previous.targetId().equals(target.getUUID())
            && now - previous.lastHitTick() <= TALON_COMBO_WINDOW;
        int combo = continued ? (previous.stage() >= 3 ? 1 : previous.stage() + 1) : 1;
        // The hand flips on each talon hit whenever any earlier combo record exists, even when the
        // stage has just reset to 1.
        boolean leftHand = talons && previous != null
            ? !previous.leftHand()
            : false;
        int talonDetail = packTalonDetail(combo, leftHand);
        // The cooldown is set before damage is dealt, so a hit that deals nothing still spends it.
        VIDEO_MELEE_COOLDOWN.put(id, radiant ? RADIANT_MELEE_COOLDOWN : TALON_MELEE_COOLDOWN);

        Holder<EntityType<?>> targetType = BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(target.getType());
        boolean trivial = targetType.is(VIDEO_SIDEARM_FODDER);
        boolean enemy = target instanceof Enemy;
        boolean playerTarget = target instanceof ServerPlayer;
        // Players and tagged types are immune to takedowns; eligibility also requires an Enemy.
        boolean takedownImmune = playerTarget
            || targetType.is(VIDEO_TAKEDOWN_IMMUNE);
        boolean eligableForTakedown = enemy && !takedownImmune;
        boolean shrouded = SHROUD_TICKS.getOrDefault(id, 0) > 0;
        float baseDamage = radiant
            ? RADIANT_MELEE_DAMAGE
            : (TALON_MELEE_DAMAGE + TALON_COMBO_DAMAGE * (combo - 1));
        float damage = ProgressionTuning.damage(player, ModEffects.CONDUIT, baseDamage);
        // Damage caps: 4.5 against players; 15% of max health clamped to 5–9 against immune types;
        // otherwise 32% clamped to 9–12 for radiant, or 28% with a floor of 7 + (stage − 1) and a
        // top of 11 for talons. Example: radiant against 40 max health gives 12.8, capped to 12.
        float damageCap;
        if (playerTarget) {
            damageCap = 4.5F;
        } else if (takedownImmune) {
            damageCap = Math.min(9F, Math.max(5F, target.getMaxHealth() * 0.15F));
        } else {
            damageCap = radiant
                ? Math.min(12F, Math.max(9F, target.getMaxHealth() * 0.32F))
                : Math.min(11F, Math.max(7F + (combo - 1), target.getMaxHealth() * 0.28F));
        }
        damage = Math.min(damage, damageCap);
        // Eligible targets are held at one effective health (health plus absorption), so only the
        // takedown path below kills them.
        if (eligableForTakedown) {
            // Leave at least one health point; the takedown resolves the kill.
            damage = Math.min(damage, Math.max(0F, effectiveHealth(target) - 1F));
        }
        // Health at or below which a hit can finish: radiant uses max(8, 32%) and talons use
        // max(6, 24%). A 20-health mob gives 8 for radiant and 6 for talons, since 4.8 is raised
        // to 6.
        float finalFloor = Math.max(radiant ? 8F : 6F, target.getMaxHealth() * (radiant ? 0.32F : 0.24F));
        // The hurt call is skipped when clamping left no damage, which happens once an eligible
        // target already sits at one health.
        boolean primaryHit = damage > 0F && target.hurtServer(level,
            level.damageSources().playerAttack(player), damage);
        // A continued talon combo still counts as contact against a target held at the one-health
        // floor, even though the clamped hit dealt nothing.
        boolean comboFinalContact = primaryHit || (talons && continued
            && eligableForTakedown && effectiveHealth(target) <= 1.01F);
        // Fodder types qualify outright. Others need contact, health at or under the floor, and
        // either the radiant blade or the third talon stage. Example: talon stage 3 on a 20-health
        // zombie at 5 health lands down to 1, which is under 6, so the takedown fires.
        boolean eligible = eligableForTakedown && (trivial
            || (comboFinalContact && (effectiveHealth(target) <= finalFloor)
                && (radiant || combo >= 3)));
        boolean completedTakedown = false;
        // Radiant takedowns run their overkill inside finishVideoTakedown, while the talon path
        // deals its overkill here and calls finishVideoTakedown only for effects and bookkeeping.
        if (eligible) {
            if (radiant) {
                if (trivial || primaryHit) {
                    completedTakedown = finishVideoTakedown(player, target, true, combo, false);
                }
            } else {
                // Overkill damage so resistances cannot leave the target alive.
                float takedownDamage = target.getHealth()
                    + target.getMaxHealth() * 4F + 2F;
                // The begin and end finisher markers bracket the kill in try/finally, so the end
                // call runs even if hurtServer throws.
                ConduitPowerHandler.beginVideoFinisherKill(target);
                boolean hurt;
                try {
                    hurt = target.hurtServer(level,
                            level.damageSources().playerAttack(player), takedownDamage);
                } finally {
                    ConduitPowerHandler.endVideoFinisherKill(target);
                }
                completedTakedown = hurt && !target.isAlive();
                if (completedTakedown) {
                    finishVideoTakedown(player, target, false, combo, leftHand);
                }
            }
        }
        // Karma is recorded only when damage landed or a takedown completed, and
        // recordVideoKarmaHit limits this to once per target every 20 ticks.
        if (primaryHit || completedTakedown) {
            recordVideoKarmaHit(player, target, radiant);
        }
        // The combo record is kept only when the hit made contact, so a whiff neither advances the
        // stage nor flips the hand.
        if (talons && (comboFinalContact || completedTakedown)) {
            MELEE_COMBOS.put(id, new MeleeCombo(target.getUUID(), combo, now,
                leftHand));
        }

        // A shroud survives a melee hit only on a radiant takedown with silent_subdue, for up to 1
        // or 2 such takedowns per shroud (2 with chain_subdue); any other hit calls breakShroud,
        // which does nothing when no shroud is up.
        boolean chainAllowed = radiant
            && completedTakedown
            && hasActiveVideoNode(player, "conduit.silent_subdue");
        int allowed = chainAllowed
            ? (hasActiveVideoNode(player, "conduit.chain_subdue") ? 2 : 1)
            : 0;
        int used = SHROUD_SUBDUES.getOrDefault(id, 0);
        boolean preserved = shrouded && used < allowed;
        if (preserved) {
            SHROUD_SUBDUES.put(id, used + 1);
        } else {
            breakShroud(player);
        }

        // Talon kills with execution_drain give 14 energy and save at once.
        if (!radiant && completedTakedown && !target.isAlive()
            && hasActiveVideoNode(player, "conduit.execution_drain")) {
            addVideo(player, 14);
            emitVideoVfx(level, player, target.getId(), player.getEyePosition(),
                target.getEyePosition(), 12, false, 12, talonDetail);
            persistAndSync(player);
        }

        // The radiant sweep hits other combat targets within 2.8 blocks of the main target and
        // never takes them below one health. Knockback uses the player-minus-target vector, which
        // pushes them away from the player.
        if (radiant && hasActiveVideoNode(player, "conduit.radiant_longsword")) {
            for (LivingEntity nearby : level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
                target.getBoundingBox().inflate(2.8D),
                entity -> entity != target && isCombatTarget(player, entity))) {
                float sweepDamage = Math.min(ProgressionTuning.damage(player, ModEffects.CONDUIT, 4.25F),
                    Math.max(0F, nearby.getHealth() - 1F));
                boolean sweepHurt = sweepDamage > 0F && nearby.hurtServer(level,
                    level.damageSources().playerAttack(player), sweepDamage);
                if (sweepHurt) {
                    recordVideoKarmaHit(player, nearby, true);
                }
                nearby.addEffect(new MobEffectInstance(MobEffects.GLOWING, 45, 0,
                    false, false, false), player);
                nearby.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 50, 1,
                    false, true, true), player);
                nearby.knockback(0.85D, player.getX() - nearby.getX(),
                    player.getZ() - nearby.getZ(), level.damageSources().playerAttack(player), sweepDamage);
            }
        }

        // Completed takedowns already emitted their own VFX in finishVideoTakedown, so the plain
        // hit effect is sent only otherwise.
        if (!completedTakedown) {
            emitVideoVfx(level, player, target.getId(), player.getEyePosition(),
                target.position().add(0D, target.getBbHeight() * 0.55D, 0D),
                radiant ? 11 : 12, radiant, 11,
                talons ? talonDetail : 0);
        }
        playVideoMeleeImpactSound(level, target.blockPosition(), radiant,
            talons ? 0.46F : 0.54F, 1.30F, talons ? 0.78F : 0.86F);
        // XP is 5 for a takedown and 2 for a plain hit; a fully refused swing earns none.
        if (primaryHit || completedTakedown) {
            PowerProgression.awardPowerXp(player, ModEffects.CONDUIT,
                completedTakedown ? 5 : 2);
        }
        return InteractionResult.SUCCESS;
    }


    /** Holsters the sidearm without starting a cooldown. */
    public static void forceHolsterVideoSidearm(ServerPlayer player) {
        holsterVideoSidearm(player, false, SidearmHolsterReason.INVALIDATED);
    }

    /** Stops every transient Video action without an action packet. */
    public static void forceStopVideoActions(ServerPlayer player) {
        stopTransientActions(player, false);
    }

    /**
     * Plays the takedown effects and, on the radiant path, deals the finishing
     * overkill. Returns whether the target ended up dead.
     */
    private static boolean finishVideoTakedown(ServerPlayer player, LivingEntity target,
                                               boolean hero, int displayStage, boolean leftHand) {
        // Non-Enemy targets are rejected here even though callers already check, so the method can
        // be reused alone.
        if (player == null || target == null || !(target instanceof Enemy)) {
            return false;
        }
        ServerLevel level = player.level();
        Vec3 center = target.position().add(0D, target.getBbHeight() * 0.55D, 0D);
        videoBurst(level, center, player, hero ? 18 : 24, hero ? 0.34D : 0.56D);
        emitVideoVfx(level, player, target.getId(), player.getEyePosition(), center,
            hero ? 19 : 20, hero, hero ? 18 : 15,
            hero ? displayStage : packTalonDetail(displayStage, leftHand));

        // On the talon path the caller has already killed the target, so death is assumed and only
        // the effects and outcome below run.
        boolean dead = !hero;
        if (hero) {
            // Overkill damage so the finishing blow cannot leave a sliver of health.
            float lethalAmount = target.getHealth() + target.getMaxHealth() * 4F + 2F;
            ConduitPowerHandler.beginVideoFinisherKill(target);
            try {
                dead = target.hurtServer(level, level.damageSources().playerAttack(player),
                    lethalAmount) && !target.isAlive();
            } finally {
                ConduitPowerHandler.endVideoFinisherKill(target);
            }
        }
        if (!dead) {
            return false;
        }
        ConduitPowerHandler.recordVideoFinisherOutcome(player, target, hero);
        ConduitPowerHandler.notify(player, hero ? 1 : 0,
                ConduitPowerHandler.finisherWork(hero), true);
        playVideoMeleeImpactSound(level, target.blockPosition(), hero, 0.72F,
            1.16F, 0.72F);
        return true;
    }

    /**
     * Pressing the key while armed holsters manually; otherwise it arms the kind that karma
     * selects, once the cooldown is clear. Zero karma can arm neither kind.
     */
    private static void toggleVideoSidearm(ServerPlayer player) {
        if (!canUse(player) || !isVideoMode(player)) {
            return;
        }
        UUID id = player.getUUID();
        if (VIDEO_SIDEARM_TICKS.getOrDefault(id, 0) > 0) {
            holsterVideoSidearm(player, true, SidearmHolsterReason.MANUAL);
            return;
        }
        int cooldown = VIDEO_SIDEARM_COOLDOWN.getOrDefault(id, 0);
        // Seconds are rounded up: (cooldown + 19) / 20 turns 21 ticks into 2 seconds, and this
        // rounding is used by every cooldown message.
        if (cooldown > 0) {
            player.sendSystemMessage(Component.translatable(
                    "compoundvmod.conduit.video.sidearm.cooldown", (cooldown + 19) / 20)
                .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        int karma = ConduitPowerHandler.karma(player);
        if (karma == 0) {
            overlay(player, "compoundvmod.conduit.video.sidearm.locked", ChatFormatting.GRAY);
            return;
        }
        boolean hero = karma > 0;
        boolean nodeActive = hero
            ? hasActiveVideoNode(player, "conduit.radiant_longsword")
            : hasActiveVideoNode(player, "conduit.demonic_talons");
        if (!nodeActive) {
            overlay(player, "compoundvmod.conduit.video.sidearm.locked", ChatFormatting.GRAY);
            return;
        }
        // Arming drops any leftover cooldown kind and timestamp, and also breaks the shroud.
        VIDEO_SIDEARM_KIND.put(id, hero ? SIDEARM_RADIANT : SIDEARM_TALONS);
        VIDEO_SIDEARM_TICKS.put(id, VIDEO_SIDEARM_DURATION);
        VIDEO_SIDEARM_COOLDOWN_KIND.remove(id);
        VIDEO_SIDEARM_COOLDOWN_SET_TICK.remove(id);
        breakShroud(player);
        overlay(player, hero
            ? "compoundvmod.conduit.video.sidearm.radiant"
            : "compoundvmod.conduit.video.sidearm.talons", hero ? ChatFormatting.AQUA : ChatFormatting.DARK_RED);
        playVideoManifestSound(player, player.blockPosition(), hero, 0.78F, 1.08F, 0.94F);
        sync(player);
        broadcastPose(player.level(), player, true);
    }

    private static boolean isVideoSidearmArmed(ServerPlayer player) {
        return sidearmKind(player) != SIDEARM_NONE;
    }

    /**
     * Reports SIDEARM_NONE unless the remaining ticks are positive, so a kind entry left alone
     * cannot count as armed.
     */
    public static int sidearmKind(ServerPlayer player) {
        return player == null || VIDEO_SIDEARM_TICKS.getOrDefault(player.getUUID(), 0) <= 0
            ? SIDEARM_NONE
            : VIDEO_SIDEARM_KIND.getOrDefault(player.getUUID(), SIDEARM_NONE);
    }

    public static int sidearmTicks(ServerPlayer player) {
        return player == null ? 0
            : Math.max(0, VIDEO_SIDEARM_TICKS.getOrDefault(player.getUUID(), 0));
    }

    public static int sidearmCooldown(ServerPlayer player) {
        return player == null ? 0
            : Math.max(0, VIDEO_SIDEARM_COOLDOWN.getOrDefault(player.getUUID(), 0));
    }

    /**
     * A cooldown kind is reported only while a cooldown is still running.
     */
    public static int sidearmCooldownKind(ServerPlayer player) {
        return player == null || sidearmCooldown(player) <= 0
            ? SIDEARM_NONE
            : VIDEO_SIDEARM_COOLDOWN_KIND.getOrDefault(player.getUUID(), SIDEARM_NONE);
    }

    /**
     * Runs each level tick for every conduit holder. It checks karma, node, mode and life, and
     * counts the 200-tick duration down; the last tick holsters with the full cooldown.
     */
    private static void tickVideoSidearm(ServerPlayer player) {
        UUID id = player.getUUID();
        int ticks = VIDEO_SIDEARM_TICKS.getOrDefault(id, 0);
        if (ticks <= 0) {
            return;
        }
        // Zero karma matches neither kind, so the sidearm is dismissed before the node checks.
        int karma = ConduitPowerHandler.karma(player);
        if (karma == 0) {
            holsterVideoSidearm(player, false, SidearmHolsterReason.INVALIDATED);
            return;
        }
        boolean hero = karma > 0;
        int expected = hero ? SIDEARM_RADIANT : SIDEARM_TALONS;
        boolean nodeActive = hero
            ? hasActiveVideoNode(player, "conduit.radiant_longsword")
            : hasActiveVideoNode(player, "conduit.demonic_talons");
        if (!player.isAlive() || !canUse(player) || !isVideoMode(player) || !nodeActive
            || VIDEO_SIDEARM_KIND.getOrDefault(id, SIDEARM_NONE) != expected) {
            // Death, leaving Video, suppression or karma drift dismiss the sidearm.
            holsterVideoSidearm(player, false, SidearmHolsterReason.INVALIDATED);
            return;
        }
        // A value of 1 is treated as the final tick rather than decremented to 0, so expiry passes
        // through the EXPIRED cooldown path.
        if (ticks <= 1) {
            holsterVideoSidearm(player, true, SidearmHolsterReason.EXPIRED);
        } else {
            VIDEO_SIDEARM_TICKS.put(id, ticks - 1);
        }
    }

    private static void holsterVideoSidearm(ServerPlayer player, boolean showMessage,
                                            SidearmHolsterReason reason) {
        holsterVideoSidearm(player, showMessage, reason, true);
    }

    /** {@code syncOwner} false lets the caller defer the owner sync and pose broadcast. */
    private static void holsterVideoSidearm(ServerPlayer player, boolean showMessage,
                                            SidearmHolsterReason reason,
                                            boolean syncOwner) {
        if (player == null) {
            return;
        }
        UUID id = player.getUUID();
        // The remaining ticks are read before the entry is removed, because the manual cooldown
        // charges by time used: holstering with 50 of 200 ticks left gives a 150-tick cooldown.
        int remaining = Math.max(0, VIDEO_SIDEARM_TICKS.getOrDefault(id, 0));
        Integer active = VIDEO_SIDEARM_TICKS.remove(id);
        int kind = VIDEO_SIDEARM_KIND.getOrDefault(id, SIDEARM_NONE);
        // Cooldown and messages depend on whether a sidearm was actually out; a call with nothing
        // armed still clears melee cooldown and combo.
        boolean hadSidearm = active != null && kind != SIDEARM_NONE;
        VIDEO_SIDEARM_KIND.remove(id);
        VIDEO_MELEE_COOLDOWN.remove(id);
        MELEE_COMBOS.remove(id);
        int cooldown = hadSidearm
            ? switch (reason) {
            // Releasing early charges by the time actually used; duration
            // expiry enters the full cooldown.
            case MANUAL -> Mth.clamp(VIDEO_SIDEARM_DURATION - remaining,
                0, VIDEO_SIDEARM_DURATION);
            case EXPIRED -> VIDEO_SIDEARM_DURATION;
            case INVALIDATED -> 0;
        }
            : 0;
        // A new cooldown stamps its tick, so tickLevel leaves it unchanged for the rest of that
        // tick.
        if (cooldown > 0) {
            VIDEO_SIDEARM_COOLDOWN.put(id, cooldown);
            VIDEO_SIDEARM_COOLDOWN_KIND.put(id, kind);
            VIDEO_SIDEARM_COOLDOWN_SET_TICK.put(id, player.level().getGameTime());
        } else if (hadSidearm) {
            VIDEO_SIDEARM_COOLDOWN.remove(id);
            VIDEO_SIDEARM_COOLDOWN_KIND.remove(id);
            VIDEO_SIDEARM_COOLDOWN_SET_TICK.remove(id);
        }
        if (showMessage && cooldown > 0) {
            player.sendSystemMessage(Component.translatable(
                    "compoundvmod.conduit.video.sidearm.holstered_cooldown", (cooldown + 19) / 20)
                .withStyle(ChatFormatting.GRAY), true);
        } else if (showMessage) {
            overlay(player, "compoundvmod.conduit.video.sidearm.holstered", ChatFormatting.GRAY);
        }
        if (hadSidearm && showMessage) {
            playVideoImpactSound(player.level(), player.blockPosition(), hero(player), 0.30F, 0.82F, 0.68F);
        }
        // A connection check skips the sync and pose while the player has no connection.
        if (hadSidearm && syncOwner && player.connection != null) {
            sync(player);
            broadcastPose(player.level(), player, true);
        }
    }

    /** Records a karma-relevant Video hit, at most once per target every 20 ticks. */
    public static void recordVideoKarmaHit(ServerPlayer player, LivingEntity target, boolean hero) {
        if (player == null || target == null) {
            return;
        }
        long now = player.level().getGameTime();
        KarmaContact contact = new KarmaContact(player.getUUID(), target.getUUID());
        // Expired entries are purged by tickLevel every 20 game ticks; this read also rejects them
        // because they are no later than now.
        if (VIDEO_KARMA_CONTACTS.getOrDefault(contact, 0L) > now) {
            return;
        }
        VIDEO_KARMA_CONTACTS.put(contact, now + 20L);
        ConduitPowerHandler.recordVideoCombatAction(player, target, hero);
    }

    /**
     * Returns true whenever the gesture was spent, including when it only showed a message. Donor
     * mobs within 7 blocks are tried first; then an 8-block ray picks a block.
     */
    private static boolean absorbCurrentImprintSource(ServerPlayer player) {
        if (!canUse(player)) {
            return false;
        }
        if (absorbVideoDonor(player)) {
            return true;
        }

        ServerLevel level = player.level();
        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getLookAngle().scale(8D));
        BlockHitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.OUTLINE,
            ClipContext.Fluid.SOURCE_ONLY, player));
        if (hit.getType() != HitResult.Type.BLOCK) {
            return false;
        }

        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        // Smoke sources are absorbed even when Video is still locked.
        if (isSmokeSource(state)) {
            absorbSmokeBlockSource(player, pos);
            return true;
        }
        // A position already recorded as drained counts as a Video source even after its lamp went
        // dark, so it can report "rebooting" or be redrained.
        boolean knownVideoSurface = isVideoSource(state);
        if (!knownVideoSurface && !DRAINED_SOURCES.containsKey(new SourceKey(level.dimension(),
            pos.immutable()))) {
            return false;
        }
        if (!isVideoUnlocked(player)) {
            overlay(player, "compoundvmod.conduit.video.locked", ChatFormatting.GRAY);
            return true;
        }
        absorbVideoBlockSource(player, pos);
        return true;
    }

    /**
     * Called every level tick right after tickScreenDrainHold. It fires once the hold reaches 30
     * ticks with an open view, and only once per hold.
     */
    private static void drainPlayerScreen(ServerPlayer player) {
        if (!canUse(player) || !player.onGround() || !player.isShiftKeyDown()
            || ConduitPowerHandler.isPullingSmokeFromSource(player)) {
            return;
        }
        UUID id = player.getUUID();
        // The open-view check repeats here because the hold counter may have reached 30 on an
        // earlier tick.
        if (SCREEN_DRAIN_HOLD.getOrDefault(id, 0) < SCREEN_DRAIN_HOLD_TICKS
            || !hasOpenScreenDrainView(player)) {
            return;
        }
        // The hold is marked consumed before any check that can fail, so a locked or cooling
        // attempt also needs the gesture released and held again.
        SCREEN_DRAIN_HOLD.put(id, SCREEN_DRAIN_CONSUMED);
        if (!isVideoUnlocked(player)) {
            overlay(player, "compoundvmod.conduit.video.locked", ChatFormatting.GRAY);
            return;
        }
        if (!requireNode(player, "conduit.drain_video")) {
            return;
        }
        // A donor mob in view takes precedence over the screen, even though a donor normally
        // blocks the open view.
        if (absorbVideoDonor(player)) {
            return;
        }
        ServerLevel level = player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // The drain cooldown is checked only after the donor path, so donors can be drained while
        // the screen drain is cooling.
        int cooldown = SCREEN_DRAIN_CD.getOrDefault(id, 0);
        if (cooldown > 0) {
            player.sendSystemMessage(Component.translatable(
                    "compoundvmod.conduit.video.screen.cooldown", (cooldown + 19) / 20)
                .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // Outside Video mode the drain always proceeds, with no full-energy check, and
        // setImprintForDrain saves as part of the mode switch, so the later persist is skipped.
        boolean onlyAbsorb = !isVideoMode(player);
        if (!onlyAbsorb && video(player) >= maxVideo(player)) {
            overlay(player, "compoundvmod.conduit.video.screen.full", ChatFormatting.GRAY);
            return;
        }
        // Energy is added before the mode switch, so the switch's own persistAndSync saves the new
        // total.
        boolean quickDrain = PowerProgression.hasNode(player, "conduit.quick_video_drain");
        addVideo(player, quickDrain ? QUICK_SCREEN_DRAIN_GAIN : SCREEN_DRAIN_GAIN);
        SCREEN_DRAIN_CD.put(id, quickDrain ? QUICK_SCREEN_DRAIN_COOLDOWN : SCREEN_DRAIN_COOLDOWN);
        setImprintForDrain(player, true);
        Vec3 screen = eye.add(look.scale(0.65D));
        emitVideoVfx(level, player, -1, screen, eye, 24,
            hero(player), SCREEN_DRAIN_VFX_TICKS);
        playVideoDrainSound(player, player.blockPosition(), 0.9F);
        overlay(player, "compoundvmod.conduit.video.screen.absorbed", ChatFormatting.AQUA);
        if (!onlyAbsorb) {
            persistAndSync(player);
        }
    }

    /**
     * True when neither a block nor a pickable entity lies within eight blocks
     * along the player's view.
     */
    private static boolean hasOpenScreenDrainView(ServerPlayer player) {
        // A null player counts as having no open view.
        if (player == null) {
            return false;
        }
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = eye.add(look.scale(8.0D));
        BlockHitResult blockHit = player.level().clip(new ClipContext(eye, end,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, player));
        // Any block outline or source fluid within 8 blocks blocks the view.
        if (blockHit.getType() != HitResult.Type.MISS) {
            return false;
        }
        // The final argument is the squared reach limit for the entity search, 64 = 8².
        AABB searchBox = player.getBoundingBox()
                .expandTowards(look.scale(8.0D)).inflate(1.0D);
        return ProjectileUtil.getEntityHitResult(player, eye, end,
                searchBox, entity -> !entity.isSpectator() && entity.isPickable(), 64.0D) == null;
    }

    /**
     * Switches the imprint between Video and Smoke after a drain, stopping
     * any transient Video action first.
     */
    private static void setImprintForDrain(ServerPlayer player, boolean videoAbsorbed) {
        // Neon traversal is left even when the mode does not change.
        ConduitTraversal.leaveNeon(player);

        if (isVideoMode(player) == videoAbsorbed) {
            return;
        }
        // A manual holster charges the time used; the owner sync is deferred because
        // persistAndSync and broadcastPose follow. The INVALIDATED holster inside
        // stopTransientActions then finds nothing left to do.
        if (!videoAbsorbed && isVideoSidearmArmed(player)) {
            holsterVideoSidearm(player, false, SidearmHolsterReason.MANUAL, false);
        }
        // The close sound for a dissolving rift plays only when switching into Video; when
        // switching to Smoke, the channel sounds are stopped instead.
        stopTransientActions(player, false, videoAbsorbed);
        if (videoAbsorbed) {
            VIDEO_MODE.add(player.getUUID());
        } else {
            VIDEO_MODE.remove(player.getUUID());
            // Stopping client sounds and clearing the audio gates means the next Video sounds play
            // in full after a return.
            stopVideoChannelSounds(player);
            clearVideoAudioCooldowns(player.getUUID());
        }
        overlay(player, videoAbsorbed
            ? "compoundvmod.conduit.video.mode.video"
            : "compoundvmod.conduit.video.mode.smoke", videoAbsorbed ? ChatFormatting.AQUA : ChatFormatting.GOLD);
        persistAndSync(player);
        broadcastPose(player.level(), player, true);
    }

    /**
     * Returns true whenever a donor was in view, including while it is rebooting, so the caller
     * stops there.
     */
    private static boolean absorbVideoDonor(ServerPlayer player) {
        ServerLevel level = player.level();
        // findTarget does not apply the direct-attack filter, so allied and non-hostile mobs can
        // be donors.
        LivingEntity donor = findTarget(player, 7D, 0.7D);
        if (donor == null || !VTouchedMobHandler.isVideoDonor(donor)) {
            return false;
        }

        UUID id = player.getUUID();
        // The first donor ever unlocks Video and fills energy to the current cap; later donors add
        // 45, or 65 with quick drain.
        boolean first = !VIDEO_UNLOCKED.contains(id);
        long now = level.getGameTime();
        long donorReadyAt = DRAINED_DONORS.getOrDefault(donor.getUUID(), 0L);
        if (donorReadyAt > now) {
            overlay(player, "compoundvmod.conduit.video.source.rebooting", ChatFormatting.GRAY);
            return true;
        }
        // Captured before the mode switch: when the switch happens it saves on its own, so the
        // persist at the end is skipped.
        boolean onlyModeChanged = !isVideoMode(player);
        if (first) {
            VIDEO_UNLOCKED.add(id);
        }
        boolean quickDrain = PowerProgression.hasNode(player, "conduit.quick_video_drain");
        // The donor enters its reboot before energy is granted, lasting 600 ticks, or 400 with
        // quick drain.
        DRAINED_DONORS.put(donor.getUUID(), now + (quickDrain ? QUICK_DONOR_REBOOT_TICKS : DONOR_REBOOT_TICKS));
        if (first) {
            VIDEO.put(id, maxVideo(player));
        } else {
            addVideo(player, quickDrain ? 65 : 45);
        }
        // The core node is granted on every donor drain, not only the first.
        PowerProgression.grantNode(player, ModEffects.CONDUIT, "conduit.video_core");
        setImprintForDrain(player, true);

        boolean hero = hero(player);
        emitVideoVfx(level, player, donor.getId(), donor.getEyePosition(), player.getEyePosition(),
            0, hero, DRAIN_VFX_TICKS);
        videoBurst(level, player.getEyePosition(), player, 34, 0.48D);
        playVideoDrainSound(player, player.blockPosition(), first ? 0.98F : 0.82F);
        overlay(player, first ? "compoundvmod.conduit.video.absorbed"
            : "compoundvmod.conduit.video.mode.video", ChatFormatting.AQUA);
        if (!onlyModeChanged) {
            persistAndSync(player);
        }
        broadcastPose(level, player, true);
        return true;
    }

    /**
     * Gives 32 smoke energy and switches the imprint to Smoke, with a smoke particle trail.
     */
    private static boolean absorbSmokeBlockSource(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        if (!isSmokeSource(level.getBlockState(pos))) {
            return false;
        }
        ConduitPowerHandler.absorbSmokeEnergy(player, 32);
        // Here "mode changed" means the player was in Video; setImprintForDrain then saves, so the
        // later persist is skipped.
        boolean onlyModeChanged = isVideoMode(player);
        setImprintForDrain(player, false);
        drainTrail(level, pos, player, false);
        level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.55F, 0.82F);
        if (!onlyModeChanged) {
            persistAndSync(player);
        }
        return true;
    }

    /**
     * Returns false with a message while the block is rebooting, and true only after energy was
     * granted.
     */
    private static boolean absorbVideoBlockSource(ServerPlayer player, BlockPos pos) {
        if (!isVideoUnlocked(player)) {
            return false;
        }
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        SourceKey key = new SourceKey(level.dimension(), pos.immutable());
        long now = level.getGameTime();
        // An expired record that the 20-tick sweep has not yet reached is restored first, so a
        // lamp is relit and can be drained again at once.
        DrainedSource drained = DRAINED_SOURCES.get(key);
        if (drained != null && drained.readyAt() > now) {
            overlay(player, "compoundvmod.conduit.video.source.rebooting", ChatFormatting.GRAY);
            return false;
        }
        if (drained != null) {
            restoreDrainedSource(level, key, drained);
            DRAINED_SOURCES.remove(key);
            state = level.getBlockState(pos);
        }
        if (!isVideoSource(state)) {
            return false;
        }
        // The node is checked after the reboot check, so players without the node still see
        // "rebooting".
        if (!requireNode(player, "conduit.drain_video")) {
            return false;
        }
        boolean quickDrain = PowerProgression.hasNode(player, "conduit.quick_video_drain");
        // The state stored is the one just before draining, so a lit lamp is remembered as lit and
        // relit later.
        DRAINED_SOURCES.put(key, new DrainedSource(now + (quickDrain ? QUICK_SOURCE_REBOOT_TICKS : SOURCE_REBOOT_TICKS), state));
        addVideo(player, quickDrain ? 65 : 45);
        boolean onlyModeChanged = !isVideoMode(player);
        setImprintForDrain(player, true);

        // Only a lit redstone lamp changes visibly; flag 3 sends a block update and notifies
        // clients. The other source blocks are recorded but left as they are.
        if (state.is(Blocks.REDSTONE_LAMP) && state.hasProperty(BlockStateProperties.LIT)
            && state.getValue(BlockStateProperties.LIT)) {
            level.setBlock(pos, state.setValue(BlockStateProperties.LIT, false), 3);
        }
        drainTrail(level, pos, player, true);
        playVideoDrainSound(player, pos, 0.78F);
        if (!onlyModeChanged) {
            persistAndSync(player);
        }
        return true;
    }

    /**
     * Starts a 100-tick flight. The node, active-surge, mode and cooldown checks all run before
     * any energy is spent.
     */
    private static void videoSurge(ServerPlayer player) {
        if (!requireNode(player, "conduit.video_surge")) {
            return;
        }
        UUID id = player.getUUID();
        // A surge already in flight ignores repeated presses.
        if (SURGE_TICKS.getOrDefault(id, 0) > 0) {
            return;
        }
        if (!canUse(player) || !isVideoMode(player)) {
            return;
        }
        int cooldown = SURGE_CD.getOrDefault(id, 0);
        if (cooldown > 0) {
            player.sendSystemMessage(Component.translatable(
                    "compoundvmod.conduit.video.surge.cooldown", (cooldown + 19) / 20)
                .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // Landing refills charges before the count is read, so a grounded start always begins from
        // zero used.
        if (player.onGround()) {
            // Touching the ground restores every charge.
            SURGE_USES.remove(id);
        }
        int usedCharges = SURGE_USES.getOrDefault(id, 0);
        int maxCharges = PowerProgression.hasNode(player, "conduit.double_video_surge") ? 2 : 1;
        // In the air the second charge needs double_video_surge; when none are left the cooldown
        // message shows 0 seconds.
        if (!player.onGround() && usedCharges >= maxCharges) {
            player.sendSystemMessage(Component.translatable(
                    "compoundvmod.conduit.video.surge.cooldown", 0)
                .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        if (!consumeVideo(player, SURGE_START_COST)) {
            return;
        }

        ServerLevel level = player.level();
        // State is written only after the start cost is paid, so a failed payment leaves no
        // partial surge.
        SURGE_USES.put(id, usedCharges + 1);
        SURGE_HELD.add(id);
        SURGE_TICKS.put(id, MAX_SURGE_TICKS);
        SURGE_WALL.remove(id);
        SURGE_SOUND_CD.remove(id);
        SURGE_SERIAL.merge(id, 1, Integer::sum);
        Vec3 look = player.getLookAngle();
        Vec3 center = player.position().add(0D, 0.9D, 0D);
        player.resetFallDistance();
        boolean hero = hero(player);
        emitVideoVfx(level, player, -1, center, center.add(look),
            1, hero, 16);
        // The full start sound waits 38 ticks for heroes or 56 for infamous players between plays.
        if (SURGE_START_SOUND_CD.getOrDefault(id, 0) <= 0) {
            playVideoSound(level, player.blockPosition(), hero,
                ModSounds.CONDUIT_VIDEO_SURGE_START_HERO,
                ModSounds.CONDUIT_VIDEO_SURGE_START_INFAMOUS,
                0.88F, 1.02F, 0.96F);
            SURGE_START_SOUND_CD.put(id, hero ? 38 : 56);
        } else {
            // Start sound still on cooldown: acknowledge with a lighter impact.
            playVideoImpactSound(level, player.blockPosition(), hero, 0.34F, 1.08F, 0.84F);
        }
        PowerProgression.awardPowerXp(player, ModEffects.CONDUIT, 2);
        sync(player);
        broadcastPose(level, player, true);
    }

    /**
     * Runs each level tick outside the ultimate's cast. Release, loss of power or mode, death,
     * water or sneaking end the surge through finishSurge, which applies the cooldown.
     */
    private static void tickSurge(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();
        int ticks = SURGE_TICKS.getOrDefault(id, 0);
        if (ticks <= 0) {
            return;
        }
        if (!SURGE_HELD.contains(id) || !canUse(player) || !isVideoMode(player)
            || !player.isAlive() || player.isInWater() || player.isShiftKeyDown()) {
            finishSurge(player);
            return;
        }
        // The upkeep is charged on elapsed ticks 10, 20 and so on, never on the start tick that
        // already paid SURGE_START_COST.
        int elapsed = MAX_SURGE_TICKS - ticks;
        if (elapsed > 0 && elapsed % SURGE_ENERGY_INTERVAL == 0
            && !consumeVideo(player, SURGE_SUSTAIN_COST)) {
            // Running out of energy ends the surge immediately.
            finishSurge(player);
            return;
        }
        SURGE_TICKS.put(id, ticks - 1);

        // Flight speed is 1.34, or 1.52 with signal_boost, handed to ConduitTraversal.fly with the
        // VIDEO profile.
        double speed = PowerProgression.hasNode(player, "conduit.signal_boost") ? 1.52D : 1.34D;
        Vec3 look = player.getLookAngle();
        Vec3 flatLook = TraversalMoves.flat(look);
        boolean wasWallAssisted = SURGE_WALL.contains(id);
        // The wall test uses the flattened look; SURGE_WALL is kept in step for the sync and pose
        // payloads.
        boolean wallAssisted = TraversalMoves.wallAhead(level, player, flatLook);
        if (wallAssisted) {
            SURGE_WALL.add(id);
        } else {
            SURGE_WALL.remove(id);
        }
        // Also passes whether the player's forward input is below -0.10, meaning backward.
        ConduitTraversal.fly(player, TraversalMoves.surgeAim(look, wallAssisted), FlightProfile.VIDEO, speed,
            player.zza < -0.10F, 2);
        boolean hero = hero(player);
        // A sound plays when wall assist toggles, at most once every 6 ticks.
        if (wallAssisted != wasWallAssisted && SURGE_SOUND_CD.getOrDefault(id, 0) <= 0) {
            playVideoImpactSound(level, player.blockPosition(), hero, 0.36F, 1.02F, 0.82F);
            SURGE_SOUND_CD.put(id, 6);
        }
        player.resetFallDistance();
        // The final tick finishes right away, so cooldown and end sounds do not wait an extra
        // tick.
        if (ticks <= 1) {
            finishSurge(player);
        }
    }

    public static void endSurge(ServerPlayer player) {
        finishSurge(player);
    }

    /** Finalizer shared by input release, energy exhaustion and expiry. */
    private static void finishSurge(ServerPlayer player) {
        // Can be called more than once; the second call finds no ticks and stops early.
        if (player == null) {
            return;
        }
        UUID id = player.getUUID();
        SURGE_HELD.remove(id);
        Integer previous = SURGE_TICKS.remove(id);
        SURGE_SOUND_CD.remove(id);
        // With no surge in flight, no cooldown or sound is applied.
        if (previous == null) {
            SURGE_WALL.remove(id);
            return;
        }
        // Ticks actually flown: if 60 remained, the surge lasted 40.
        int active = MAX_SURGE_TICKS - Math.max(0, previous);
        SURGE_WALL.remove(id);
        // A missing use count is treated as one charge spent.
        int used = SURGE_USES.getOrDefault(id, 1);
        boolean secondChargeAvailable = PowerProgression.hasNode(player, "conduit.double_video_surge")
            && used < 2 && !player.onGround();
        // Only 6 ticks when a second airborne charge remains, so the next surge can chain;
        // otherwise 42.
        SURGE_CD.put(id, secondChargeAvailable ? 6 : 42);
        // air_wave emits an extra effect only when the surge ends in the air.
        boolean resonance = PowerProgression.hasNode(player, "conduit.air_wave") && !player.onGround();
        if (resonance) {
            Vec3 center = player.position().add(0D, 0.7D, 0D);
            emitVideoVfx(player.level(), player, -1, center, center.add(player.getLookAngle()),
                    13, hero(player), 9);
        }
        // Surges under 8 ticks end silently. The full end sound needs 40 ticks for heroes or 56
        // for infamous players; shorter ones get a lighter impact.
        if (active >= 8) {
            boolean hero = hero(player);
            int longRelease = hero ? 40 : 56;
            if (active >= longRelease) {
                playVideoSound(player.level(), player.blockPosition(), hero,
                    ModSounds.CONDUIT_VIDEO_SURGE_END_HERO,
                    ModSounds.CONDUIT_VIDEO_SURGE_END_INFAMOUS,
                    resonance ? 0.60F : 0.48F, resonance ? 1.08F : 1.00F,
                    resonance ? 1.02F : 0.94F);
            } else {
                // Shorter surges end with a lighter impact sound.
                playVideoImpactSound(player.level(), player.blockPosition(), hero,
                    resonance ? 0.38F : 0.28F, resonance ? 1.08F : 0.92F,
                    resonance ? 0.86F : 0.74F);
            }
        }
        player.resetFallDistance();
        sync(player);
        broadcastPose(player.level(), player, true);
    }

    /**
     * Checks that one volley is affordable without spending it; the first volley fires on the next
     * tickVideoTorrent because the volley wait starts at 0.
     */
    private static void startVideoTorrent(ServerPlayer player) {
        if (!requireNode(player, "conduit.video_torrent")) {
            return;
        }
        UUID id = player.getUUID();
        // A torrent already held ignores repeated presses, without showing the cooldown message.
        if (TORRENT_HELD.contains(id)) {
            return;
        }
        if (!canUse(player) || !isVideoMode(player)) {
            return;
        }
        int cooldown = TORRENT_CD.getOrDefault(id, 0);
        if (cooldown > 0) {
            player.sendSystemMessage(Component.translatable(
                    "compoundvmod.conduit.video.torrent.cooldown", (cooldown + 19) / 20)
                .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        if (video(player) < torrentCost(player)) {
            overlay(player, "compoundvmod.conduit.video.energy.empty", ChatFormatting.GRAY);
            return;
        }
        // Starting a torrent breaks the shroud and drops any lock left from an earlier torrent.
        breakShroud(player);
        TORRENT_HELD.add(id);
        TORRENT_LOCKS.remove(id);
        boolean extended = hasActiveVideoNode(player, "conduit.extended_torrent");
        TORRENT_TICKS.put(id, extended ? TORRENT_EXTENDED_DURATION : TORRENT_BASE_DURATION);
        TORRENT_VOLLEY_TICKS.put(id, 0);
        TORRENT_SOUND_CD.remove(id);
        sync(player);
    }

    /**
     * Stops without cooldown when power or mode is lost, and with cooldown when the duration runs
     * out or energy runs dry.
     */
    private static void tickVideoTorrent(ServerPlayer player) {
        UUID id = player.getUUID();
        if (!TORRENT_HELD.contains(id)) {
            return;
        }
        if (!canUse(player) || !isVideoMode(player) || !player.isAlive()) {
            stopVideoTorrent(player, false);
            return;
        }
        // Remaining ticks are counted down before the volley wait, so a 60-tick torrent fires its
        // 15 volleys on the first of each four ticks.
        int remaining = TORRENT_TICKS.getOrDefault(id, 0);
        if (remaining <= 0) {
            stopVideoTorrent(player, true);
            return;
        }
        TORRENT_TICKS.put(id, remaining - 1);

        int wait = TORRENT_VOLLEY_TICKS.getOrDefault(id, 0);
        if (wait > 0) {
            TORRENT_VOLLEY_TICKS.put(id, wait - 1);
            return;
        }
        // Each volley pays for itself; an empty pool ends the torrent with its cooldown instead of
        // firing.
        if (!consumeVideo(player, torrentCost(player))) {
            stopVideoTorrent(player, true);
            return;
        }
        fireTorrentVolley(player);
        // Setting interval − 1 and counting down each tick makes volleys fire every `interval`
        // ticks: 4 normally, 3 with efficiency II.
        TORRENT_VOLLEY_TICKS.put(id, torrentInterval(player) - 1);
    }

    /** One firing pulse of the held torrent. */
    private static void fireTorrentVolley(ServerPlayer player) {
        // narrow_band extends the ray from 18 to 24 blocks.
        boolean narrowBand = hasActiveVideoNode(player, "conduit.narrow_band");
        double range = narrowBand ? 24D : 18D;
        VideoRayHit hit = findVideoRayHit(player, range);
        ServerLevel level = player.level();
        Vec3 direction = player.getLookAngle();
        // A straight-up or straight-down look has no horizontal cross product, so a fixed X axis
        // stands in for the sideways vector.
        Vec3 right = direction.cross(new Vec3(0D, 1D, 0D));
        if (right.lengthSqr() < 1.0E-4D) {
            right = new Vec3(1D, 0D, 0D);
        } else {
            right = right.normalize();
        }
        // The beam starts 0.55 ahead, 0.42 opposite the right vector and 0.3 below the eye.
        Vec3 origin = player.getEyePosition().add(direction.scale(0.55D))
            .add(right.scale(-0.42D)).add(0D, -0.3D, 0D);
        // Target id sent with the VFX: the entity id on a hit, -2 for a block, -1 for open air.
        int targetId = hit.target() != null
            ? hit.target().getId()
            : (hit.blockHit() != null ? -2 : -1);
        emitVideoVfx(level, player, targetId, origin, hit.location(),
            2, hero(player), 7);

        if (hit.target() != null) {
            LivingEntity target = hit.target();
            boolean hero = hero(player);
            // Efficiency II adds 0.25 base damage before ProgressionTuning.
            float baseDamage = PowerProgression.hasNode(player, "conduit.torrent_efficiency_ii")
                ? TORRENT_BASE_DAMAGE + TORRENT_EFFICIENCY_DAMAGE_BONUS
                : TORRENT_BASE_DAMAGE;
            float damage = ProgressionTuning.damage(player, ModEffects.CONDUIT, baseDamage);
            boolean playerTarget = target instanceof ServerPlayer;
            boolean enemyTarget = target instanceof Enemy && !playerTarget;
            boolean executionImmune = playerTarget
                || BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(target.getType())
                .is(VIDEO_TAKEDOWN_IMMUNE);
            boolean takedownEligible = enemyTarget && !executionImmune;
            boolean trivialEnvironmentMob = BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(target.getType())
                .is(VIDEO_SIDEARM_FODDER);
            // Health at or below which a locked target can be resolved: heroes use max(7, 30%) and
            // infamous players use max(6, 25%). A 20-health zombie gives 7 and 6.
            float takedownThreshold = Math.max(hero ? 7F : 6F,
                target.getMaxHealth() * (hero ? 0.30F : 0.25F));
            // Immune targets and players are capped at 4 per volley; eligible Enemies are held at
            // one effective health.
            if (executionImmune) {
                // Takedown-immune targets only take capped damage.
                damage = Math.min(damage, 4F);
            } else if (takedownEligible) {
                // Leave one health point; the lock resolution does the kill.
                damage = Math.min(damage, Math.max(0F, effectiveHealth(target) - 1F));
            }
            long now = level.getGameTime();
            boolean wasDamaged = damage > 0F && target.hurtServer(level,
                player.damageSources().source(ModDamageTypes.VIDEO_TORRENT, player), damage);
            if (wasDamaged) {
                recordVideoKarmaHit(player, target, hero);
                target.hurtMarked = true;
                MobEffectInstance corruption = target.getEffect(MobEffects.WITHER);
                // Wither is applied only while the target is above the takedown threshold, so a
                // target near the finish is not dragged further by it.
                boolean eligibleCorrupt = hasActiveVideoNode(player, "conduit.corrupted_pixels")
                    && effectiveHealth(target) > takedownThreshold
                    && (corruption == null || corruption.getDuration() <= CORRUPTED_PIXELS_REFRESH_AT);
                if (eligibleCorrupt) {
                    target.addEffect(new MobEffectInstance(MobEffects.WITHER,
                        CORRUPTED_PIXELS_DURATION, 0, false, true, true), player);
                }
            }
            // Non-Enemies and immune types never lock. For the rest, the lock resolves once enough
            // hits have landed and the target is fodder or at or below the threshold. Example: a
            // hero on a 20-health zombie needs 5 locked hits and health of 7 or less.
            int requiredLockHits = hero ? TORRENT_HERO_BIND_HITS : TORRENT_INFAMOUS_OVERLOAD_HITS;
            if (takedownEligible) {
                TorrentLock lock = advanceTorrentLock(player, target, hero, wasDamaged,
                    requiredLockHits, now);
                if (lock != null && lock.damaged() && lock.hits() >= requiredLockHits
                    && (trivialEnvironmentMob
                    || effectiveHealth(target) <= takedownThreshold)) {
                    resolveTorrentTarget(player, target, hero, now);
                }
            } else {
                // Targets that cannot be taken down never build a lock.
                TORRENT_LOCKS.remove(player.getUUID());
            }
        } else {
            // Losing the target drops the lock.
            TORRENT_LOCKS.remove(player.getUUID());
        }
        // The pulse sound plays at most once every 7 ticks, whatever the volley interval.
        if (TORRENT_SOUND_CD.getOrDefault(player.getUUID(), 0) <= 0) {
            boolean hero = hero(player);
            playVideoSound(level, player.blockPosition(), hero,
                ModSounds.CONDUIT_VIDEO_TORRENT_PULSE_HERO,
                ModSounds.CONDUIT_VIDEO_TORRENT_PULSE_INFAMOUS, 0.38F, 1.06F, 0.94F);
            TORRENT_SOUND_CD.put(player.getUUID(), 7);
        }
    }

    /**
     * Advances the hit lock on a target. Hits within the grace window continue
     * the lock; a damaged lock stays damaged while it continues.
     */
    private static TorrentLock advanceTorrentLock(ServerPlayer player, LivingEntity target,
                                                  boolean hero, boolean damaged,
                                                  int requiredHits, long now) {
        // Only one lock per player exists, so a hit on a different target, with a different karma
        // side, or after a gap longer than 12 ticks restarts at 1.
        UUID playerId = player.getUUID();
        TorrentLock previous = TORRENT_LOCKS.get(playerId);
        boolean continues = previous != null
            && previous.targetId().equals(target.getUUID())
            && previous.hero() == hero
            && now - previous.lastHitTick() <= TORRENT_LOCK_GRACE_TICKS;
        // A target held at one health takes 0 clamped damage and so reports no damage; this lets
        // such volleys keep counting on a lock that was already damaged.
        boolean resumingDamagedFloor = continues && previous.damaged()
            && effectiveHealth(target) <= 1.01F;
        if (!damaged && !resumingDamagedFloor) {
            // No damage and no continued floor contact: drop the lock progress.
            TORRENT_LOCKS.remove(playerId);
            return null;
        }
        // Hits are capped at the requirement: with 5 required, a sixth hit stays at 5, and the
        // lock keeps trying to resolve.
        int hits = continues ? Math.min(requiredHits, previous.hits() + 1) : 1;
        // Once any hit in the lock dealt damage, the lock stays damaged for as long as it
        // continues.
        boolean hasDamagedLock = damaged || (continues && previous.damaged());
        TorrentLock lock = new TorrentLock(target.getUUID(), hero, hits, now,
            hasDamagedLock);
        TORRENT_LOCKS.put(playerId, lock);
        return lock;
    }

    /**
     * Kills the locked target with overkill damage and records the outcome; returns early while
     * the pair's 160-tick resolution cooldown runs.
     */
    private static void resolveTorrentTarget(ServerPlayer player, LivingEntity target,
                                             boolean hero, long now) {
        if (!(target instanceof Enemy)) {
            return;
        }
        // The cooldown is read per player and target, so other targets can still be resolved.
        KarmaContact contact = new KarmaContact(player.getUUID(), target.getUUID());
        if (TORRENT_RESOLUTION_COOLDOWNS.getOrDefault(contact, 0L) > now) {
            return;
        }

        ServerLevel level = player.level();
        Vec3 center = target.position().add(0D, target.getBbHeight() * 0.52D, 0D);
        float targetHealth = target.getHealth();
        float maxHealth = target.getMaxHealth();
        // Overkill damage so resistances cannot leave the target alive.
        float takedownDamage = targetHealth + maxHealth * 4.0F + 2.0F;
        ConduitPowerHandler.beginVideoFinisherKill(target);
        boolean killed;
        try {
            killed = target.hurtServer(level,
                    player.damageSources().source(ModDamageTypes.VIDEO_TORRENT, player),
                    takedownDamage) && !target.isAlive();
        } finally {
            ConduitPowerHandler.endVideoFinisherKill(target);
        }
        // On failure nothing is recorded, including the resolution cooldown.
        if (!killed) {
            // Keep the completed damaged lock so another shot can retry.
            return;
        }
        // Hero takedowns put out any fire on the target.
        if (hero) {
            target.clearFire();
        }
        TORRENT_LOCKS.remove(player.getUUID());
        // The lock is dropped and the pair gets its cooldown only after a confirmed kill.
        TORRENT_RESOLUTION_COOLDOWNS.put(contact, now + TORRENT_RESOLUTION_COOLDOWN);
        recordVideoKarmaHit(player, target, hero);
        ConduitPowerHandler.recordVideoFinisherOutcome(player, target, hero);
        emitVideoVfx(level, player, target.getId(), player.getEyePosition(), center,
            hero ? 21 : 22, hero,
            14, hero ? TORRENT_HERO_BIND_HITS : TORRENT_INFAMOUS_OVERLOAD_HITS);
        ConduitPowerHandler.notify(player, hero ? 1 : 0,
            ConduitPowerHandler.finisherWork(hero), true);
        playVideoConstructImpactSound(level, target.blockPosition(), hero, 0.68F,
            1.06F, 0.72F);
        TORRENT_SOUND_CD.put(player.getUUID(), 7);
        PowerProgression.awardPowerXp(player, ModEffects.CONDUIT, hero ? 4 : 5);
    }

    /**
     * Both efficiency tiers lower the cost to 1; only tier II also shortens the interval.
     */
    private static int torrentCost(ServerPlayer player) {
        if (PowerProgression.hasNode(player, "conduit.torrent_efficiency_ii")) {
            return 1;
        }
        return PowerProgression.hasNode(player, "conduit.torrent_efficiency_i") ? 1 : TORRENT_BASE_COST;
    }

    private static int torrentInterval(ServerPlayer player) {
        return PowerProgression.hasNode(player, "conduit.torrent_efficiency_ii")
            ? TORRENT_EFFICIENT_INTERVAL : TORRENT_BASE_INTERVAL;
    }

    /**
     * Returns at once unless a torrent is held, so a second stop neither resets nor extends the
     * cooldown.
     */
    private static void stopVideoTorrent(ServerPlayer player, boolean cooldown) {
        if (player == null) {
            return;
        }
        UUID id = player.getUUID();
        if (!TORRENT_HELD.remove(id)) {
            return;
        }
        TORRENT_TICKS.remove(id);
        TORRENT_VOLLEY_TICKS.remove(id);
        TORRENT_SOUND_CD.remove(id);
        TORRENT_LOCKS.remove(id);
        // Only an 8-tick cooldown is applied here; callers stopping for power loss pass false.
        if (cooldown) {
            TORRENT_CD.put(id, TORRENT_COOLDOWN);
        }
        sync(player);
    }

    /**
     * Spends 6 energy, then fires a fan of homing blade projectiles at the nearest direct target
     * within 28 blocks.
     */
    private static void bloodthirstyBlades(ServerPlayer player) {
        if (!requireNode(player, "conduit.bloodthirsty_blades")) {
            return;
        }
        if (!readyAndPowered(player, BLADES_CD, BLADES_COST, "compoundvmod.conduit.video.blades.cooldown")) {
            return;
        }
        breakShroud(player);
        LivingEntity target = findCombatTarget(player, 28D, 0.72D);
        // A miss refunds 3 of the 6 points and sets no cooldown, since readyAndPowered only checks
        // it.
        if (target == null) {
            addVideo(player, 3);
            overlay(player, "compoundvmod.conduit.video.blades.miss", ChatFormatting.GRAY);
            sync(player);
            return;
        }

        // Negative karma makes blades wicked: 5 blades with blade_flurry and 7 with blade_storm;
        // others always fire 3.
        boolean wicked = ConduitPowerHandler.karma(player) < 0;
        int count = 3;
        if (wicked && PowerProgression.hasNode(player, "conduit.blade_flurry")) {
            count = 5;
        }
        if (wicked && PowerProgression.hasNode(player, "conduit.blade_storm")) {
            count = 7;
        }
        boolean hero = !wicked;
        ServerLevel level = player.level();
        Vec3 aim = target.getEyePosition();
        emitVideoVfx(level, player, target.getId(), player.getEyePosition(), aim,
            3, hero, 10, count);
        // Spawn points fan out on a right/up frame; a vertical look falls back to the X axis as in
        // the torrent.
        Vec3 forward = player.getLookAngle();
        Vec3 right = forward.cross(new Vec3(0D, 1D, 0D));
        right = right.lengthSqr() < 1.0E-5D ? new Vec3(1D, 0D, 0D) : right.normalize();
        Vec3 up = right.cross(forward).normalize();
        float bladeDamage = ProgressionTuning.damage(player, ModEffects.CONDUIT, wicked ? 2.55F : 2.05F);
        for (int index = 0; index < count; index++) {
            // Lanes are centered on zero: 5 blades give lanes -2 to 2, and each lane's spiral
            // angle, lane × 0.38, sets its sideways and vertical offset.
            double lane = index - (count - 1) * 0.5D;
            double spiral = lane * 0.38D;
            Vec3 spawn = player.getEyePosition().add(forward.scale(0.45D))
                .add(right.scale(Math.sin(spiral) * (0.48D + Math.abs(lane) * 0.035D)))
                .add(up.scale(Math.cos(spiral) * 0.28D - 0.10D));
            VideoBladeProjectileEntity blade = new VideoBladeProjectileEntity(ModEntities.VIDEO_BLADE, level);
            blade.setPos(spawn.x, spawn.y, spawn.z);
            blade.configure(player, target, hero ? 0 : 1, index, bladeDamage, hero);
            // Each blade aims at the target's eyes with a small sideways bias per lane, then is
            // rescaled to speed 0.96 (wicked) or 0.88.
            Vec3 velocity = aim.subtract(spawn).normalize()
                .add(right.scale(lane * 0.035D)).normalize();
            blade.setDeltaMovement(velocity.scale(wicked ? 0.96D : 0.88D));
            level.addFreshEntity(blade);
        }
        // Seven blades get a 115-tick cooldown, every other count 160.
        BLADES_CD.put(player.getUUID(), count >= 7 ? 115 : BLADES_COOLDOWN);
        playVideoManifestSound(player, player.blockPosition(), hero, 0.70F, 1.16F, 0.96F);
        PowerProgression.awardPowerXp(player, ModEffects.CONDUIT, 4);
        persistAndSync(player);
    }

    /**
     * Gives invisibility and Speed II for the shroud's duration and drops nearby mob aggro;
     * damage, attacks, the sidearm or new techniques end it early through breakShroud.
     */
    private static void shroudOfInvisibility(ServerPlayer player) {
        if (!requireNode(player, "conduit.shroud_of_invisibility")) {
            return;
        }
        if (!readyAndPowered(player, SHROUD_CD, SHROUD_COST, "compoundvmod.conduit.video.shroud.cooldown")) {
            return;
        }
        // The longer shroud needs extended_invisibility and positive karma: 180 ticks with a
        // 310-tick cooldown, against 120 and 360.
        boolean upgraded = PowerProgression.hasNode(player, "conduit.extended_invisibility")
            && ConduitPowerHandler.karma(player) > 0;
        int duration = upgraded ? 9 * 20 : 6 * 20;
        SHROUD_TICKS.put(player.getUUID(), duration);
        // Each new shroud starts with no silent subdues used.
        SHROUD_SUBDUES.put(player.getUUID(), 0);
        SHROUD_CD.put(player.getUUID(), upgraded ? 15 * 20 + 10 : SHROUD_COOLDOWN);
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, duration, 0,
            false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, duration, 1,
            false, false, false));
        ServerLevel level = player.level();
        Vec3 center = player.position().add(0D, 1D, 0D);
        emitVideoVfx(level, player, -1, center, center.add(player.getLookAngle()),
            4, hero(player), 15);
        videoBurst(level, center, player, 10, 0.42D);
        // Aggro is dropped at once here, and tickLevel drops it again every 10 player ticks while
        // the shroud lasts.
        clearShroudAggro(player);
        // summonWingmen applies its own karma and node checks for the decoy and does nothing when
        // they fail.
        if (PowerProgression.hasNode(player, "conduit.summon_wingman")) {
            summonWingmen(player, true);
        }
        boolean hero = hero(player);
        playVideoManifestSound(player, player.blockPosition(), hero, 0.68F, 0.98F, 0.88F);
        PowerProgression.awardPowerXp(player, ModEffects.CONDUIT, 3);
        persistAndSync(player);
    }

    /**
     * Starts the Video ultimate: an angelic or hellfire rift above the caster,
     * depending on karma.
     */
    private static void hellfireSwarm(ServerPlayer player) {
        // Karma must reach 1,500 in either direction; its sign picks the angelic or hellfire node.
        int karma = ConduitPowerHandler.karma(player);
        if (Math.abs(karma) < 1_500) {
            overlay(player, "compoundvmod.conduit.video.hellfire.karma", ChatFormatting.GRAY);
            return;
        }
        String ultimate = karma > 0 ? "conduit.angelic_swarm" : "conduit.hellfire_swarm";
        if (!hasActiveVideoNode(player, ultimate)) {
            overlay(player, "compoundvmod.conduit.video.hellfire.locked", ChatFormatting.GRAY);
            return;
        }
        // A running sequence blocks a new one before any cost is paid.
        if (HELLFIRE_SEQUENCES.containsKey(player.getUUID())) {
            return;
        }
        // Clearance is checked before energy, so a blocked cast costs nothing.
        if (!hasVideoRiftClearance(player, player.level())) {
            overlay(player, "compoundvmod.conduit.video.rift.blocked", ChatFormatting.GRAY);
            return;
        }
        if (!readyAndPowered(player, HELLFIRE_CD, HELLFIRE_COST,
            "compoundvmod.conduit.video.hellfire.cooldown")) {
            return;
        }
        breakShroud(player);
        ServerLevel level = player.level();
        boolean hero = hero(player);
        Vec3 origin = player.position();
        // The rift centers 11 blocks over the cast origin: the 8-block rise plus 3.
        Vec3 target = new Vec3(origin.x, origin.y + VIDEO_RIFT_RISE_HEIGHT
            + 3D, origin.z);
        // A surge in flight is cut without finishSurge, so no surge cooldown or end sound applies;
        // the torrent stops without cooldown.
        SURGE_HELD.remove(player.getUUID());
        SURGE_TICKS.remove(player.getUUID());
        SURGE_WALL.remove(player.getUUID());
        stopVideoTorrent(player, false);
        HELLFIRE_SEQUENCES.put(player.getUUID(),
            new HellfireSequence(level.dimension(), origin, target, hero));
        // The full 1,300-tick cooldown starts at cast; it is refunded only if the rift entity
        // fails to spawn.
        HELLFIRE_CD.put(player.getUUID(), HELLFIRE_COOLDOWN);
        // The cinematic stays on until the last cast tick or a cancel.
        setVideoCinematic(player, true);
        emitVideoVfx(level, player, -1, origin.add(0D, 0.15D, 0D), target,
            15, hero, 18);
        playVideoSound(level, player.blockPosition(), hero,
            ModSounds.CONDUIT_VIDEO_RIFT_HERO,
            ModSounds.CONDUIT_VIDEO_RIFT_INFAMOUS, 1.00F, 0.96F, 0.88F);
        persistAndSync(player);
    }

    /**
     * Runs each level tick. The 368-tick timeline is charge (1–18), rise (19–46), open (47–68) and
     * field (69–368); a dimension change or failing rift requirements dissolve it.
     */
    private static void tickHellfireSequence(ServerPlayer player, ServerLevel level) {
        UUID playerId = player.getUUID();
        HellfireSequence sequence = HELLFIRE_SEQUENCES.get(playerId);
        if (sequence == null) {
            return;
        }
        // Variant 0 is the good rift and 1 the evil one, matching canMaintainVideoRift.
        int variant = sequence.good ? 0 : 1;
        if (!sequence.dimension.equals(level.dimension())
            || !canMaintainVideoRift(player, variant)) {
            cancelHellfireSequence(player, level, true);
            return;
        }

        // The counter starts at 0 and is raised first, so the first handled tick is 1.
        sequence.tick++;
        int tick = sequence.tick;
        // Keep the caster safe for the whole cast.
        if (tick <= VIDEO_RIFT_CAST_TICKS) {
            player.fallDistance = 0D;
            player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE,
                8, 8, false, false, false), player);
            player.hurtMarked = true;
        }

        // During charge horizontal motion is zeroed and falling is limited to 0.04 per tick.
        if (tick <= VIDEO_RIFT_CHARGE_TICKS) {
            Vec3 velocity = player.getDeltaMovement();
            player.setDeltaMovement(0D, player.onGround() ? 0D : Math.max(-0.04D, velocity.y), 0D);
            if (tick % 4 == 0) {
                emitVideoVfx(level, player, -1, sequence.origin, sequence.riftCenter,
                    16, sequence.good, 12, tick);
            }
            return;
        }

        // The rift spawns on tick 19. Its lifetime 368 − 19 + 1 = 350 makes it end together with
        // the sequence.
        if (sequence.riftUuid == null) {
            VideoRiftEntity rift = new VideoRiftEntity(ModEntities.VIDEO_RIFT, level);
            rift.setPos(sequence.riftCenter.x, sequence.riftCenter.y, sequence.riftCenter.z);
            rift.configure(player, sequence.good ? 0 : 1, VIDEO_RIFT_TOTAL_TICKS - tick + 1,
                    VIDEO_RIFT_RADIUS);
            // If the spawn is refused, 14 energy is refunded, the cooldown is cleared and the
            // sequence dissolves.
            if (!level.addFreshEntity(rift)) {
                addVideo(player, 14);
                HELLFIRE_CD.remove(player.getUUID());
                overlay(player, "compoundvmod.conduit.video.rift.failed", ChatFormatting.GRAY);
                cancelHellfireSequence(player, level, true);
                persistAndSync(player);
                return;
            }
            sequence.riftUuid = rift.getUUID();
            PowerProgression.awardPowerXp(player, ModEffects.CONDUIT, 8);
            emitVideoVfx(level, player, -1, sequence.riftCenter.add(0D, 1.5D, 0D), sequence.riftCenter,
                15, sequence.good, 18);
        }

        int riseStart = VIDEO_RIFT_CHARGE_TICKS;
        int riseEnd = riseStart + VIDEO_RIFT_RISE_TICKS;
        if (tick <= riseEnd) {
            int phase = tick - riseStart;
            // Fixed climb speed: 8 blocks over 28 ticks is about 0.286 per tick.
            double climbSpeed = VIDEO_RIFT_RISE_HEIGHT / VIDEO_RIFT_RISE_TICKS;
            player.setDeltaMovement(0D, climbSpeed, 0D);
            if (phase % 5 == 0) {
                raiseHellfireEmbers(player, level, sequence);
            }
            if (tick % 4 == 0) {
                emitVideoVfx(level, player, -1, sequence.riftCenter, player.getEyePosition(),
                    16, sequence.good, 12, tick);
            }
            return;
        }

        // During opening, projections appear on opening ticks 4, 10 and 16 (ticks 50, 56, 62) in
        // slots 0, 1 and 2.
        int openingTick = tick - riseEnd;
        if (tick <= VIDEO_RIFT_CAST_TICKS) {
            // Hold the caster in place while the rift opens.
            player.setDeltaMovement(0D, 0D, 0D);
            if (openingTick == 4 || openingTick == 10 || openingTick == 16) {
                spawnUltimateProjection(player, level, sequence,
                    openingTick == 4 ? 0 : (openingTick == 10 ? 1 : 2));
            }
            if (openingTick % 4 == 0) {
                emitVideoVfx(level, player, -1, sequence.riftCenter, sequence.origin,
                    16, sequence.good, 14, openingTick);
            }
            // Tick 68 hands control back: the camera ends, and Slow Falling for 120 ticks plus a
            // 0.18 upward nudge follow.
            if (tick == VIDEO_RIFT_CAST_TICKS) {
                sequence.cameraActive = false;
                setVideoCinematic(player, false);
                // Release the caster with a small upward nudge and Slow Falling.
                player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING,
                    120, 0, false, false, true), player);
                player.setDeltaMovement(player.getDeltaMovement()
                        .add(0D, 0.18D, 0D));
                playVideoSound(level, BlockPos.containing(sequence.riftCenter), sequence.good,
                    ModSounds.CONDUIT_VIDEO_RIFT_HERO,
                    ModSounds.CONDUIT_VIDEO_RIFT_INFAMOUS, 1.08F, 0.82F, 0.74F);
            }
            return;
        }

        // Field phase: a pulse every 10 field ticks and embers every 30.
        int fieldTick = tick - VIDEO_RIFT_CAST_TICKS;
        if (fieldTick % 10 == 0) {
            pulseHellfireField(player, level, sequence, fieldTick);
        }
        if (fieldTick % 30 == 0) {
            raiseHellfireEmbers(player, level, sequence);
        }
        // The sequence ends at tick 368 or as soon as its rift entity can no longer be found.
        if (tick >= VIDEO_RIFT_TOTAL_TICKS || resolveHellfireRift(level, sequence) == null) {
            cancelHellfireSequence(player, level, true);
        }
    }

    /** Spawns one of the three ultimate projections in a triangle around the rift. */
    private static void spawnUltimateProjection(ServerPlayer player, ServerLevel level,
                                                HellfireSequence sequence, int slot) {
        // Projections are summons marked as ultimate projections, so cancelHellfireSequence finds
        // and discards them.
        VideoSummonEntity summon = new VideoSummonEntity(ModEntities.VIDEO_SUMMON, level);
        // Slots sit 120° apart starting at 90°, 1.4 blocks out and 0.35 below the center: slot 0
        // lands at +1.4 on Z.
        double angle = slot * (Math.PI * 2D / 3D) + Math.PI / 2D;
        Vec3 position = sequence.riftCenter.add(Math.cos(angle) * 1.4D, -0.35D,
            Math.sin(angle) * 1.4D);
        summon.setPos(position.x, position.y, position.z);
        // The lifetime reaches the end of the field but is never shorter than 40 ticks.
        int cappedLifetime = Math.max(40, VIDEO_RIFT_TOTAL_TICKS - sequence.tick);
        summon.configureRift(player, sequence.good ? 0 : 1,
            cappedLifetime, slot, sequence.good, sequence.good,
            sequence.origin, 20D);
        level.addFreshEntity(summon);
        emitConstructVfx(level, summon, -1, sequence.riftCenter, position, sequence.good,
            false, 16, slot);
    }

    private static void raiseHellfireEmbers(ServerPlayer player, ServerLevel level,
                                            HellfireSequence sequence) {
        // Picks up to three airborne, unallied Enemies inside the horizontal radius and 14 blocks
        // up or down, nearest to the rift center first.
        AABB area = new AABB(sequence.origin, sequence.origin)
                .inflate(VIDEO_RIFT_RADIUS, 14D, VIDEO_RIFT_RADIUS);
        List<LivingEntity> targets = level.getEntities(EntityTypeTest.forClass(LivingEntity.class), area,
                entity -> entity instanceof Enemy && entity.isAlive() && !entity.onGround()
                    && withinRift(sequence.origin, entity.position())
                    && !player.isAlliedTo(entity)).stream()
                .sorted(Comparator.comparingDouble(entity -> entity.distanceToSqr(sequence.riftCenter)))
                .limit(3L)
                .toList();
        for (LivingEntity entity : targets) {
            Vec3 entityPoint = entity.position().add(0D, entity.getBbHeight() * 0.55D, 0D);
            Vec3 from = sequence.riftCenter;
            BlockHitResult blocked = level.clip(new ClipContext(from, entityPoint,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            double targetDistance = from.distanceToSqr(entityPoint);
            // A target is skipped when a block lies between it and the rift center; the 0.04
            // squared margin lets a block touching the target still count as clear.
            if (blocked.getType() == HitResult.Type.BLOCK
                    && from.distanceToSqr(blocked.getLocation()) + 0.04D < targetDistance) {
                continue;
            }
            // The angelic rift never takes a target below one health point.
            float damage = sequence.good ? 3.5F : 5.5F;
            float appliedDamage = sequence.good ? Math.min(damage,
                Math.max(0F, entity.getHealth() - 1F)) : damage;
            boolean blastHit = appliedDamage > 0F && entity.hurtServer(level,
                    level.damageSources().indirectMagic(player, player), appliedDamage);
            if (blastHit) {
                recordVideoKarmaHit(player, entity, sequence.good);
            }
            if (sequence.good) {
                entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,
                    65, 2, false, true, true), player);
                entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,
                    65, 1, false, true, true), player);
            } else {
                entity.setRemainingFireTicks(Math.max(entity.getRemainingFireTicks(), 55));
            }
            // Targets are slowed to 72% horizontally and pulled down at 0.28 per tick or faster.
            Vec3 drawn = entity.getDeltaMovement();
            entity.setDeltaMovement(drawn.x * 0.72D, Math.min(drawn.y, -0.28D),
                    drawn.z * 0.72D);
            entity.hurtMarked = true;
            emitVideoVfx(level, player, entity.getId(), sequence.riftCenter, entityPoint,
                17, sequence.good, 14,
                    entity.getId());
        }
    }

    private static void pulseHellfireField(ServerPlayer player, ServerLevel level,
                                           HellfireSequence sequence, int fieldTick) {
        // Affects every living entity in the horizontal radius and 12 blocks up or down, except
        // the caster; allies of a good rift are shielded, unallied Enemies are pulled in.
        emitVideoVfx(level, player, -1, sequence.riftCenter, sequence.origin,
            16, sequence.good, 12, fieldTick);
        AABB area = new AABB(sequence.origin, sequence.origin)
            .inflate(VIDEO_RIFT_RADIUS, 12D, VIDEO_RIFT_RADIUS);
        for (LivingEntity entity : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), area,
            candidate -> candidate != player && candidate.isAlive()
                && withinRift(sequence.origin, candidate.position()))) {
            // Good rifts give allies Resistance each pulse and heal 1 on field ticks divisible by
            // 40.
            if (sequence.good && player.isAlliedTo(entity)) {
                entity.addEffect(new MobEffectInstance(MobEffects.RESISTANCE,
                    30, 0, false, false, true), player);
                if (fieldTick % 40 == 0) {
                    entity.heal(1F);
                }
            } else if ((entity instanceof Enemy) && !player.isAlliedTo(entity)) {
                // The pull is horizontal, toward the origin, with a small 0.045 lift; targets
                // within 0.2 blocks of the center are not pulled.
                Vec3 offset = sequence.origin.subtract(entity.position());
                Vec3 horizontal = new Vec3(offset.x, 0D, offset.z);
                if (horizontal.lengthSqr() > 0.04D) {
                    Vec3 pull = horizontal.normalize().scale(sequence.good ? 0.055D : 0.095D);
                    entity.setDeltaMovement(entity.getDeltaMovement().add(pull.x, 0.045D, pull.z));
                    entity.hurtMarked = true;
                }
                // Good rifts slow and weaken; evil rifts deal 2 magic damage and at least 35 fire
                // ticks on field ticks divisible by 20.
                if (sequence.good) {
                    entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,
                        35, 1, false, true, true), player);
                    entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,
                        35, 1, false, true, true), player);
                } else if (fieldTick % 20 == 0) {
                    if (entity.hurtServer(level,
                            level.damageSources().indirectMagic(player, player), 2F)) {
                        recordVideoKarmaHit(player, entity, false);
                    }
                    entity.setRemainingFireTicks(Math.max(entity.getRemainingFireTicks(), 35));
                }
            }
        }
        // The caster is left out of the entity loop, so a good rift shields them here while they
        // stand inside it.
        if (sequence.good && withinRift(sequence.origin, player.position())) {
            player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE,
                30, 0, false, false, true), player);
        }
    }

    /**
     * Checks horizontal distance only, against a radius of 20 (400 squared); the vertical limit
     * comes from the query box.
     */
    private static boolean withinRift(Vec3 origin, Vec3 candidate) {
        double dx = candidate.x - origin.x;
        double dz = candidate.z - origin.z;
        return dx * dx + dz * dz <= VIDEO_RIFT_RADIUS * VIDEO_RIFT_RADIUS;
    }

    private static boolean hasVideoRiftClearance(ServerPlayer player, ServerLevel level) {
        // The player's box, shifted up each whole block from 2 to 12, must be free of collisions.
        for (int rise = 2; rise <= 12; rise++) {
            if (!level.noCollision(player, player.getBoundingBox().move(0D, rise, 0D))) {
                return false;
            }
        }
        return true;
    }

    private static VideoRiftEntity resolveHellfireRift(ServerLevel level, HellfireSequence sequence) {
        // Returns null before the rift spawns, and also once the entity is gone or not loaded in
        // this level.
        if (sequence.riftUuid == null) {
            return null;
        }
        Entity entity = level.getEntity(sequence.riftUuid);
        return entity instanceof VideoRiftEntity rift ? rift : null;
    }

    private static void cancelHellfireSequence(ServerPlayer player, ServerLevel currentLevel, boolean dissolve) {
        // The close sound plays by default; only stopTransientActions can turn it off.
        cancelHellfireSequence(player, currentLevel, dissolve, true);
    }

    private static void cancelHellfireSequence(ServerPlayer player, ServerLevel currentLevel,
                                               boolean dissolve, boolean closeSound) {
        // The sequence is removed first, so repeat calls return at once.
        HellfireSequence sequence = HELLFIRE_SEQUENCES.remove(player.getUUID());
        if (sequence == null) {
            return;
        }
        if (sequence.cameraActive) {
            setVideoCinematic(player, false);
        }
        // The rift lives in the sequence's dimension, so that level is used when the player has
        // moved to another one.
        ServerLevel level = currentLevel.getServer().getLevel(sequence.dimension);
        if (level == null) {
            level = currentLevel;
        }
        VideoRiftEntity rift = resolveHellfireRift(level, sequence);
        if (dissolve) {
            emitVideoVfx(level, player, -1, sequence.origin, sequence.riftCenter,
                18, sequence.good, 18);
            if (closeSound) {
                playVideoSound(level, BlockPos.containing(sequence.riftCenter), sequence.good,
                    ModSounds.CONDUIT_VIDEO_RIFT_CLOSE_HERO,
                    ModSounds.CONDUIT_VIDEO_RIFT_CLOSE_INFAMOUS, 0.58F, 0.88F, 0.82F);
            }
        }
        if (rift != null) {
            rift.discard();
        }
        // Only this player's ultimate projections within 48 blocks of the cast origin are removed;
        // ordinary wingmen stay.
        AABB projectionArea = new AABB(sequence.origin, sequence.origin).inflate(48D);
        for (VideoSummonEntity projection : level.getEntities(EntityTypeTest.forClass(VideoSummonEntity.class),
            projectionArea, summon -> summon.belongsTo(player.getUUID()) && summon.ultimateProjection())) {
            projection.discard();
        }
    }

    private static void setVideoCinematic(ServerPlayer player, boolean active) {
        // Skipped when the client cannot receive the payload.
        if (ServerPlayNetworking.canSend(player, ConduitCinematicPayload.TYPE)) {
            ServerPlayNetworking.send(player, new ConduitCinematicPayload(active));
        }
    }

    private static void tickLevel(ServerLevel level) {
        // Runs once per level each game tick, so the 20-tick sweep below runs once per level.
        long now = level.getGameTime();
        if (now % 20L == 0L) {
            Iterator<Map.Entry<SourceKey, DrainedSource>> iterator = DRAINED_SOURCES.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<SourceKey, DrainedSource> entry = iterator.next();
                // Only this level's drained sources are restored; other dimensions wait for their
                // own level tick.
                if (!entry.getKey().dimension().equals(level.dimension())
                    || entry.getValue().readyAt() > now) {
                    continue;
                }
                restoreDrainedSource(level, entry.getKey(), entry.getValue());
                iterator.remove();
            }
            // Expired cooldown entries are dropped so the maps do not keep outlived keys.
            DRAINED_DONORS.entrySet().removeIf(entry -> entry.getValue() <= now);
            RESCUE_TARGET_COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() <= now);
            VIDEO_KARMA_CONTACTS.entrySet().removeIf(entry -> entry.getValue() <= now);
            TORRENT_RESOLUTION_COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() <= now);
            CONSTRUCT_IMPACT_SOUND_UNTIL.entrySet().removeIf(entry -> entry.getValue() <= now);
            // Locks idle past the 12-tick grace are dropped even when their torrent has ended.
            TORRENT_LOCKS.entrySet().removeIf(entry ->
                    now - entry.getValue().lastHitTick() > TORRENT_LOCK_GRACE_TICKS);
        }

        for (ServerPlayer player : level.players()) {
            UUID id = player.getUUID();
            // Players without the conduit lose every running action; a pose sent earlier is
            // answered by one forced reset pose before the cache entry goes.
            if (!ConduitPowerHandler.hasConduit(player)) {
                SCREEN_DRAIN_HOLD.remove(id);
                stopTransientActions(player, false);
                if (LAST_POSE.containsKey(id)) {
                    broadcastPose(level, player, true);
                    LAST_POSE.remove(id);
                }
                continue;
            }

            // Each countdown loses one per tick and its entry is removed when it reaches zero.
            tickDown(SURGE_CD, id);
            tickDown(SURGE_SOUND_CD, id);
            tickDown(SURGE_START_SOUND_CD, id);
            tickDown(TORRENT_CD, id);
            tickDown(TORRENT_SOUND_CD, id);
            tickDown(DRAIN_SOUND_CD, id);
            tickDown(SCREEN_DRAIN_CD, id);
            tickDown(MANIFEST_SOUND_CD, id);
            tickDown(BLADES_CD, id);
            tickDown(SHROUD_CD, id);
            tickDown(SUMMON_CD, id);
            tickDown(HELLFIRE_CD, id);
            tickDown(VIDEO_MELEE_COOLDOWN, id);
            // A sidearm cooldown set during this tick keeps its full duration until the next one.
            if (VIDEO_SIDEARM_COOLDOWN_SET_TICK.getOrDefault(id, Long.MIN_VALUE) != now) {
                tickDown(VIDEO_SIDEARM_COOLDOWN, id);
            }
            if (!VIDEO_SIDEARM_COOLDOWN.containsKey(id)) {
                VIDEO_SIDEARM_COOLDOWN_KIND.remove(id);
                VIDEO_SIDEARM_COOLDOWN_SET_TICK.remove(id);
            }
            // The shroud value is read before the decrement so the end of a shroud can be spotted
            // and its subdue count cleared.
            int shroudBefore = SHROUD_TICKS.getOrDefault(id, 0);
            tickDown(SHROUD_TICKS, id);
            if (shroudBefore > 0 && player.tickCount % 10 == 0) {
                clearShroudAggro(player);
            }
            if (shroudBefore > 0 && SHROUD_TICKS.getOrDefault(id, 0) <= 0) {
                SHROUD_SUBDUES.remove(id);
            }
            tickDown(DONOR_HINT_CD, id);
            // The hold counter updates before the drain check so the 30th held tick can fire on
            // that same tick.
            tickScreenDrainHold(player);
            drainPlayerScreen(player);
            // Landing after a surge refills charges and tells the client and viewers once, when
            // the use entry is removed.
            if (player.onGround() && SURGE_TICKS.getOrDefault(id, 0) <= 0
                && SURGE_USES.remove(id) != null) {
                sync(player);
                broadcastPose(level, player, true);
            }
            tickVideoSidearm(player);
            tickVideoRecovery(player, level, now);
            tickHellfireSequence(player, level);
            HellfireSequence ceremony = HELLFIRE_SEQUENCES.get(id);
            // During the 68 cast ticks, surge, torrent and rescue movement are not ticked.
            boolean castingControlledIgnition = ceremony != null && ceremony.tick <= VIDEO_RIFT_CAST_TICKS;
            if (!castingControlledIgnition) {
                tickSurge(player, level);
                tickVideoTorrent(player);
            }
            if (!canUse(player) && SHROUD_TICKS.getOrDefault(id, 0) > 0) {
                breakShroud(player);
            }
            // The donor hint checks 14 blocks around locked players every 20 player ticks and then
            // waits 240 ticks after showing.
            if (!isVideoUnlocked(player) && DONOR_HINT_CD.getOrDefault(id, 0) <= 0 && player.tickCount % 20 == 0) {
                boolean nearbyDonor = !level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
                    player.getBoundingBox().inflate(14D), VTouchedMobHandler::isVideoDonor).isEmpty();
                if (nearbyDonor) {
                    overlay(player, "compoundvmod.conduit.video.donor.nearby", ChatFormatting.LIGHT_PURPLE);
                    DONOR_HINT_CD.put(id, 240);
                }
            }
            if (!castingControlledIgnition) {
                tickVideoMovement(player);
            }
            // Active states sync every 4 ticks, idle ones every 20.
            boolean dirty = SURGE_TICKS.getOrDefault(id, 0) > 0
                || TORRENT_HELD.contains(id) || SHROUD_TICKS.getOrDefault(id, 0) > 0
                || VIDEO_SIDEARM_TICKS.getOrDefault(id, 0) > 0
                || VIDEO_SIDEARM_COOLDOWN.getOrDefault(id, 0) > 0
                || HELLFIRE_SEQUENCES.containsKey(id);
            if (player.tickCount % (dirty ? 4 : 20) == 0) {
                sync(player);
            }
            if (player.tickCount % 4 == 0) {
                broadcastPose(level, player, false);
            }
            // Dirty energy is saved at most once every 20 game ticks.
            if (now % 20L == 0L && VIDEO_DIRTY.remove(id)) {
                ConduitPowerHandler.persistState(player);
            }
        }
    }

    /**
     * Counts how long the player has held the screen-drain gesture: crouching
     * on the ground with an open view ahead. A consumed hold stays consumed
     * until the gesture is released.
     */
    private static void tickScreenDrainHold(ServerPlayer player) {
        // Any break in the gesture — losing power, leaving the ground, releasing sneak, pulling
        // smoke or blocking the view — resets the hold, which also clears the consumed mark.
        UUID id = player.getUUID();
        if (!canUse(player) || !player.onGround() || !player.isShiftKeyDown()
            || ConduitPowerHandler.isPullingSmokeFromSource(player)
            || !hasOpenScreenDrainView(player)) {
            SCREEN_DRAIN_HOLD.remove(id);
            return;
        }

        if (SCREEN_DRAIN_HOLD.getOrDefault(id, 0) == SCREEN_DRAIN_CONSUMED) {
            return;
        }
        // The count is capped at 34 so it stays bounded while the gesture is held.
        SCREEN_DRAIN_HOLD.compute(id, (ignored, ticks) -> Math.min(
            SCREEN_DRAIN_HOLD_TICKS + 4, ticks == null ? 1 : ticks + 1));
    }

    private static void tickVideoRecovery(ServerPlayer player, ServerLevel level, long now) {
        // Needs the player alive, able to use powers and in Video mode.
        if (!canMaintainVideoConstruct(player)) {
            return;
        }
        float maxHealth = Math.max(1F, player.getMaxHealth());
        // Heals only below 40% of max health, with max health counted as at least 1.
        float ceiling = maxHealth * VIDEO_RECOVERY_HEALTH_FRACTION;
        if (player.getHealth() >= ceiling || video(player) < VIDEO_RECOVERY_COST) {
            return;
        }
        // With no recorded damage the default is far in the past, so the delay check passes.
        long lastDamage = LAST_VIDEO_DAMAGE_TICK.getOrDefault(player.getUUID(), Long.MIN_VALUE / 2);
        // The 20-tick rhythm follows the level's game time, not each player's own timer.
        if (now - lastDamage < VIDEO_RECOVERY_DAMAGE_DELAY || now % VIDEO_RECOVERY_INTERVAL != 0L) {
            return;
        }
        // Healing stops at the ceiling: with 20 max health at 7.5, only 0.5 is healed, for the
        // full 2 energy.
        float applied = Math.min(VIDEO_RECOVERY_AMOUNT,
            ceiling - player.getHealth());
        if (applied <= 0F) {
            return;
        }
        // The cost is written directly rather than through consumeVideo, so no empty-energy
        // message appears.
        VIDEO.put(player.getUUID(), video(player) - VIDEO_RECOVERY_COST);
        VIDEO_DIRTY.add(player.getUUID());
        player.heal(applied);
        Vec3 center = player.position().add(0D, player.getBbHeight() * 0.52D, 0D);
        emitVideoVfx(level, player, -1, center, center,
            23, hero(player), 12, 135);
        sync(player);
    }

    /**
     * decoy true is the shroud's free single wingman: no cost, cooldown or messages, and skipped
     * when any wingman is already near.
     */
    private static void summonWingmen(ServerPlayer player, boolean decoy) {
        if (!requireNode(player, "conduit.summon_wingman")) {
            return;
        }
        // Alignment comes from KarmaRank, not the karma sign used elsewhere, so a player with
        // neutral rank gets no wingmen.
        KarmaRank.Alignment alignment = KarmaRank.of(ConduitPowerHandler.karma(player)).alignment();
        boolean hero = alignment == KarmaRank.Alignment.GOOD;
        String wingmanNode = hero ? "conduit.guardian_wingman" : "conduit.demon_twins";
        if (alignment == KarmaRank.Alignment.NEUTRAL || !hasActiveVideoNode(player, wingmanNode)) {
            if (!decoy) {
                overlay(player, "compoundvmod.conduit.video.summon.karma_path", ChatFormatting.GRAY);
            }
            return;
        }
        UUID ownerId = player.getUUID();
        // Only manual summons pay, set the 480-tick cooldown and break the shroud.
        if (!decoy) {
            if (!readyAndPowered(player, SUMMON_CD, SUMMON_COST,
                "compoundvmod.conduit.video.summon.cooldown")) {
                return;
            }
            SUMMON_CD.put(ownerId, SUMMON_COOLDOWN);
            breakShroud(player);
        }

        ServerLevel level = player.level();
        // Existing wingmen within 40 blocks, not counting ultimate projections, are found so a
        // manual summon can replace them.
        List<VideoSummonEntity> existing = level.getEntities(
                EntityTypeTest.forClass(VideoSummonEntity.class),
                player.getBoundingBox().inflate(40D),
                summon -> summon.belongsTo(ownerId) && !summon.ultimateProjection());
        if (decoy && !existing.isEmpty()) {
            return;
        }
        if (!decoy) {
            for (VideoSummonEntity summon : existing) {
                summon.discard();
            }
        }
        // Evil players get 2 with demon_twins and 3 with unholy_trinity; heroes always get 1.
        int count = 1;
        if (!hero && hasActiveVideoNode(player, "conduit.demon_twins")) {
            count = 2;
        }
        if (!hero && hasActiveVideoNode(player, "conduit.unholy_trinity")) {
            count = 3;
        }
        if (decoy) {
            count = 1;
        }
        boolean guardian = hero && hasActiveVideoNode(player, "conduit.guardian_wingman");
        boolean merciful = hero && hasActiveVideoNode(player, "conduit.merciful_projection");
        // Guardians and infamous trios last 320 ticks, other manual summons 240, and decoys 120.
        int duration = decoy ? SHROUD_DECOY_DURATION
            : (guardian || !hero && count >= 3) ? SUMMON_EXTENDED_DURATION : SUMMON_BASE_DURATION;
        Vec3 direction = player.getLookAngle();
        Vec3 right = direction.cross(new Vec3(0D, 1D, 0D));
        right = right.lengthSqr() < 1.0E-5D ? new Vec3(1D, 0D, 0D) : right.normalize();
        for (int index = 0; index < count; index++) {
            VideoSummonEntity summon = new VideoSummonEntity(ModEntities.VIDEO_SUMMON, level);
            // Summons line up 0.82 apart, 0.65 behind the player and 1.2 up.
            double lane = index - (count - 1) * 0.5D;
            Vec3 spawn = player.position().add(0D, 1.2D, 0D)
                .add(direction.scale(-0.65D)).add(right.scale(lane * 0.82D));
            summon.setPos(spawn.x, spawn.y, spawn.z);
            summon.configure(player, hero ? 0 : 1, duration, index, guardian, merciful);
            level.addFreshEntity(summon);
            emitConstructVfx(level, summon, -1, spawn, spawn.add(0D, 1D, 0D),
                hero, false, 14, index);
        }
        if (!decoy) {
            playVideoManifestSound(player, player.blockPosition(), hero, 0.82F, 0.94F, 0.84F);
            PowerProgression.awardPowerXp(player, ModEffects.CONDUIT, 4);
            persistAndSync(player);
        }
    }

    /**
     * Checks mode, cooldown and energy, and spends the cost when all pass. It does not start the
     * cooldown; callers set it after success.
     */
    private static boolean readyAndPowered(ServerPlayer player, Map<UUID, Integer> cooldowns,
                                           int cost, String cooldownKey) {
        if (!canUse(player) || !isVideoMode(player)) {
            return false;
        }
        int cooldown = cooldowns.getOrDefault(player.getUUID(), 0);
        if (cooldown > 0) {
            player.sendSystemMessage(Component.translatable(cooldownKey, (cooldown + 19) / 20)
                .withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        // A failed payment returns false after consumeVideo has shown the empty message.
        return consumeVideo(player, cost);
    }

    /**
     * Powers are refused for spectators, for players without the conduit, and while
     * InkPowerHandler or PowerSuppressionHandler blocks them.
     */
    private static boolean canUse(ServerPlayer player) {
        return player != null && ConduitPowerHandler.hasConduit(player) && !player.isSpectator()
            && !InkPowerHandler.blocksPowers(player) && !PowerSuppressionHandler.isSuppressed(player);
    }

    public static boolean canMaintainVideoConstruct(ServerPlayer player) {
        return canUse(player) && player.isAlive() && isVideoMode(player);
    }

    /**
     * Variant 0 needs the GOOD rank and angelic_swarm; any other variant needs EVIL and
     * hellfire_swarm. Checked each tick by the sequence.
     */
    public static boolean canMaintainVideoRift(ServerPlayer player, int variant) {
        if (!canMaintainVideoConstruct(player)) {
            return false;
        }
        KarmaRank.Alignment alignment = KarmaRank.of(ConduitPowerHandler.karma(player)).alignment();
        boolean angel = variant == 0;
        if ((angel ? alignment != KarmaRank.Alignment.GOOD : alignment != KarmaRank.Alignment.EVIL)) {
            return false;
        }
        return hasActiveVideoNode(player, angel ? "conduit.angelic_swarm" : "conduit.hellfire_swarm");
    }

    /** True when the node is owned and its karma requirement accepts the player's current karma. */
    public static boolean hasActiveVideoNode(ServerPlayer player, String nodeId) {
        return player != null && nodeId != null && PowerProgression.hasNode(player, nodeId)
            && ConduitSkillTree.byId(nodeId) != null
            && ConduitSkillTree.byId(nodeId).karmaRequirement().accepts(ConduitPowerHandler.karma(player));
    }

    /** Checks whether the owner may still maintain a summon of this kind. */
    public static boolean canMaintainVideoSummon(ServerPlayer player, int variant, int flockIndex,
                                                 boolean guardian, boolean merciful, boolean ultimateProjection) {
        // Alignment must match the variant before any node check, so a karma shift removes an
        // existing summon.
        if (!canMaintainVideoConstruct(player)) {
            return false;
        }
        int karma = ConduitPowerHandler.karma(player);
        KarmaRank.Alignment alignment = KarmaRank.of(karma).alignment();
        boolean hero = variant == 0;
        if ((hero ? alignment != KarmaRank.Alignment.GOOD
            : alignment != KarmaRank.Alignment.EVIL)) {
            return false;
        }
        // Projections depend only on the ultimate node, not on the wingman nodes.
        if (ultimateProjection) {
            String ultimate = hero ? "conduit.angelic_swarm" : "conduit.hellfire_swarm";
            return hasActiveVideoNode(player, ultimate);
        }
        if (!hasActiveVideoNode(player, "conduit.summon_wingman")) {
            return false;
        }
        if (hero) {
            if (!hasActiveVideoNode(player, "conduit.guardian_wingman")) {
                return false;
            }
            return !merciful || hasActiveVideoNode(player, "conduit.merciful_projection");
        }
        // Evil flocks need demon_twins; slot 2 also needs unholy_trinity, and slot 3 or higher is
        // never kept.
        if (!hasActiveVideoNode(player, "conduit.demon_twins")) {
            return false;
        }
        if (flockIndex >= 2 && !hasActiveVideoNode(player, "conduit.unholy_trinity")) {
            return false;
        }
        return flockIndex < 3;
    }

    /**
     * Checks ownership only, ignoring karma requirements, and names the node by its title key, or
     * by its raw id when the tree lacks it.
     */
    private static boolean requireNode(ServerPlayer player, String node) {
        if (PowerProgression.hasNode(player, node)) {
            return true;
        }
        SkillNode skill = ConduitSkillTree.byId(node);
        Component name = skill == null ? Component.literal(node) : Component.translatable(skill.titleKey());
        player.sendSystemMessage(Component.translatable(
            "compoundvmod.skill_tree.ability_locked", name).withStyle(ChatFormatting.GRAY), true);
        return false;
    }

    /**
     * Does nothing when no shroud is active.
     */
    private static void breakShroud(ServerPlayer player) {
        if (player == null || SHROUD_TICKS.remove(player.getUUID()) == null) {
            return;
        }
        SHROUD_SUBDUES.remove(player.getUUID());
        Vec3 center = player.position().add(0D, 1D, 0D);
        emitVideoVfx(player.level(), player, -1, center, center.add(player.getLookAngle()),
            5, hero(player), 12);
        boolean hero = hero(player);
        playVideoConstructImpactSound(player.level(), player.blockPosition(), hero, 0.36F,
            1.18F, 1.08F);
        // The invisibility and speed effects are removed together with the shroud.
        player.removeEffect(MobEffects.INVISIBILITY);
        player.removeEffect(MobEffects.SPEED);
        sync(player);
    }

    /**
     * Mobs within 24 blocks that target this player lose their target and stop pathing.
     */
    private static void clearShroudAggro(ServerPlayer player) {
        for (Mob mob : player.level().getEntities(EntityTypeTest.forClass(Mob.class),
            player.getBoundingBox().inflate(24D),
            candidate -> candidate.getTarget() == player)) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
    }

    /**
     * All or nothing: too little energy leaves the pool unchanged, shows the empty message and
     * syncs the owner.
     */
    private static boolean consumeVideo(ServerPlayer player, int amount) {
        int value = video(player);
        if (value < amount) {
            overlay(player, "compoundvmod.conduit.video.energy.empty", ChatFormatting.GRAY);
            sync(player);
            return false;
        }
        VIDEO.put(player.getUUID(), value - amount);
        VIDEO_DIRTY.add(player.getUUID());
        return true;
    }

    // ---------------------------------------------------------------------
    // Karma Fork actions.
    // ---------------------------------------------------------------------

    private static final int FORK_GOOD_WORK = 5;
    /**
     * Karma work values passed to ConduitPowerHandler.karmaAction by the fork actions.
     */
    private static final int FORK_EVIL_WORK = -5;
    private static final int FORK_RESTORE_WORK = 4;
    private static final int FORK_DRAIN_CIVILIAN_WORK = -6;
    /**
     * A restored target cannot be restored again for 1,200 ticks.
     */
    private static final long RESTORE_REST_TICKS = 1_200L;
    /**
     * Target UUID mapped to the tick its next restore is allowed.
     */
    private static final Map<UUID, Long> RESTORED_CIVILIANS = new HashMap<>();

    /**
     * Effects play before the kill attempt, so they show even if the target survives; karma,
     * energy and XP follow only a confirmed kill.
     */
    public static void forkFreeze(ServerPlayer player, LivingEntity target) {
        ServerLevel level = player.level();
        Vec3 center = target.position().add(0D, target.getBbHeight() * 0.52D, 0D);
        emitVideoVfx(level, player, target.getId(), player.getEyePosition(), center,
            21, true, 16, 5);
        videoBurst(level, center, player, 16, 0.30D);
        playVideoConstructImpactSound(level, target.blockPosition(), true, 0.70F, 1.12F, 0.72F);
        if (!forkTakedown(player, level, target)) {
            return;
        }
        ConduitPowerHandler.karmaAction(player, 7, FORK_GOOD_WORK, true);
        addVideo(player, 10);
        PowerProgression.awardPowerXp(player, ModEffects.CONDUIT, 4);
        persistAndSync(player);
    }

    /**
     * Works like forkFreeze but with infamous effects and a +30 energy reward.
     */
    public static void forkSiphon(ServerPlayer player, LivingEntity target) {
        ServerLevel level = player.level();
        Vec3 center = target.position().add(0D, target.getBbHeight() * 0.52D, 0D);
        emitVideoVfx(level, player, target.getId(), target.getEyePosition(), player.getEyePosition(),
            0, false, 28);
        emitVideoVfx(level, player, target.getId(), player.getEyePosition(), center,
            22, false, 14, 4);
        videoBurst(level, center, player, 24, 0.50D);
        playVideoDrainSound(player, target.blockPosition(), 0.90F);
        if (!forkTakedown(player, level, target)) {
            return;
        }
        ConduitPowerHandler.karmaAction(player, 8, FORK_EVIL_WORK, true);
        addVideo(player, 30);
        PowerProgression.awardPowerXp(player, ModEffects.CONDUIT, 4);
        persistAndSync(player);
    }

    /**
     * Heals the target fully and adds 100 ticks of Regeneration; unlike the other forks it kills
     * nothing and does not save.
     */
    public static void forkRestore(ServerPlayer player, LivingEntity target) {
        ServerLevel level = player.level();
        long now = level.getGameTime();
        // Returns without effects while the target's rest period lasts.
        if (RESTORED_CIVILIANS.getOrDefault(target.getUUID(), Long.MIN_VALUE) > now) {
            return; // Each target can be restored once per rest period.
        }
        // Past 256 entries the map is emptied wholesale, which also clears rest periods still
        // running.
        if (RESTORED_CIVILIANS.size() > 256) {
            RESTORED_CIVILIANS.clear();
        }
        RESTORED_CIVILIANS.put(target.getUUID(), now + RESTORE_REST_TICKS);
        Vec3 center = target.position().add(0D, target.getBbHeight() * 0.52D, 0D);
        emitVideoVfx(level, player, target.getId(), player.getEyePosition(), center,
            14, true, 20);
        videoBurst(level, center, player, 14, 0.30D);
        target.heal(target.getMaxHealth());
        target.clearFire();
        target.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 0, false, true, true));
        playVideoConstructImpactSound(level, target.blockPosition(), true, 0.55F, 1.30F, 0.60F);
        ConduitPowerHandler.karmaAction(player, 9, FORK_RESTORE_WORK, true);
        PowerProgression.awardPowerXp(player, ModEffects.CONDUIT, 3);
    }

    /**
     * Works like forkSiphon but uses the civilian karma value and gives 35 energy.
     */
    public static void forkDrainCivilian(ServerPlayer player, LivingEntity target) {
        ServerLevel level = player.level();
        Vec3 center = target.position().add(0D, target.getBbHeight() * 0.52D, 0D);
        emitVideoVfx(level, player, target.getId(), target.getEyePosition(), player.getEyePosition(),
            0, false, 28);
        videoBurst(level, center, player, 28, 0.50D);
        playVideoDrainSound(player, target.blockPosition(), 1.0F);
        if (!forkTakedown(player, level, target)) {
            return;
        }
        ConduitPowerHandler.karmaAction(player, 10, FORK_DRAIN_CIVILIAN_WORK, true);
        addVideo(player, 35);
        persistAndSync(player);
    }

    /** Deals overkill damage to the target; returns whether it died. */
    private static boolean forkTakedown(ServerPlayer player, ServerLevel level,
                                         LivingEntity target) {
        // Overkill counts absorption, max health × 4 and 2 more: a 20-health target with 4
        // absorption takes 20 + 4 + 80 + 2 = 106.
        float amount = target.getHealth() + target.getAbsorptionAmount()
            + target.getMaxHealth() * 4F + 2F;
        ConduitPowerHandler.beginVideoFinisherKill(target);
        try {
            target.hurtServer(level, level.damageSources().playerAttack(player), amount);
        } finally {
            ConduitPowerHandler.endVideoFinisherKill(target);
        }
        // Success is judged by the target's state afterwards, not by hurtServer's return value.
        return !target.isAlive();
    }

    /**
     * Clamps to 0 and the current cap, so negative amounts also work, and marks the energy for the
     * next save.
     */
    private static void addVideo(ServerPlayer player, int amount) {
        VIDEO.put(player.getUUID(), Math.max(0, Math.min(maxVideo(player), video(player) + amount)));
        VIDEO_DIRTY.add(player.getUUID());
    }

    /**
     * Saves at once, drops the dirty flag so the periodic flush skips it, then syncs energy and
     * progression.
     */
    private static void persistAndSync(ServerPlayer player) {
        // Persist right away instead of waiting for the periodic dirty flush.
        ConduitPowerHandler.persistState(player);
        VIDEO_DIRTY.remove(player.getUUID());
        sync(player);
        PowerProgression.syncNow(player);
    }

    private static void sync(ServerPlayer player) {
        // Skipped when the client cannot receive the payload.
        if (!ServerPlayNetworking.canSend(player, ConduitVideoSyncPayload.TYPE)) {
            return;
        }
        UUID id = player.getUUID();
        ServerPlayNetworking.send(player, new ConduitVideoSyncPayload(
            isVideoUnlocked(player), isVideoMode(player), video(player), maxVideo(player),
            SURGE_CD.getOrDefault(id, 0), TORRENT_CD.getOrDefault(id, 0),
            TORRENT_HELD.contains(id), TORRENT_TICKS.getOrDefault(id, 0),
            BLADES_CD.getOrDefault(id, 0), SHROUD_CD.getOrDefault(id, 0),
            SHROUD_TICKS.getOrDefault(id, 0), SURGE_TICKS.getOrDefault(id, 0),
            SURGE_WALL.contains(id), sidearmKind(player), sidearmTicks(player),
            sidearmCooldown(player), sidearmCooldownKind(player),
            SURGE_SERIAL.getOrDefault(id, 0)));
    }

    /**
     * Hero or infamous impact sound at the given volume and pitch, unthrottled.
     */
    public static void playVideoImpactSound(ServerLevel level, BlockPos position, boolean hero,
                                            float volume, float heroPitch, float infamousPitch) {
        playVideoSound(level, position, hero,
            ModSounds.CONDUIT_VIDEO_IMPACT_HERO,
            ModSounds.CONDUIT_VIDEO_IMPACT_INFAMOUS, volume, heroPitch, infamousPitch);
    }

    /**
     * Melee variant of the impact sound, also unthrottled.
     */
    public static void playVideoMeleeImpactSound(ServerLevel level, BlockPos position,
                                                 boolean hero, float volume,
                                                 float heroPitch, float infamousPitch) {
        playVideoSound(level, position, hero,
            ModSounds.CONDUIT_VIDEO_MELEE_IMPACT_HERO,
            ModSounds.CONDUIT_VIDEO_MELEE_IMPACT_INFAMOUS,
            volume, heroPitch, infamousPitch);
    }

    /**
     * Passing no owner skips throttling.
     */
    public static void playVideoConstructImpactSound(ServerLevel level, BlockPos position,
                                                     boolean hero, float volume,
                                                     float heroPitch, float infamousPitch) {
        playVideoConstructImpactSound(level, position, hero, null, volume,
            heroPitch, infamousPitch);
    }

    /** With an owner, plays at most one construct impact per owner every four ticks. */
    public static void playVideoConstructImpactSound(ServerLevel level, BlockPos position,
                                                     boolean hero, UUID owner,
                                                     float volume,
                                                     float heroPitch, float infamousPitch) {
        if (level == null || position == null) {
            return;
        }
        // Without an owner every call plays.
        if (owner != null) {
            long now = level.getGameTime();
            if (CONSTRUCT_IMPACT_SOUND_UNTIL.getOrDefault(owner, 0L) > now) {
                return;
            }
            CONSTRUCT_IMPACT_SOUND_UNTIL.put(owner, now + 4L);
        }
        playVideoSound(level, position, hero,
            ModSounds.CONDUIT_VIDEO_CONSTRUCT_IMPACT_HERO,
            ModSounds.CONDUIT_VIDEO_CONSTRUCT_IMPACT_INFAMOUS,
            volume, heroPitch, infamousPitch);
    }

    /**
     * Plays the infamous drain sound whatever the karma, at most once every 56 ticks per player.
     */
    private static void playVideoDrainSound(ServerPlayer player, BlockPos position, float volume) {
        if (player == null || DRAIN_SOUND_CD.getOrDefault(player.getUUID(), 0) > 0) {
            return;
        }
        player.level().playSound(null, position,
            ModSounds.CONDUIT_VIDEO_DRAIN_INFAMOUS, SoundSource.PLAYERS, volume, 1.0F);
        DRAIN_SOUND_CD.put(player.getUUID(), 56);
    }

    /**
     * At most once every 38 ticks for heroes or 62 for infamous players; gated calls are dropped,
     * not delayed.
     */
    private static void playVideoManifestSound(ServerPlayer player, BlockPos position,
                                               boolean hero, float volume,
                                               float heroPitch, float infamousPitch) {
        if (player == null || MANIFEST_SOUND_CD.getOrDefault(player.getUUID(), 0) > 0) {
            return;
        }
        playVideoSound(player.level(), position, hero,
            ModSounds.CONDUIT_VIDEO_MANIFEST_HERO,
            ModSounds.CONDUIT_VIDEO_MANIFEST_INFAMOUS, volume, heroPitch, infamousPitch);
        MANIFEST_SOUND_CD.put(player.getUUID(), hero ? 38 : 62);
    }

    /**
     * Null level or position makes the call do nothing.
     */
    private static void playVideoSound(ServerLevel level, BlockPos position, boolean hero,
                                       SoundEvent heroSound,
                                       SoundEvent infamousSound, float volume,
                                       float heroPitch, float infamousPitch) {
        if (level == null || position == null) {
            return;
        }
        level.playSound(null, position,
            hero ? heroSound : infamousSound,
            SoundSource.PLAYERS, volume, hero ? heroPitch : infamousPitch);
    }

    /**
     * Removes the entry instead of storing 0, so a missing key means ready: 3 becomes 2, then 1,
     * then gone.
     */
    private static void tickDown(Map<UUID, Integer> map, UUID id) {
        map.computeIfPresent(id, (uuid, value) -> value <= 1 ? null : value - 1);
    }

    /**
     * Plain look target with no ally filter, used for donors.
     */
    private static LivingEntity findTarget(ServerPlayer player, double range, double inflate) {
        return findLookTarget(player, range, inflate, false);
    }

    private static LivingEntity findCombatTarget(ServerPlayer player, double range, double inflate) {
        return findLookTarget(player, range, inflate, true);
    }

    /**
     * Casts the PowerAim ray and keeps the candidate whose inflated box is clipped nearest along
     * it and is in line of sight.
     */
    private static LivingEntity findLookTarget(ServerPlayer player, double range, double inflate,
                                               boolean directPlayerAttacksOnly) {
        AimFrame.Ray look = PowerAim.ray(player, player.getLookAngle());
        Vec3 start = look.origin();
        Vec3 end = look.at(range);
        AABB bounds = new AABB(start, end).inflate(1.5D);
        LivingEntity best = null;
        // Starting at range squared drops any clip point beyond the ray.
        double bestDistance = range * range;
        for (LivingEntity candidate : player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class),
            bounds, entity -> directPlayerAttacksOnly
                ? isDirectTarget(player, entity)
                : (entity != player && entity.isAlive() && !entity.isSpectator()))) {
            // The inflation makes thin or distant mobs easier to hit.
            Optional<Vec3> point = candidate.getBoundingBox().inflate(inflate).clip(start, end);
            if (point.isEmpty()) {
                continue;
            }
            double distance = start.distanceToSqr(point.get());
            if (distance < bestDistance && player.hasLineOfSight(candidate)) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Direct targets that are also players or Enemies; passive mobs are left out.
     */
    private static boolean isCombatTarget(ServerPlayer player, LivingEntity target) {
        if (!isDirectTarget(player, target)) {
            return false;
        }
        return target instanceof ServerPlayer || target instanceof Enemy;
    }

    /**
     * Excludes self, dead or spectating entities, Video summons, allies and creative-mode players.
     */
    private static boolean isDirectTarget(ServerPlayer player, LivingEntity target) {
        return target != player && target.isAlive() && !target.isSpectator()
            && !(target instanceof VideoSummonEntity)
            && !player.isAlliedTo(target)
            && !(target instanceof ServerPlayer other && other.isCreative());
    }

    /**
     * Lamps count only while lit; the other listed blocks count in any state.
     */
    private static boolean isVideoSource(BlockState state) {
        if (state.is(Blocks.REDSTONE_LAMP)) {
            return state.hasProperty(BlockStateProperties.LIT)
                && state.getValue(BlockStateProperties.LIT);
        }
        return state.is(Blocks.OBSERVER) || state.is(Blocks.JUKEBOX)
            || state.is(Blocks.BEACON) || state.is(Blocks.DAYLIGHT_DETECTOR)
            || state.is(Blocks.SCULK_SENSOR) || state.is(Blocks.CALIBRATED_SCULK_SENSOR);
    }

    /**
     * Blocks that feed smoke instead of Video; absorbing one switches the imprint to Smoke.
     */
    private static boolean isSmokeSource(BlockState state) {
        return state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)
            || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)
            || state.is(Blocks.LAVA) || state.is(Blocks.MAGMA_BLOCK)
            || state.is(Blocks.FURNACE) || state.is(Blocks.BLAST_FURNACE)
            || state.is(Blocks.SMOKER);
    }

    /**
     * Video trails go out as VFX payloads, while smoke trails are 19 smoke particles spaced evenly
     * from block center to eyes.
     */
    private static void drainTrail(ServerLevel level, BlockPos source, ServerPlayer player, boolean video) {
        Vec3 start = Vec3.atCenterOf(source);
        Vec3 end = player.getEyePosition();
        if (video) {
            emitVideoVfx(level, player, -1, start, end,
                0, hero(player), DRAIN_VFX_TICKS);
        } else {
            Vec3 delta = end.subtract(start);
            for (int i = 0; i <= 18; i++) {
                Vec3 point = start.add(delta.scale(i / 18.0D));
                level.sendParticles(ParticleTypes.SMOKE, point.x, point.y, point.z,
                    1, 0.025D, 0.025D, 0.025D, 0.002D);
            }
        }
    }

    /**
     * Sends with a fully random seed, leaving no detail packed in it.
     */
    private static void emitVideoVfx(ServerLevel level, ServerPlayer caster, int target,
                                     Vec3 start, Vec3 end, int kind, boolean hero, int ttl) {
        sendVideoVfx(level, caster, target, start, end, kind, hero, ttl, level.getRandom().nextInt());
    }

    /** Packs {@code detail} into the low byte of the random seed. */
    private static void emitVideoVfx(ServerLevel level, ServerPlayer caster, int target,
                                     Vec3 start, Vec3 end, int kind, boolean hero,
                                     int ttl, int detail) {
        // The upper 24 bits stay random and only the low byte carries detail: detail 3 arrives as
        // 3, and detail 300 arrives as 44.
        int seed = (level.getRandom().nextInt() & ~0xFF) | (detail & 0xFF);
        sendVideoVfx(level, caster, target, start, end, kind, hero, ttl, seed);
    }

    /**
     * The lifetime is clamped to 2–60 ticks; the karma intensity is resolved from the caster or
     * its owner.
     */
    private static void sendVideoVfx(ServerLevel level, Entity caster, int target,
                                     Vec3 start, Vec3 end, int kind, boolean hero,
                                     int ttl, int randomSeed) {
        ConduitVideoVfxPayload payload = new ConduitVideoVfxPayload(
            caster.getId(), target, start, end, kind, hero ? 0 : 1, karmaIntensity(level, caster),
            Math.max(2, Math.min(60, ttl)), randomSeed);
        // Viewers within 96 blocks of the start, end or midpoint receive it, so long beams still
        // reach players near their middle.
        double rangeSq = 96D * 96D;
        Vec3 midpoint = start.add(end).scale(0.5D);
        for (ServerPlayer viewer : level.players()) {
            Vec3 view = viewer.getEyePosition();
            if (view.distanceToSqr(start) > rangeSq && view.distanceToSqr(end) > rangeSq
                && view.distanceToSqr(midpoint) > rangeSq) {
                continue;
            }
            if (ServerPlayNetworking.canSend(viewer, ConduitVideoVfxPayload.TYPE)) {
                ServerPlayNetworking.send(viewer, payload);
            }
        }
    }

    public static void emitConstructVfx(ServerLevel level, Entity caster, int target,
                                        Vec3 start, Vec3 end, boolean hero,
                                        boolean breaking, int ttl, int detail) {
        // Construct effects use kind 10 when breaking and 9 otherwise, with detail packed as in
        // emitVideoVfx.
        int kind = breaking ? 10 : 9;
        int seed = (level.getRandom().nextInt() & ~0xFF) | (detail & 0xFF);
        sendVideoVfx(level, caster, target, start, end, kind, hero, ttl, seed);
    }

    /**
     * Blade impacts always use kind 8 with a 10-tick lifetime.
     */
    public static void emitBladeImpactVfx(ServerLevel level, Entity caster, int target,
                                          Vec3 start, Vec3 end, boolean hero, int detail) {
        int seed = (level.getRandom().nextInt() & ~0xFF) | (detail & 0xFF);
        sendVideoVfx(level, caster, target, start, end,
            8, hero, 10, seed);
    }

    private static void videoBurst(ServerLevel level, Vec3 position, ServerPlayer player,
                                   int count, double spread) {
        // Dust count is clamped to 1–18, so larger requests such as 34 yield 18.
        int boundedCount = Mth.clamp(count, 1, 18);
        level.sendParticles(new DustParticleOptions(videoKarmaColor(player), 0.92F),
            position.x, position.y, position.z, boundedCount, spread, spread, spread, 0.025D);
        // Sparks use a fifth of the dust, clamped to 2–4: 18 dust gives 3 sparks.
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
            position.x, position.y, position.z, Math.min(4, Math.max(2, boundedCount / 5)),
            spread * 0.7D, spread * 0.7D, spread * 0.7D, 0.04D);
    }

    /**
     * Zero karma counts as hero here; the blades and sidearm paths test their own sign instead.
     */
    private static boolean hero(ServerPlayer player) {
        return ConduitPowerHandler.karma(player) >= 0;
    }

    /**
     * Absorption counts as health for every floor and threshold check.
     */
    private static float effectiveHealth(LivingEntity target) {
        return target.getHealth() + target.getAbsorptionAmount();
    }

    /**
     * Stage is clamped to 1–3 in the low two bits, and bit 4 marks the left hand: stage 3 left
     * gives 7.
     */
    private static int packTalonDetail(int comboStage, boolean leftHand) {
        return Mth.clamp(comboStage, 1, 3) | (leftHand ? 4 : 0);
    }

    private static int karmaIntensity(ServerPlayer player) {
        int karma = Math.min(1_500, Math.abs(ConduitPowerHandler.karma(player)));
        // Karma magnitude scaled to 0–1000 and capped at 1,500: -750 gives 500.
        return Math.round(karma * 1000F / 1_500F);
    }

    /** Resolves the karma intensity of the player behind a VFX source entity. */
    private static int karmaIntensity(ServerLevel level, Entity caster) {
        if (caster instanceof ServerPlayer player) {
            return karmaIntensity(player);
        }
        if (caster instanceof VideoBladeProjectileEntity blade
            && blade.getOwner() instanceof ServerPlayer owner) {
            return karmaIntensity(owner);
        }
        if (caster instanceof VideoSummonEntity summon && summon.ownerUuid() != null) {
            Player owner = level.getPlayerByUUID(summon.ownerUuid());
            if (owner instanceof ServerPlayer serverOwner) {
                return karmaIntensity(serverOwner);
            }
        }
        // Casters without a resolvable player owner show full intensity.
        return 1000;
    }

    private static int videoKarmaColor(ServerPlayer player) {
        int hero = 0xA9E7F7;
        int infamous = 0xC2123F;
        int target = hero(player) ? hero : infamous;
        float raw = karmaIntensity(player) / 1_000F;
        // Smoothstep on intensity: 0.5 stays 0.5, while 0.25 becomes 0.15625, so low karma stays
        // near white.
        float intensity = raw * raw * (3F - 2F * raw);
        return lerpRgb(0xFFFFFF, target, intensity);
    }

    /**
     * Linear per-channel blend of two RGB ints, with delta clamped to 0–1.
     */
    private static int lerpRgb(int from, int to, float delta) {
        float value = Mth.clamp(delta, 0F, 1F);
        int red = Math.round(((from >> 16) & 0xFF)
            + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * value);
        int green = Math.round(((from >> 8) & 0xFF)
            + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * value);
        int blue = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * value);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Messages go to the action bar, not chat.
     */
    private static void overlay(ServerPlayer player, String key, ChatFormatting formatting) {
        player.sendSystemMessage(Component.translatable(key).withStyle(formatting), true);
    }

    /**
     * The rift close sound plays by default.
     */
    private static void stopTransientActions(ServerPlayer player, boolean sync) {
        stopTransientActions(player, sync, true);
    }

    /**
     * Ends surge, torrent, sidearm, ultimate and shroud without starting cooldowns; SHROUD_SUBDUES
     * is cleared but the shroud cooldown stays.
     */
    private static void stopTransientActions(ServerPlayer player, boolean sync, boolean playCloseSound) {
        if (player == null) {
            return;
        }
        UUID id = player.getUUID();
        SURGE_HELD.remove(id);
        SURGE_TICKS.remove(id);
        SURGE_WALL.remove(id);
        SURGE_USES.remove(id);
        SURGE_SOUND_CD.remove(id);
        SHROUD_SUBDUES.remove(id);
        TORRENT_HELD.remove(id);
        TORRENT_TICKS.remove(id);
        TORRENT_VOLLEY_TICKS.remove(id);
        TORRENT_SOUND_CD.remove(id);
        TORRENT_LOCKS.remove(id);
        // INVALIDATED means the sidearm goes away without a cooldown.
        holsterVideoSidearm(player, false, SidearmHolsterReason.INVALIDATED);
        cancelHellfireSequence(player, player.level(), true, playCloseSound);
        // Effects are removed only from a living player.
        if (SHROUD_TICKS.remove(id) != null && player.isAlive()) {
            player.removeEffect(MobEffects.INVISIBILITY);
            player.removeEffect(MobEffects.SPEED);
        }
        if (sync) {
            sync(player);
        }
    }

    /** Stops the Video channel sounds on the client when leaving Video mode. */
    private static void stopVideoChannelSounds(ServerPlayer player) {
        // Needs a live connection to send stop packets.
        if (player == null || player.connection == null) {
            return;
        }
        for (SoundEvent event : ModSounds.CONDUIT_VIDEO_CHANNEL_SOUNDS) {
            Identifier key = BuiltInRegistries.SOUND_EVENT.getKey(event);
            if (key != null) {
                // A null sound source in the stop packet stops the sound in every category.
                player.connection.send(new ClientboundStopSoundPacket(key, null));
            }
        }
    }

    /**
     * Drops the sound gates so the next Video sounds play at once.
     */
    private static void clearVideoAudioCooldowns(UUID id) {
        if (id == null) {
            return;
        }
        SURGE_START_SOUND_CD.remove(id);
        DRAIN_SOUND_CD.remove(id);
        MANIFEST_SOUND_CD.remove(id);
        CONSTRUCT_IMPACT_SOUND_UNTIL.remove(id);
    }

    /**
     * Empties every shared map, including ones keyed by mob or position that clearRuntime leaves
     * alone.
     */
    private static void clearWorldRuntime() {
        DRAINED_SOURCES.clear();
        DRAINED_DONORS.clear();
        LAST_POSE.clear();
        VIDEO_UNLOCKED.clear();
        VIDEO_MODE.clear();
        VIDEO.clear();
        SURGE_CD.clear();
        SURGE_TICKS.clear();
        SURGE_HELD.clear();
        SURGE_WALL.clear();
        SURGE_USES.clear();
        SURGE_SERIAL.clear();
        SURGE_SOUND_CD.clear();
        SURGE_START_SOUND_CD.clear();
        SUMMON_CD.clear();
        RESCUE_TARGET_COOLDOWNS.clear();
        SHROUD_SUBDUES.clear();
        TORRENT_CD.clear();
        TORRENT_HELD.clear();
        TORRENT_TICKS.clear();
        TORRENT_VOLLEY_TICKS.clear();
        TORRENT_SOUND_CD.clear();
        DRAIN_SOUND_CD.clear();
        SCREEN_DRAIN_CD.clear();
        SCREEN_DRAIN_HOLD.clear();
        MANIFEST_SOUND_CD.clear();
        CONSTRUCT_IMPACT_SOUND_UNTIL.clear();
        TORRENT_LOCKS.clear();
        TORRENT_RESOLUTION_COOLDOWNS.clear();
        BLADES_CD.clear();
        SHROUD_CD.clear();
        HELLFIRE_CD.clear();
        SHROUD_TICKS.clear();
        DONOR_HINT_CD.clear();
        VIDEO_DIRTY.clear();
        MELEE_COMBOS.clear();
        VIDEO_SIDEARM_TICKS.clear();
        VIDEO_SIDEARM_KIND.clear();
        VIDEO_SIDEARM_COOLDOWN.clear();
        VIDEO_SIDEARM_COOLDOWN_KIND.clear();
        VIDEO_SIDEARM_COOLDOWN_SET_TICK.clear();
        VIDEO_MELEE_COOLDOWN.clear();
        HELLFIRE_SEQUENCES.clear();
        VIDEO_KARMA_CONTACTS.clear();
        LAST_VIDEO_DAMAGE_TICK.clear();
        VIDEO_HEALTH_BEFORE_DAMAGE.clear();
    }

    /**
     * Restores lamps in every dimension whose level still exists, then forgets all records.
     */
    private static void restoreAllDrainedSources(MinecraftServer server) {
        for (Map.Entry<SourceKey, DrainedSource> entry : DRAINED_SOURCES.entrySet()) {
            ServerLevel level = server.getLevel(entry.getKey().dimension());
            if (level != null) {
                restoreDrainedSource(level, entry.getKey(), entry.getValue());
            }
        }
        DRAINED_SOURCES.clear();
    }

    /**
     * Sends the player's pose to other players within 96 blocks; a non-forced call sends only
     * while surging or armed, or on the first call after that ended.
     */
    private static void broadcastPose(ServerLevel level, ServerPlayer player, boolean force) {
        UUID id = player.getUUID();
        boolean configured = ConduitPowerHandler.hasConduit(player);
        PoseSnapshot snapshot = new PoseSnapshot(
            configured && isVideoMode(player),
            configured && SURGE_TICKS.getOrDefault(id, 0) > 0,
            configured && SURGE_WALL.contains(id), karmaVariant(player),
            karmaIntensity(player), configured ? sidearmKind(player) : SIDEARM_NONE);
        PoseSnapshot previous = LAST_POSE.get(id);
        // The was-active check ensures one final idle pose follows the end of a surge or sidearm.
        boolean active = snapshot.surging() || snapshot.sidearmKind() != SIDEARM_NONE;
        boolean wasActive = previous != null
            && (previous.surging() || previous.sidearmKind() != SIDEARM_NONE);
        // The snapshot is stored before sending, so the cache updates even with no viewers nearby.
        if (!force && !active && !wasActive) {
            return;
        }
        LAST_POSE.put(id, snapshot);
        ConduitVideoPosePayload payload = new ConduitVideoPosePayload(player.getId(),
            snapshot.videoMode(), snapshot.surging(), snapshot.wall(), snapshot.karmaVariant(),
            snapshot.karmaIntensity(), snapshot.sidearmKind(), ConduitPowerHandler.karma(player));
        for (ServerPlayer viewer : level.players()) {
            // The owner is skipped; they get their state through sync instead.
            if (viewer == player || viewer.distanceToSqr(player) > 96D * 96D) {
                continue;
            }
            if (ServerPlayNetworking.canSend(viewer, ConduitVideoPosePayload.TYPE)) {
                ServerPlayNetworking.send(viewer, payload);
            }
        }
    }

    /**
     * 0 for zero karma, 1 for positive and 2 for negative.
     */
    private static int karmaVariant(ServerPlayer player) {
        int karma = ConduitPowerHandler.karma(player);
        if (karma < 0) {
            return 2;
        }
        return karma > 0 ? 1 : 0;
    }

    /**
     * True only while a surge has ticks left.
     */
    public static boolean airborne(ServerPlayer player) {
        return SURGE_TICKS.getOrDefault(player.getUUID(), 0) > 0;
    }

    /** Runs Rescue Surge while a surge is active. */
    private static void tickVideoMovement(ServerPlayer player) {
        if (SURGE_TICKS.getOrDefault(player.getUUID(), 0) > 0) {
            tickRescueSurge(player);
        }
    }

    /**
     * Every ten ticks, buffs wounded allies close to a surging hero, each ally
     * at most once per 160 ticks.
     */
    private static void tickRescueSurge(ServerPlayer player) {
        // Checks on player ticks divisible by 10; positive karma and rescue_surge are required.
        if (player.tickCount % 10 != 0) {
            return;
        }
        if (!PowerProgression.hasNode(player, "conduit.rescue_surge")
            || ConduitPowerHandler.karma(player) <= 0) {
            return;
        }
        // Allies within 6 blocks below 60% health, not on cooldown, each get Resistance and Speed
        // for 100 ticks.
        for (ServerPlayer ally : player.level().getEntities(EntityTypeTest.forClass(ServerPlayer.class),
            player.getBoundingBox().inflate(6D), candidate -> candidate != player
                && candidate.isAlive() && !candidate.isSpectator()
                && player.isAlliedTo(candidate)
                && candidate.getHealth() < candidate.getMaxHealth() * 0.60F
                && RESCUE_TARGET_COOLDOWNS.getOrDefault(candidate.getUUID(), 0L)
                <= player.level().getGameTime())) {
            ally.addEffect(new MobEffectInstance(MobEffects.RESISTANCE,
                100, 0, false, true, true), player);
            ally.addEffect(new MobEffectInstance(MobEffects.SPEED,
                100, 0, false, true, true), player);
            // The ally then waits 160 ticks before any hero can rescue them again.
            RESCUE_TARGET_COOLDOWNS.put(ally.getUUID(), player.level().getGameTime() + 160L);
            emitVideoVfx(player.level(), player, ally.getId(), player.position(),
                ally.getEyePosition(),
                14, true, 14);
            playVideoConstructImpactSound(player.level(), ally.blockPosition(), true, 0.30F, 1.20F, 1.00F);
            ConduitPowerHandler.recordVideoRescueAction(player);
        }
    }

    /**
     * Casts the PowerAim ray, cut short at the first collider block, and returns the nearest
     * direct target before that point, else the block, else the ray end.
     */
    private static VideoRayHit findVideoRayHit(ServerPlayer player, double range) {
        ServerLevel level = player.level();
        AimFrame.Ray frame = PowerAim.ray(player, player.getLookAngle());
        Vec3 start = frame.origin();
        Vec3 direction = frame.direction();
        Vec3 rayEnd = start.add(direction.scale(range));
        BlockHitResult blocked = level.clip(new ClipContext(start, rayEnd,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        double blockedDistance = blocked.getType() == HitResult.Type.BLOCK
            ? Math.sqrt(start.distanceToSqr(blocked.getLocation()))
            : range;
        Vec3 end = start.add(direction.scale(blockedDistance));

        LivingEntity target = null;
        Vec3 targetVisibleHit = null;
        // The small 1.0E-4 margin lets an entity touching the blocking surface still win.
        double bestTarget = blockedDistance * blockedDistance + 1.0E-4D;
        AABB bounds = new AABB(start, end).inflate(1.5D);
        for (LivingEntity candidate : level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
            bounds, entity -> isDirectTarget(player, entity))) {
            Optional<Vec3> point = candidate.getBoundingBox().clip(start, end);
            if (point.isEmpty()) {
                continue;
            }
            double candidateDistance = start.distanceToSqr(point.get());
            if (candidateDistance < bestTarget) {
                target = candidate;
                targetVisibleHit = point.get();
                bestTarget = candidateDistance;
            }
        }
        // Only one of target and block is set; location is always filled.
        if (target != null) {
            return new VideoRayHit(target, null, targetVisibleHit);
        }
        if (blocked.getType() == HitResult.Type.BLOCK) {
            return new VideoRayHit(null, blocked, blocked.getLocation());
        }
        return new VideoRayHit(null, null, end);
    }

    /**
     * Only lamps that were lit at drain time are relit, and only when loaded and still an unlit
     * lamp; other source blocks were never changed.
     */
    private static void restoreDrainedSource(ServerLevel level, SourceKey key, DrainedSource source) {
        if (!key.dimension().equals(level.dimension())) {
            return;
        }
        BlockState previous = source.state();
        // A lamp replaced since the drain is left untouched.
        if (previous.is(Blocks.REDSTONE_LAMP) && previous.hasProperty(BlockStateProperties.LIT)
            && previous.getValue(BlockStateProperties.LIT)) {
            if (!level.isLoaded(key.pos())) {
                return;
            }
            BlockState current = level.getBlockState(key.pos());
            if (current.is(Blocks.REDSTONE_LAMP)
                && current.hasProperty(BlockStateProperties.LIT)
                && !current.getValue(BlockStateProperties.LIT)) {
                level.setBlock(key.pos(), current.setValue(BlockStateProperties.LIT, true), 3);
            }
        }
    }

    /**
     * Map key for drained blocks; the position is stored immutable.
     */
    private record SourceKey(ResourceKey<Level> dimension, BlockPos pos) {
    }

    /**
     * Tick the block can be drained again and its state at drain time.
     */
    private record DrainedSource(long readyAt, BlockState state) {
    }

    /**
     * Compared against LAST_POSE, so a changed pose is what broadcastPose stores and sends.
     */
    private record PoseSnapshot(boolean videoMode, boolean surging, boolean wall, int karmaVariant,
                                int karmaIntensity, int sidearmKind) {
    }

    /**
     * Target, block hit and visible hit point of one torrent ray.
     */
    private record VideoRayHit(LivingEntity target, BlockHitResult blockHit, Vec3 location) {
    }

    /**
     * Torrent lock: target, karma side, hits counted so far, last hit tick and whether any hit
     * dealt damage.
     */
    private record TorrentLock(UUID targetId, boolean hero, int hits, long lastHitTick, boolean damaged) {
    }

    /**
     * Talon combo state: target, stage 1–3, last hit tick and the hand used.
     */
    private record MeleeCombo(UUID targetId, int stage, long lastHitTick, boolean leftHand) {
    }

    /**
     * MANUAL charges by time used, EXPIRED charges the full duration, INVALIDATED charges none.
     */
    private enum SidearmHolsterReason {
        MANUAL,
        EXPIRED,
        INVALIDATED
    }

    /**
     * Mutable state of one ultimate; only tick, cameraActive and riftUuid change after creation.
     */
    private static final class HellfireSequence {
        private final ResourceKey<Level> dimension;
        private final Vec3 origin;
        private final Vec3 riftCenter;
        private final boolean good;
        /**
         * Advanced at the start of each handled tick, so it equals the number of ticks processed.
         */
        private int tick;
        /**
         * Starts true and is cleared on tick 68, so a later cancel does not end the cinematic
         * twice.
         */
        private boolean cameraActive = true;
        /**
         * Null until the rift spawns on tick 19.
         */
        private UUID riftUuid;

        private HellfireSequence(ResourceKey<Level> dimension, Vec3 origin,
                                 Vec3 riftCenter, boolean good) {
            this.dimension = dimension;
            this.origin = origin;
            this.riftCenter = riftCenter;
            this.good = good;
        }
    }

    /**
     * Player-target pair used as a key for karma contacts and torrent resolution cooldowns.
     */
    private record KarmaContact(UUID playerId, UUID targetId) {
    }
}
