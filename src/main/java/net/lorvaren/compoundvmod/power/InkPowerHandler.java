/*
 * Runs the server side of an ink power: a timed Ink Form that grants passives and, while it lasts,
 * unlocks an anchor recall, two channelled grabs (sink and drag) and a Pocket dimension with a
 * generated labyrinth that both casters and captured targets can be sent into. All state lives in
 * static maps and sets keyed by UUID, plus two maps keyed by entity network id that remember the
 * movement flags a sink suspends. register() wires the Fabric events, and tickLevel, run at the
 * end of every level tick, counts down forms, cooldowns, anchors, channels, corruption and Pocket
 * timers. The public ability methods start each effect. Skill nodes from PowerProgression scale
 * each range, duration and cooldown, and every status line goes through sendOverlay so its text
 * maps to a translation key.
 */
package net.lorvaren.compoundvmod.power;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.combat.MeleeBonus;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.network.InkFormSyncPayload;
import net.lorvaren.compoundvmod.progression.InkSkillTree;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.lorvaren.compoundvmod.progression.SkillNode;
import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * All members are static, so one set of maps serves the whole server and is emptied by a restart;
 * the JOIN handler and ensureSafePocketLogin cope with a player who then logs in while still
 * standing in the Pocket.
 */
public class InkPowerHandler {
    /**
     * Compared against level dimensions throughout to tell whether an entity stands inside the
     * Pocket; server.getLevel with this key returns null when the dimension is not loaded, which
     * enterPocketDimension reports as unavailable.
     */
    public static final ResourceKey<Level> POCKET_DIMENSION_KEY = ResourceKey.create(Registries.DIMENSION,
            Identifier.fromNamespaceAndPath("compoundvmod", "pocket"));

    /**
     * With a radius of 18 the labyrinth covers dx and dz from -18 to 18, a 37 by 37 square of
     * columns around the chamber center.
     */
    private static final int POCKET_ROOM_RADIUS = 18;
    /**
     * Height 7 puts the floor at dy 0 and the ceiling at dy 7, leaving six open layers in walkway
     * columns.
     */
    private static final int POCKET_ROOM_HEIGHT = 7;
    /**
     * Coal block floor; the same block also fills the layer beneath the floor under the whole
     * square.
     */
    private static final BlockState POCKET_FLOOR_BLOCK = Blocks.COAL_BLOCK.defaultBlockState();
    /**
     * Accent and exit share one block state, so the exit tile is told apart only by the position
     * kept in POCKET_EXIT_POS, not by what is placed there.
     */
    private static final BlockState POCKET_ACCENT_BLOCK = Blocks.CONCRETE.black().defaultBlockState();
    private static final BlockState POCKET_EXIT_BLOCK = Blocks.CONCRETE.black().defaultBlockState();
    /**
     * Light level 4 keeps the corridors dim; it is placed in walkways at dy 3 where the Manhattan
     * distance is a multiple of 13, and at four fixed spots in the central room.
     */
    private static final BlockState POCKET_LOW_LIGHT = Blocks.LIGHT.defaultBlockState()
            .setValue(BlockStateProperties.LEVEL, 4);
    /**
     * All durations are game ticks at 20 per second: 1400 ticks is 70 seconds of form and 400
     * ticks a 20 second cooldown, before skill node adjustments.
     */
    public static final int FORM_DURATION_TICKS = 1400;
    public static final int FORM_COOLDOWN_TICKS = 400;
    private static final int ANCHOR_DURATION_TICKS = 900;
    private static final int ANCHOR_COOLDOWN_TICKS = 240;
    /**
     * Range tiers picked by anchorRange from the highest unlocked node down; a recall compares
     * squared distance against the square of the tier.
     */
    private static final double ANCHOR_RANGE_BASE = 12.0;
    private static final double ANCHOR_RANGE_EXTENDED = 20.0;
    private static final double ANCHOR_RANGE_ABYSS = 26.0;
    private static final double ANCHOR_RANGE_MASTERY = 32.0;
    private static final Identifier OLD_MANS_LAND_ADVANCEMENT = Identifier.fromNamespaceAndPath("compoundvmod", "ink/the_old_mans_land");
    private static final Identifier WHERE_AM_I_ADVANCEMENT = Identifier.fromNamespaceAndPath("compoundvmod", "ink/where_am_i");
    /**
     * Number of focused channel ticks, before node reductions, after which a sink target is
     * consumed.
     */
    private static final int SINK_CHANNEL_TICKS = 60;
    private static final int SINK_COOLDOWN_TICKS = 360;
    private static final double SINK_RANGE = 8.0;
    /**
     * Blocks moved down per sink step; a step happens every SINK_VERTICAL_INTERVAL_TICKS channel
     * ticks, so 60 base ticks give 15 steps, about 0.18 blocks.
     */
    private static final double SINK_VERTICAL_SPEED = 0.012;
    private static final int SINK_VERTICAL_INTERVAL_TICKS = 4;
    private static final int POCKET_COOLDOWN_TICKS = 80;
    /**
     * For this many ticks after arriving, standing on the exit tile returns nobody.
     */
    private static final int POCKET_EXIT_GRACE_TICKS = 45;
    private static final int DRAG_CHANNEL_TICKS = 80;
    private static final int DRAG_COOLDOWN_TICKS = 1200;
    private static final double DRAG_RANGE = 6.0;
    /**
     * Abyss effects last 140 ticks, 7 seconds.
     */
    private static final int ABYSS_DURATION_TICKS = 140;
    /**
     * Base lifetime of a captive's Pocket timer, 600 ticks or 30 seconds, before the Pocket starts
     * to decay them.
     */
    private static final int CAPTIVE_DURATION_TICKS = 600;
    /**
     * Corruption is capped at 100 and loses one point per 60 ticks once the last gain is 60 ticks
     * old; from 100 it takes 6000 ticks, five minutes, to clear.
     */
    private static final int CORRUPTION_MAX = 100;
    private static final int CORRUPTION_DECAY_INTERVAL = 60;

    /**
     * Presence of a key is what makes isInkForm true; the value counts down to the tick the form
     * expires.
     */
    private static final Map<UUID, Integer> FORM_REMAINING = new HashMap<>();
    /**
     * Each cooldown map means "on cooldown" by key presence alone; tickCooldown removes the entry
     * once it reaches 1, and cooldown messages round the remaining ticks up to whole seconds.
     */
    private static final Map<UUID, Integer> FORM_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> SINK_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> POCKET_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> ANCHOR_COOLDOWNS = new HashMap<>();
    /**
     * A key here means the entity is held by the Pocket. -1 marks a self-cast stay with no timer,
     * a positive value is a captive's countdown, and 0 means the countdown ran out and
     * applyPocketDecay runs every tick until the entity leaves.
     */
    private static final Map<UUID, Integer> POCKET_REMAINING = new HashMap<>();
    /**
     * Remaining grace ticks before the exit tile triggers; the entry is removed once it reaches
     * zero.
     */
    private static final Map<UUID, Integer> POCKET_EXIT_GRACE = new HashMap<>();
    /**
     * Dimension, position and view rotation to restore when leaving the Pocket.
     */
    private record ReturnPoint(ResourceKey<Level> level, double x, double y, double z, float yaw, float pitch) { }
    /**
     * Return point for the current stay; cleared by clearPocketState and by the entity exit path.
     */
    private static final Map<UUID, ReturnPoint> POCKET_RETURN = new HashMap<>();
    /**
     * Floor position of the exit tile; an entity leaves when the block below its feet equals it.
     */
    private static final Map<UUID, BlockPos> POCKET_EXIT_POS = new HashMap<>();
    /**
     * Chamber centers cached per owner UUID; nothing removes them, so an owner keeps the same
     * chamber for as long as the server runs.
     */
    private static final Map<UUID, BlockPos> POCKET_ROOM_CENTERS = new HashMap<>();
    /**
     * Copy of the last return point that survives POCKET_RETURN being cleared and is not touched
     * by clearAll, so the player exit and the JOIN handler can still send someone home.
     */
    private static final Map<UUID, ReturnPoint> LAST_WORLD_RETURN = new HashMap<>();
    /**
     * Where an anchor was set, in which dimension and facing which way; a recall restores the
     * rotation too.
     */
    private record AnchorPoint(ResourceKey<Level> level, double x, double y, double z, float yaw, float pitch) { }
    private static final Map<UUID, AnchorPoint> ANCHORS = new HashMap<>();
    /**
     * Counts down the anchor lifetime while Ink Form ticks run; it is cleared together with
     * ANCHORS whenever an anchor is used, fades or collapses.
     */
    private static final Map<UUID, Integer> ANCHOR_REMAINING = new HashMap<>();

    /**
     * Called every 10 game ticks for self-cast stays and every 10 remaining timer ticks for
     * captives. Each call sends ink and soul particles, rolls a 12% bubble sound and an 18% cave
     * sound, and only for occupants not in SELF_CAST_POCKET an 8% chance of 40 ticks of nausea.
     */
    private static void spawnPocketAmbience(ServerLevel level, ServerPlayer player, UUID id) {
        level.sendParticles(ParticleTypes.SQUID_INK, player.getX(), player.getY() + 0.35, player.getZ(),
                6, 0.4, 0.2, 0.4, 0.02);
        level.sendParticles(ParticleTypes.SCULK_SOUL, player.getX(), player.getY() + 0.2, player.getZ(),
                3, 0.5, 0.3, 0.5, 0.01);
        if (player.getRandom().nextFloat() < 0.12f) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.BUBBLE_POP, SoundSource.AMBIENT, 0.25f, 0.45f);
        }
        if (player.getRandom().nextFloat() < 0.18f) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.AMBIENT_CAVE.value(), SoundSource.AMBIENT, 0.75f, 0.45f);
        }
        if (!SELF_CAST_POCKET.contains(id) && player.getRandom().nextFloat() < 0.08f) {
            player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 40, 0, false, false, true));
        }
    }

    /**
     * One channel per caster. The target is kept by network entity id and looked up with
     * level.getEntity each tick, so a target that changes level stops resolving and ends the
     * channel; ticks is bumped in place by the channel tick methods.
     */
    private static final class ChannelState {
        final int targetEntityId;
        int ticks;

        ChannelState(int targetEntityId) {
            this.targetEntityId = targetEntityId;
            this.ticks = 0;
        }
    }

    private static final Map<UUID, Integer> DRAG_COOLDOWNS = new HashMap<>();
    /**
     * Sink and drag channels are keyed by caster UUID; isChannelTarget scans their values to
     * shield targets from some damage.
     */
    private static final Map<UUID, ChannelState> SINK_CHANNELS = new HashMap<>();
    private static final Map<UUID, ChannelState> DRAG_CHANNELS = new HashMap<>();
    /**
     * Original AI flag of a sunk mob, saved with putIfAbsent on first control so
     * restoreSinkControl puts back the pre-sink value even though later holds force AI off.
     */
    private static final Map<Integer, Boolean> SINK_TARGET_NO_AI = new HashMap<>();
    /**
     * Original noPhysics flag, saved the same way; a sink sets it so the target can be pushed into
     * the ground.
     */
    private static final Map<Integer, Boolean> SINK_TARGET_NO_PHYSICS = new HashMap<>();
    /**
     * Corruption per player, 0 to CORRUPTION_MAX; no entry means zero.
     */
    private static final Map<UUID, Integer> CORRUPTION = new HashMap<>();
    /**
     * Ticks left until the next one-point decay step.
     */
    private static final Map<UUID, Integer> CORRUPTION_DECAY_TICKS = new HashMap<>();
    /**
     * A player is in here while exposed to sun in Ink Form; Set.add returns true only on the first
     * tick of exposure, so the warning shows once per exposure.
     */
    private static final Set<UUID> SUNLIGHT_WARNED = new HashSet<>();
    /**
     * Players who opened the Pocket themselves: their timer is pinned at -1, blocksPowers lets
     * them act, ambience skips nausea, and leaving puts the Pocket on cooldown.
     */
    private static final Set<UUID> SELF_CAST_POCKET = new HashSet<>();

    /**
     * Meant to run once during mod init; every call registers each handler again.
     */
    public static void register() {
        ServerTickEvents.END_LEVEL_TICK.register(InkPowerHandler::tickLevel);
        // On disconnect a player still in the Pocket loses Ink Form, with a sync to other clients,
        // and is returned first; restoreNormalOnLeave then wipes the remaining state so nothing
        // waits in the maps for this UUID.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            ServerPlayer player = handler.player;
            UUID id = player.getUUID();
            if (player.level().dimension().equals(POCKET_DIMENSION_KEY)) {
                FORM_REMAINING.remove(id);
                setInkSkinState(player, false);
                exitPocketDimension(player, id);
            }
            restoreNormalOnLeave(player);
        });
        // A player who logs in inside the Pocket is either kept there or sent home. With no return
        // point in either map, as after a server restart since the maps live only in memory, the
        // labyrinth is rebuilt around their own chamber and they are placed at its center;
        // otherwise they are returned as on disconnect.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.player;
            UUID id = player.getUUID();
            if (player.level().dimension().equals(POCKET_DIMENSION_KEY)) {
                resetUnsafeMotion(player);
                if (!POCKET_RETURN.containsKey(id) && !LAST_WORLD_RETURN.containsKey(id)) {
                    ensureSafePocketLogin(player, id);
                } else {
                    FORM_REMAINING.remove(id);
                    setInkSkinState(player, false);
                    exitPocketDimension(player, id);
                }
            }
            // Tells the newly joined client about every other player currently in Ink Form so it
            // can render them; later changes arrive through syncInkForm.
            if (ServerPlayNetworking.canSend(player, InkFormSyncPayload.TYPE)) {
                for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                    if (FORM_REMAINING.containsKey(other.getUUID())) {
                        ServerPlayNetworking.send(player, new InkFormSyncPayload(other.getUUID(), true));
                    }
                }
            }
        });
        // Cleanup runs on both the old and the new player object; they share a UUID, and running
        // it on both also releases channels that still point at either entity id.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            cleanupAfterDeathOrRespawn(oldPlayer);
            cleanupAfterDeathOrRespawn(newPlayer);
        });
        // Only players holding Pocket state are stopped from breaking blocks, and only inside the
        // Pocket dimension; returning false cancels the break.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) -> {
            if (level.dimension().equals(POCKET_DIMENSION_KEY) && POCKET_REMAINING.containsKey(player.getUUID())) {
                if (player instanceof ServerPlayer serverPlayer) {
                    sendOverlay(serverPlayer, "The Pocket rejects block breaking");
                }
                return false;
            }
            return true;
        });
        // In Ink Form every living target hit also goes through MeleeBonus.hurt with 5 as the
        // amount and gets darkness and slowness; returning PASS lets the normal attack go ahead as
        // well.
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            if (!(player instanceof ServerPlayer serverPlayer) || !(level instanceof ServerLevel serverLevel)) {
                return InteractionResult.PASS;
            }
            if (isInkForm(serverPlayer) && entity instanceof LivingEntity target && target.isAlive()) {
                MeleeBonus.hurt(target, serverLevel, serverPlayer.damageSources().mobAttack(serverPlayer), 5.0f);
                target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 50, 0, false, false, true));
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1, false, false, true));
                serverLevel.sendParticles(ParticleTypes.SQUID_INK, target.getX(), target.getY() + target.getBbHeight() * 0.5,
                        target.getZ(), 8, 0.35, 0.35, 0.35, 0.02);
            }
            return InteractionResult.PASS;
        });
        // Order matters in this damage filter. Channel targets are shielded first from
        // suffocation, fall, cramming and magic, since a sink pushes them into the ground. Next,
        // any positive damage to a sinking caster breaks the channel with a 40-tick cooldown,
        // whether or not the damage is later allowed. Ink Form immunities come last.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (isChannelTarget(entity) && (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL)
                    || source.is(DamageTypes.CRAMMING) || source.is(DamageTypes.MAGIC))) {
                return false;
            }
            if (!(entity instanceof ServerPlayer player)) {
                return true;
            }
            if (amount > 0.0f && SINK_CHANNELS.containsKey(player.getUUID()) && entity.level() instanceof ServerLevel serverLevel) {
                stopSinkChannel(serverLevel, player.getUUID());
                SINK_COOLDOWNS.put(player.getUUID(), 40);
                sendOverlay(player, "Sink interrupted");
            }
            if (!isInkForm(player)) {
                return true;
            }
            // Magic with no attacking entity is let through before isPoison, which would otherwise
            // cancel it; handleCorruptionEffects uses exactly this kind of source, so full
            // corruption still hurts in Ink Form.
            if (source.is(DamageTypes.MAGIC) && source.getEntity() == null) {
                return true;
            }
            if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.CRAMMING)) {
                return false;
            }
            if (isPoison(source)) {
                return false;
            }
            // Falls worth 4 damage or less are cancelled; 4.5 passes in full.
            if (source.is(DamageTypes.FALL) && amount <= 4.0f) {
                return false;
            }
            return true;
        });
    }

    public static boolean isInkForm(ServerPlayer player) {
        return FORM_REMAINING.containsKey(player.getUUID());
    }

    public static boolean isPocketDimensionActive(ServerPlayer player) {
        return POCKET_REMAINING.containsKey(player.getUUID());
    }

    /**
     * True only for captives: Pocket state, standing in the Pocket, and not self-cast.
     * Self-casters keep their powers.
     */
    public static boolean blocksPowers(ServerPlayer player) {
        UUID id = player.getUUID();
        return POCKET_REMAINING.containsKey(id) && player.level().dimension().equals(POCKET_DIMENSION_KEY) && !SELF_CAST_POCKET.contains(id);
    }

    public static void notifyPowerBlocked(ServerPlayer player) {
        sendOverlay(player, "Powers are sealed in the Pocket");
    }

    /**
     * Acts as a toggle: a second press while active ends the form early and starts the cooldown.
     */
    public static void toggleForm(ServerPlayer player) {
        if (!ModPowers.hasInkPower(player) || player.isSpectator()) {
            return;
        }
        UUID id = player.getUUID();
        if (FORM_REMAINING.containsKey(id)) {
            endForm(player, id, false);
            return;
        }
        if (FORM_COOLDOWNS.containsKey(id)) {
            // Rounds up to whole seconds: 381 ticks become (381 + 19) / 20 = 20 s, and a single
            // tick still shows 1 s.
            int cd = (FORM_COOLDOWNS.get(id) + 19) / 20;
            sendOverlay(player, "Ink Form cooldown: " + cd + "s");
            return;
        }
        // With both mastery nodes this is 1400 + 400 + 300 = 2100 ticks, shown below as 105s.
        int formDuration = formDurationTicks(player);
        FORM_REMAINING.put(id, formDuration);
        setInkSkinState(player, true, formDuration);
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, true));
        if (PowerProgression.hasNode(player, "ink.shadow_step")) {
            player.addEffect(new MobEffectInstance(MobEffects.SPEED, 120, 1, false, false, true));
        }
        ServerLevel level = player.level();
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SQUID_SQUIRT, SoundSource.PLAYERS, 0.9f, 0.55f);
        spawnInkBurst(level, player.position(), 36, 1.0);
        PowerProgression.awardPowerXp(player, ModEffects.INK, 1);
        sendOverlay(player, "Ink Form: " + formDuration / 20 + "s");
    }

    /**
     * In Ink Form the first use drops an anchor, and the next use teleports back to it if it is in
     * the same dimension, within range and the spot is still free. The cooldown starts only on
     * recall; setting an anchor costs none.
     */
    public static void anchor(ServerPlayer player) {
        if (!isInkForm(player) || player.isSpectator()) {
            return;
        }
        if (!requireInkNode(player, "ink.anchor_control")) {
            return;
        }
        UUID id = player.getUUID();
        Integer cooldown = ANCHOR_COOLDOWNS.get(id);
        if (cooldown != null) {
            sendOverlay(player, "Ink Anchor cooldown: " + ((cooldown + 19) / 20) + "s");
            return;
        }
        AnchorPoint anchor = ANCHORS.get(id);
        if (anchor == null) {
            setAnchor(player, id);
            return;
        }
        if (!anchor.level().equals(player.level().dimension())) {
            sendOverlay(player, "Ink Anchor: too far");
            return;
        }
        double anchorRange = anchorRange(player);
        double distanceSqr = player.distanceToSqr(anchor.x(), anchor.y(), anchor.z());
        // Squared distances avoid a square root; the message rounds up, so 13.2 blocks against a
        // 12 tier shows 14/12.
        if (distanceSqr > anchorRange * anchorRange) {
            sendOverlay(player, "Ink Anchor range: " + (int) Math.ceil(Math.sqrt(distanceSqr)) + "/" + (int) anchorRange);
            return;
        }
        ServerLevel level = player.level();
        // A blocked or out-of-height target consumes the anchor without any cooldown or
        // corruption.
        if (!isSafeAnchorTarget(level, player, anchor.x(), anchor.y(), anchor.z())) {
            ANCHORS.remove(id);
            ANCHOR_REMAINING.remove(id);
            sendOverlay(player, "Ink Anchor collapsed");
            return;
        }
        spawnInkBurst(level, player.position(), 24, 0.7);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SQUID_SQUIRT,
                SoundSource.PLAYERS, 0.75f, 0.7f);
        // Zeroing velocity and fall distance after the teleport keeps a fall in progress from
        // carrying over to the anchor spot.
        player.teleportTo(level, anchor.x(), anchor.y(), anchor.z(), Collections.emptySet(), anchor.yaw(), anchor.pitch(), false);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0;
        spawnInkBurst(level, player.position(), 36, 0.85);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.GLOW_SQUID_SQUIRT,
                SoundSource.PLAYERS, 0.8f, 0.55f);
        ANCHORS.remove(id);
        ANCHOR_REMAINING.remove(id);
        ANCHOR_COOLDOWNS.put(id, anchorCooldownTicks(player));
        // Base cost 6, which corruptionCost lowers to 4 with both cost nodes.
        addCorruption(id, corruptionCost(player, 6));
        PowerProgression.awardPowerXp(player, ModEffects.INK, 2);
        sendOverlay(player, "Ink Anchor: Recalled");
    }

    /**
     * Saves the current spot and rotation and starts the lifetime. Because anchor() checks
     * ink.anchor_control first, the lifetime is at least 900 + 300 = 1200 ticks, or 1600 with
     * ink.deep_anchor.
     */
    private static void setAnchor(ServerPlayer player, UUID id) {
        ANCHORS.put(id, new AnchorPoint(player.level().dimension(), player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot()));
        ANCHOR_REMAINING.put(id, anchorDurationTicks(player));
        double anchorRange = anchorRange(player);
        ServerLevel level = player.level();
        spawnInkBurst(level, player.position(), 20, 0.45);
        level.sendParticles(ParticleTypes.SQUID_INK, player.getX(), player.getY() + 0.1, player.getZ(),
                12, 0.3, 0.1, 0.3, 0.02);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.INK_SAC_USE,
                SoundSource.PLAYERS, 0.85f, 0.75f);
        PowerProgression.awardPowerXp(player, ModEffects.INK, 1);
        sendOverlay(player, "Ink Anchor set: " + (int) anchorRange + " blocks");
    }

    /**
     * Rejects targets outside the world's build height and any spot where the player's hitbox for
     * the current pose would overlap a collision shape. The tiny deflate stops a box resting
     * exactly on a floor from counting as a collision.
     */
    private static boolean isSafeAnchorTarget(ServerLevel level, ServerPlayer player, double x, double y, double z) {
        if (y < level.getMinY() || y + player.getBbHeight() > level.getMaxY()) {
            return false;
        }
        var box = player.getDimensions(player.getPose()).makeBoundingBox(x, y, z).deflate(0.00001);
        return level.noCollision(player, box);
    }

    /**
     * Sends the locked message to the action bar (the true flag) with the node's title key, or the
     * raw node id when InkSkillTree has no such node.
     */
    private static boolean requireInkNode(ServerPlayer player, String nodeId) {
        if (PowerProgression.hasNode(player, nodeId)) {
            return true;
        }
        SkillNode node = InkSkillTree.byId(nodeId);
        Component name = node == null ? Component.literal(nodeId) : Component.translatable(node.titleKey());
        player.sendSystemMessage(Component.translatable("compoundvmod.skill_tree.ability_locked", name)
                .withStyle(ChatFormatting.GRAY), true);
        return false;
    }

    /**
     * Checked from the highest tier down, so the best unlocked node wins: ink.pocket_dimension
     * gives 32 even without ink.anchor_range.
     */
    private static double anchorRange(ServerPlayer player) {
        if (PowerProgression.hasNode(player, "ink.pocket_dimension")) {
            return ANCHOR_RANGE_MASTERY;
        }
        if (PowerProgression.hasNode(player, "ink.deep_anchor")) {
            return ANCHOR_RANGE_ABYSS;
        }
        if (PowerProgression.hasNode(player, "ink.anchor_range")) {
            return ANCHOR_RANGE_EXTENDED;
        }
        return ANCHOR_RANGE_BASE;
    }

    private static int formDurationTicks(ServerPlayer player) {
        int ticks = FORM_DURATION_TICKS;
        if (PowerProgression.hasNode(player, "ink.form_mastery")) {
            ticks += 400;
        }
        if (PowerProgression.hasNode(player, "ink.old_man_mastery")) {
            ticks += 300;
        }
        return ticks;
    }

    /**
     * Both nodes give 400 - 100 - 80 = 220 ticks; the floor of 160 only binds if the base or the
     * cuts change.
     */
    private static int formCooldownTicks(ServerPlayer player) {
        int ticks = FORM_COOLDOWN_TICKS;
        if (PowerProgression.hasNode(player, "ink.form_mastery")) {
            ticks -= 100;
        }
        if (PowerProgression.hasNode(player, "ink.old_man_mastery")) {
            ticks -= 80;
        }
        return Math.max(160, ticks);
    }

    private static int anchorDurationTicks(ServerPlayer player) {
        int ticks = ANCHOR_DURATION_TICKS;
        if (PowerProgression.hasNode(player, "ink.anchor_control")) {
            ticks += 300;
        }
        if (PowerProgression.hasNode(player, "ink.deep_anchor")) {
            ticks += 400;
        }
        return ticks;
    }

    /**
     * With ink.anchor_control, which anchor() requires, this is 180, and 140 with ink.deep_anchor
     * as well; the floor is 100.
     */
    private static int anchorCooldownTicks(ServerPlayer player) {
        int ticks = ANCHOR_COOLDOWN_TICKS;
        if (PowerProgression.hasNode(player, "ink.anchor_control")) {
            ticks -= 60;
        }
        if (PowerProgression.hasNode(player, "ink.deep_anchor")) {
            ticks -= 40;
        }
        return Math.max(100, ticks);
    }

    /**
     * 8 blocks base, 10.5 with ink.void_grip, 12 with ink.blackout as well.
     */
    private static double sinkRange(ServerPlayer player) {
        double range = SINK_RANGE;
        if (PowerProgression.hasNode(player, "ink.void_grip")) {
            range += 2.5;
        }
        if (PowerProgression.hasNode(player, "ink.blackout")) {
            range += 1.5;
        }
        return range;
    }

    /**
     * Both nodes give 60 - 10 - 8 = 42 ticks; the floor is 36.
     */
    private static int sinkChannelTicks(ServerPlayer player) {
        int ticks = SINK_CHANNEL_TICKS;
        if (PowerProgression.hasNode(player, "ink.void_grip")) {
            ticks -= 10;
        }
        if (PowerProgression.hasNode(player, "ink.blackout")) {
            ticks -= 8;
        }
        return Math.max(36, ticks);
    }

    /**
     * 320 with ink.sink, which sink() requires to start a channel, and 260 with ink.blackout too;
     * the floor is 180.
     */
    private static int sinkCooldownTicks(ServerPlayer player) {
        int ticks = SINK_COOLDOWN_TICKS;
        if (PowerProgression.hasNode(player, "ink.sink")) {
            ticks -= 40;
        }
        if (PowerProgression.hasNode(player, "ink.blackout")) {
            ticks -= 60;
        }
        return Math.max(180, ticks);
    }

    /**
     * Grows from 0.012 to at most 0.019 blocks per step.
     */
    private static double sinkVerticalSpeed(ServerPlayer player) {
        double speed = SINK_VERTICAL_SPEED;
        if (PowerProgression.hasNode(player, "ink.void_grip")) {
            speed += 0.004;
        }
        if (PowerProgression.hasNode(player, "ink.blackout")) {
            speed += 0.003;
        }
        return speed;
    }

    /**
     * Starts at 7.5 in practice, since drag() requires ink.ink_drag, and reaches 9 with
     * ink.void_grip.
     */
    private static double dragRange(ServerPlayer player) {
        double range = DRAG_RANGE;
        if (PowerProgression.hasNode(player, "ink.ink_drag")) {
            range += 1.5;
        }
        if (PowerProgression.hasNode(player, "ink.void_grip")) {
            range += 1.5;
        }
        return range;
    }

    /**
     * 80 base, 60 with both nodes, floor 48.
     */
    private static int dragChannelTicks(ServerPlayer player) {
        int ticks = DRAG_CHANNEL_TICKS;
        if (PowerProgression.hasNode(player, "ink.void_grip")) {
            ticks -= 12;
        }
        if (PowerProgression.hasNode(player, "ink.blackout")) {
            ticks -= 8;
        }
        return Math.max(48, ticks);
    }

    /**
     * 1040 with ink.ink_drag, 880 with ink.blackout too; floor 600.
     */
    private static int dragCooldownTicks(ServerPlayer player) {
        int ticks = DRAG_COOLDOWN_TICKS;
        if (PowerProgression.hasNode(player, "ink.ink_drag")) {
            ticks -= 160;
        }
        if (PowerProgression.hasNode(player, "ink.blackout")) {
            ticks -= 160;
        }
        return Math.max(600, ticks);
    }

    /**
     * 80 base, 40 with both nodes; floor 30.
     */
    private static int pocketCooldownTicks(ServerPlayer player) {
        int ticks = POCKET_COOLDOWN_TICKS;
        if (PowerProgression.hasNode(player, "ink.pocket_stabilizer")) {
            ticks -= 20;
        }
        if (PowerProgression.hasNode(player, "ink.old_man_mastery")) {
            ticks -= 20;
        }
        return Math.max(30, ticks);
    }

    /**
     * A null caster gives the base 600 and both nodes give 900; dragIntoPocket only runs with
     * ink.pocket_dimension, so its captives get at least 740.
     */
    private static int captiveDurationTicks(ServerPlayer caster) {
        int ticks = CAPTIVE_DURATION_TICKS;
        if (caster != null && PowerProgression.hasNode(caster, "ink.pocket_stabilizer")) {
            ticks += 160;
        }
        if (caster != null && PowerProgression.hasNode(caster, "ink.pocket_dimension")) {
            ticks += 140;
        }
        return ticks;
    }

    /**
     * Each node removes a share of the base, at least 1: base 18 loses 18 / 4 = 4 and 18 / 5 = 3
     * for 11, and base 6 loses 1 and 1 for 4. The result never drops below 1.
     */
    private static int corruptionCost(ServerPlayer player, int base) {
        if (player == null) {
            return Math.max(1, base);
        }
        int cost = base;
        if (PowerProgression.hasNode(player, "ink.pocket_stabilizer")) {
            cost -= Math.max(1, base / 4);
        }
        if (PowerProgression.hasNode(player, "ink.old_man_mastery")) {
            cost -= Math.max(1, base / 5);
        }
        return Math.max(1, cost);
    }

    /**
     * Ends the form, by toggle or expiry, and tears down everything tied to it: sets the cooldown,
     * restores any sink target, drops the drag channel and the anchor. Inside the Pocket the
     * player is returned, and the early return skips clearing the grace entry because the exit
     * path already clears Pocket state.
     */
    private static void endForm(ServerPlayer player, UUID id, boolean expired) {
        ServerLevel level = player.level();
        FORM_REMAINING.remove(id);
        FORM_COOLDOWNS.put(id, formCooldownTicks(player));
        stopSinkChannel(level, id);
        DRAG_CHANNELS.remove(id);
        ANCHORS.remove(id);
        ANCHOR_REMAINING.remove(id);
        setInkSkinState(player, false);
        if (player.level().dimension().equals(POCKET_DIMENSION_KEY)) {
            // With a ServerPlayer argument this resolves to the player overload, which falls back
            // to world spawn when no return point exists.
            exitPocketDimension(player, id);
            sendOverlay(player, expired ? "Ink Form Collapsed: Returning" : "Ink Form Sealed: Returning");
            return;
        }
        POCKET_EXIT_GRACE.remove(id);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.GLOW_SQUID_SQUIRT, SoundSource.PLAYERS, 0.7f, 0.45f);
        spawnInkBurst(level, player.position(), 24, 0.6);
        sendOverlay(player, expired ? "Ink Form: Receding" : "Ink Form: Sealed");
    }

    /**
     * Starts a sink channel on the entity the player looks at; a cast from or onto the Pocket is
     * refused. Only non-player targets have physics and AI suspended here, while players are held
     * each tick by zeroed velocity in tickPlayerSinkTarget.
     */
    public static void sink(ServerPlayer player) {
        UUID id = player.getUUID();
        if (!isInkForm(player) || SINK_COOLDOWNS.containsKey(id)) {
            return;
        }
        if (!requireInkNode(player, "ink.sink")) {
            return;
        }
        if (SINK_CHANNELS.containsKey(id)) {
            return;
        }
        if (player.level().dimension().equals(POCKET_DIMENSION_KEY)) {
            sendOverlay(player, "Ink Sink cannot bind inside the Pocket");
            return;
        }
        LivingEntity target = findLookedAt(player, sinkRange(player));
        if (target == null) {
            sendOverlay(player, "Ink Sink: No target");
            return;
        }
        if (target.level().dimension().equals(POCKET_DIMENSION_KEY)) {
            sendOverlay(player, "Ink Sink cannot bind inside the Pocket");
            return;
        }
        SINK_CHANNELS.put(id, new ChannelState(target.getId()));
        if (!(target instanceof ServerPlayer)) {
            startSinkControl(target);
        }
        sendOverlay(player, "Sinking...");
        player.level().playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.SQUID_SQUIRT, SoundSource.PLAYERS, 0.65f, 0.5f);
    }

    /**
     * A manual release gives only a 40-tick cooldown rather than sinkCooldownTicks.
     */
    public static void stopSink(ServerPlayer player) {
        UUID id = player.getUUID();
        if (SINK_CHANNELS.containsKey(id)) {
            stopSinkChannel(player.level(), id);
            SINK_COOLDOWNS.put(id, 40);
            sendOverlay(player, "Sink released");
        }
    }

    /**
     * Inside the Pocket with Pocket state the call means leave, checked before any node or form
     * test; otherwise it enters as a self-cast if the node, Ink Form and cooldown allow.
     */
    public static void pocketDimension(ServerPlayer player) {
        UUID id = player.getUUID();
        if (POCKET_REMAINING.containsKey(id) && player.level().dimension().equals(POCKET_DIMENSION_KEY)) {
            POCKET_REMAINING.remove(id);
            exitPocketDimension(player, id);
            return;
        }
        if (!requireInkNode(player, "ink.pocket_dimension")) {
            return;
        }
        if (!isInkForm(player) || POCKET_COOLDOWNS.containsKey(id)) {
            return;
        }
        enterPocketDimension(player, true, player);
    }

    /**
     * Sends a living entity into the Pocket as a self-cast or as a captive of caster. The return
     * point goes into both maps, the owner's chamber is rebuilt, and the entity lands on its
     * central floor block. The timer is -1 for self-cast and captiveDurationTicks otherwise; early
     * returns leave no state behind, since maps are written only after the level checks pass.
     */
    private static void enterPocketDimension(LivingEntity subject, boolean selfCast, ServerPlayer caster) {
        UUID id = subject.getUUID();
        if (selfCast) {
            if (!(subject instanceof ServerPlayer player) || !isInkForm(player) || POCKET_COOLDOWNS.containsKey(id)
                    || POCKET_REMAINING.containsKey(id)) {
                return;
            }
        } else {
            if (POCKET_REMAINING.containsKey(id)) {
                return;
            }
        }
        MinecraftServer server = subject.level().getServer();
        if (server == null) {
            return;
        }
        ServerLevel pocket = server.getLevel(POCKET_DIMENSION_KEY);
        if (pocket == null) {
            if (selfCast && subject instanceof ServerPlayer player) {
                sendOverlay(player, "Pocket Dimension unavailable");
            }
            return;
        }
        if (!(subject.level() instanceof ServerLevel originLevel)) {
            return;
        }
        ReturnPoint returnPoint = new ReturnPoint(originLevel.dimension(), subject.getX(), subject.getY(), subject.getZ(), subject.getYRot(), subject.getXRot());
        POCKET_RETURN.put(id, returnPoint);
        LAST_WORLD_RETURN.put(id, returnPoint);
        // Captives go into the caster's chamber, so several victims of one caster share it;
        // self-casters use their own.
        UUID chamberOwner = !selfCast && caster != null ? caster.getUUID() : subject.getUUID();
        BlockPos center = getPocketRoomCenter(chamberOwner);
        long stableHash = chamberOwner.getMostSignificantBits() ^ chamberOwner.getLeastSignificantBits();
        // The seed mixes the owner's UUID halves with the Pocket game time, so the corridor layout
        // stays fixed while the wall stone varies between entries.
        BlockPos exitPos = buildPocketLabyrinth(pocket, center, RandomSource.create(stableHash ^ pocket.getGameTime()));
        POCKET_EXIT_POS.put(id, exitPos);
        POCKET_EXIT_GRACE.put(id, POCKET_EXIT_GRACE_TICKS);
        spawnInkBurst(originLevel, subject.position(), 28, 0.85);
        originLevel.playSound(null, subject.getX(), subject.getY(), subject.getZ(), SoundEvents.GLOW_SQUID_SQUIRT, SoundSource.PLAYERS, 0.7f, 0.45f);
        // Adding 0.5 on x and z and 1 on y puts the feet on top of the center floor block.
        subject.teleportTo(pocket, center.getX() + 0.5, center.getY() + 1.0, center.getZ() + 0.5,
                Collections.emptySet(), subject.getYRot(), subject.getXRot(), false);
        if (selfCast) {
            POCKET_REMAINING.put(id, -1);
        } else {
            POCKET_REMAINING.put(id, captiveDurationTicks(caster));
        }
        if (selfCast) {
            SELF_CAST_POCKET.add(id);
            subject.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0, false, false, true));
            // Corruption, base 18, is charged to the subject when it is a player and to the caster
            // otherwise.
            addCorruption(id, corruptionCost(subject instanceof ServerPlayer player ? player : caster, 18));
        } else {
            SELF_CAST_POCKET.remove(id);
            subject.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1, false, false, true));
            subject.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0, false, false, true));
        }
        spawnInkBurst(pocket, subject.position(), 36, 1.1);
        pocket.playSound(null, subject.getX(), subject.getY(), subject.getZ(), SoundEvents.GLOW_INK_SAC_USE, SoundSource.PLAYERS, 0.8f, 0.55f);
        if (caster != null) {
            PowerProgression.awardPowerXp(caster, ModEffects.INK, selfCast ? 4 : 8);
        }
        if (subject instanceof ServerPlayer player) {
            if (selfCast) {
                sendOverlay(player, "Pocket Dimension");
                if (isInkForm(player)) {
                    awardAdvancement(player, OLD_MANS_LAND_ADVANCEMENT, "entered_ink_form_pocket");
                }
            } else {
                sendOverlay(player, "Dragged into the Pocket Dimension");
                awardAdvancement(player, WHERE_AM_I_ADVANCEMENT, "dragged_into_pocket");
            }
        }
        // The caster gets a confirmation only when it differs from the subject.
        if (!selfCast && caster != null && caster != subject) {
            sendOverlay(caster, "Target trapped in the Pocket Dimension");
        }
    }

    /**
     * Sets a floor block and clears the two blocks above it to air; flag 3 updates neighbours and
     * sends the change to clients.
     */
    private static void placeFloorMarker(ServerLevel level, BlockPos floorPos, BlockState markerState) {
        level.setBlock(floorPos, markerState, 3);
        level.setBlock(floorPos.above(), Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(floorPos.above(2), Blocks.AIR.defaultBlockState(), 3);
    }

    /**
     * Rebuilds the whole chamber on every call: each column in the 37 by 37 square, from one below
     * the floor to the ceiling, is overwritten, walkway columns with floor, air, ceiling and
     * sparse lights and the rest solid. Pillars, room lights and the exit platform follow, and the
     * exit floor position is returned for callers to store in POCKET_EXIT_POS.
     */
    private static BlockPos buildPocketLabyrinth(ServerLevel pocket, BlockPos center, RandomSource random) {
        int radius = POCKET_ROOM_RADIUS;
        int floorY = center.getY();
        int ceilingY = floorY + POCKET_ROOM_HEIGHT;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int worldX = center.getX() + dx;
                int worldZ = center.getZ() + dz;
                // This Manhattan distance from the center drives the accent, light and coal
                // patterns.
                int distance = Math.abs(dx) + Math.abs(dz);

                // A disc of radius sqrt 18, about 4.24: (3, 3) gives 18 and is inside, (4, 2)
                // gives 20 and is not. The halls and bends are three-wide strips joined to it; (0,
                // -10) lies in the north hall, which runs dz from -16 to -4.
                boolean innerRoom = (dx * dx + dz * dz) <= 18;
                boolean northHall = Math.abs(dx) <= 1 && dz <= -4 && dz >= -radius + 2;
                boolean southHall = Math.abs(dx) <= 1 && dz >= 5 && dz <= radius - 4;
                boolean westHall = Math.abs(dz + 2) <= 1 && dx <= -4 && dx >= -radius + 4;
                boolean eastHall = Math.abs(dz - 3) <= 1 && dx >= 4 && dx <= radius - 4;
                boolean bendA = Math.abs(dx + 9) <= 1 && dz >= -11 && dz <= 2;
                boolean bendB = Math.abs(dz + 11) <= 1 && dx >= -9 && dx <= 0;
                boolean bendC = Math.abs(dx - 10) <= 1 && dz >= -2 && dz <= 10;

                boolean walkway = innerRoom || northHall || southHall || westHall || eastHall || bendA || bendB || bendC;

                for (int dy = 0; dy <= POCKET_ROOM_HEIGHT; dy++) {
                    mutable.set(worldX, floorY + dy, worldZ);
                    if (walkway) {
                        if (dy == 0) {
                            // Accent tiles where the distance is a multiple of 5, such as (2, 3)
                            // and (0, -10).
                            pocket.setBlockAndUpdate(mutable, (distance % 5 == 0) ? POCKET_ACCENT_BLOCK : POCKET_FLOOR_BLOCK);
                        } else if (dy == POCKET_ROOM_HEIGHT) {
                            pocket.setBlockAndUpdate(mutable, pickPocketStone(distance, random));
                        } else if (dy == 3 && distance % 13 == 0) {
                            pocket.setBlockAndUpdate(mutable, POCKET_LOW_LIGHT);
                        } else {
                            pocket.setBlockAndUpdate(mutable, Blocks.AIR.defaultBlockState());
                        }
                    } else {
                        // Non-walkway columns are solid from floor to ceiling, which is what forms
                        // the walls.
                        pocket.setBlockAndUpdate(mutable, dy == 0 ? POCKET_FLOOR_BLOCK : pickPocketStone(distance, random));
                    }
                }

                mutable.set(worldX, floorY - 1, worldZ);
                pocket.setBlockAndUpdate(mutable, POCKET_FLOOR_BLOCK);
            }
        }

        // Crying obsidian pillars at the four (±5, ±5) corners, floor to ceiling.
        for (int y = 0; y <= POCKET_ROOM_HEIGHT; y++) {
            setBlock(pocket, center.offset(-5, y, -5), Blocks.CRYING_OBSIDIAN.defaultBlockState());
            setBlock(pocket, center.offset(5, y, -5), Blocks.CRYING_OBSIDIAN.defaultBlockState());
            setBlock(pocket, center.offset(-5, y, 5), Blocks.CRYING_OBSIDIAN.defaultBlockState());
            setBlock(pocket, center.offset(5, y, 5), Blocks.CRYING_OBSIDIAN.defaultBlockState());
        }

        // The four room lights at (±3, ±3) sit inside the central disc, since 9 + 9 = 18.
        setBlock(pocket, center.offset(-3, 3, -3), POCKET_LOW_LIGHT);
        setBlock(pocket, center.offset(3, 3, -3), POCKET_LOW_LIGHT);
        setBlock(pocket, center.offset(-3, 3, 3), POCKET_LOW_LIGHT);
        setBlock(pocket, center.offset(3, 3, 3), POCKET_LOW_LIGHT);

        // Exit platform near the north end of the labyrinth.
        for (int x = -1; x <= 1; x++) {
            // The platform row at dz = -15 and the row beyond it lie inside the north hall; three
            // air layers are also cleared at dz = -16 for x from -1 to 1.
            setBlock(pocket, center.offset(x, 0, -radius + 3), Blocks.COAL_BLOCK.defaultBlockState());
            setBlock(pocket, center.offset(x, 1, -radius + 2), Blocks.AIR.defaultBlockState());
            setBlock(pocket, center.offset(x, 2, -radius + 2), Blocks.AIR.defaultBlockState());
            setBlock(pocket, center.offset(x, 3, -radius + 2), Blocks.AIR.defaultBlockState());
        }
        // The exit is the floor block at (0, -15) from the center; tickLevel and
        // tickPocketCaptives fire when an entity's block below equals it.
        BlockPos exitFloor = center.offset(0, 0, -radius + 3);
        pocket.setBlockAndUpdate(exitFloor.above(), Blocks.AIR.defaultBlockState());
        pocket.setBlockAndUpdate(exitFloor.above(2), Blocks.AIR.defaultBlockState());
        pocket.setBlockAndUpdate(exitFloor.above(3), Blocks.AIR.defaultBlockState());
        pocket.setBlockAndUpdate(exitFloor, POCKET_EXIT_BLOCK);
        return exitFloor;
    }

    private static void setBlock(ServerLevel level, BlockPos pos, BlockState state) {
        level.setBlockAndUpdate(pos, state);
    }

    /**
     * Every 11th distance is coal; otherwise the draws happen in turn, giving about 10% coal,
     * 19.8% black concrete, 22.5% polished blackstone bricks and 47.7% blackstone.
     */
    private static BlockState pickPocketStone(int distance, RandomSource random) {
        if (distance % 11 == 0) {
            return Blocks.COAL_BLOCK.defaultBlockState();
        }
        if (random.nextFloat() < 0.10f) {
            return Blocks.COAL_BLOCK.defaultBlockState();
        }
        if (random.nextFloat() < 0.22f) {
            return Blocks.CONCRETE.black().defaultBlockState();
        }
        if (random.nextFloat() < 0.32f) {
            return Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        }
        return Blocks.BLACKSTONE.defaultBlockState();
    }

    /**
     * Player exit. It uses POCKET_RETURN, then LAST_WORLD_RETURN, and falls back to the overworld
     * spawn surface when neither exists or its dimension is not loaded, so the player always
     * leaves. Physics and motion are reset because a sink may have left noPhysics set. Calls with
     * a ServerPlayer argument resolve here rather than to the LivingEntity overload.
     */
    private static void exitPocketDimension(ServerPlayer player, UUID id) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        ReturnPoint ret = POCKET_RETURN.get(id);
        if (ret == null) {
            ret = LAST_WORLD_RETURN.get(id);
        }
        ServerLevel target;
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
        if (ret == null || server.getLevel(ret.level()) == null) {
            target = server.overworld();
            BlockPos spawnSurface = target.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    target.getRespawnData().pos());
            x = spawnSurface.getX() + 0.5;
            y = spawnSurface.getY();
            z = spawnSurface.getZ() + 0.5;
            yaw = player.getYRot();
            pitch = player.getXRot();
            sendOverlay(player, "Return point lost: sent to world spawn");
        } else {
            target = server.getLevel(ret.level());
            x = ret.x();
            y = ret.y();
            z = ret.z();
            yaw = ret.yaw();
            pitch = ret.pitch();
        }
        spawnInkBurst(player.level(), player.position(), 28, 0.85);
        player.teleportTo(target, x, y, z, Collections.emptySet(), yaw, pitch, false);
        player.noPhysics = false;
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0;
        player.hurtMarked = true;
        spawnInkBurst(target, new Vec3(x, y, z), 32, 1.0);
        target.playSound(null, x, y, z, SoundEvents.GLOW_SQUID_SQUIRT, SoundSource.PLAYERS, 0.75f, 0.5f);
        // SELF_CAST_POCKET must be removed here, before clearPocketState removes it too; a removal
        // that returns true is what puts the Pocket on cooldown.
        if (SELF_CAST_POCKET.remove(id)) {
            POCKET_COOLDOWNS.put(id, pocketCooldownTicks(player));
        }
        clearPocketState(id);
        sendOverlay(player, "Returned");
    }

    /**
     * Starts a drag channel on the looked-at target; unlike sink there is no Pocket check and no
     * suspension of physics or AI.
     */
    public static void drag(ServerPlayer player) {
        UUID id = player.getUUID();
        if (!isInkForm(player) || DRAG_COOLDOWNS.containsKey(id)) {
            return;
        }
        if (!requireInkNode(player, "ink.ink_drag")) {
            return;
        }
        if (DRAG_CHANNELS.containsKey(id)) {
            return;
        }
        LivingEntity target = findLookedAt(player, dragRange(player));
        if (target == null) {
            sendOverlay(player, "Ink Drag: No target");
            return;
        }
        DRAG_CHANNELS.put(id, new ChannelState(target.getId()));
        sendOverlay(player, "Dragging...");
        player.level().playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.GLOW_SQUID_SQUIRT, SoundSource.PLAYERS, 0.75f, 0.55f);
    }

    /**
     * Runs once per level per tick over that level's players, iterating a copy because exits
     * teleport players between levels mid-loop. Dead or removed players lose Pocket state and
     * channels; spectators and players without the power are wiped unless trapped, so a powerless
     * captive still counts down. Non-player captives are handled afterwards by tickPocketCaptives.
     */
    private static void tickLevel(ServerLevel level) {
        for (var iterator = List.copyOf(level.players()).iterator(); iterator.hasNext(); ) {
            ServerPlayer player = iterator.next();
            UUID id = player.getUUID();
            boolean hasInkPower = ModPowers.hasInkPower(player);
            boolean trapped = POCKET_REMAINING.containsKey(id);
            if (player.isDeadOrDying() || player.isRemoved()) {
                clearPocketState(id);
                stopSinkChannel(level, id);
                DRAG_CHANNELS.remove(id);
                continue;
            }
            if ((player.isSpectator() && !trapped) || (!hasInkPower && !trapped)) {
                clearAll(player);
                continue;
            }

            // Cooldowns and corruption decay only advance for ink-power holders.
            if (hasInkPower) {
                tickCooldown(FORM_COOLDOWNS, id);
                tickCooldown(SINK_COOLDOWNS, id);
                tickCooldown(POCKET_COOLDOWNS, id);
                tickCooldown(ANCHOR_COOLDOWNS, id);
                tickCooldown(DRAG_COOLDOWNS, id);
                tickCorruptionDecay(id);
            }

            Integer pocket = POCKET_REMAINING.get(id);
            if (pocket != null) {
                // Pocket state outside the Pocket dimension is dropped without teleporting, as
                // when some other teleport took the player out.
                if (!player.level().dimension().equals(POCKET_DIMENSION_KEY)) {
                    clearPocketState(id);
                    continue;
                }
                BlockPos exit = POCKET_EXIT_POS.get(id);
                Integer grace = POCKET_EXIT_GRACE.get(id);
                // Exit marker particles every 8 game ticks.
                if (exit != null && (level.getGameTime() % 8L == 0L)) {
                    level.sendParticles(ParticleTypes.SCULK_SOUL, exit.getX() + 0.5,
                            exit.getY() + 1.05, exit.getZ() + 0.5, 2, 0.18, 0.15, 0.18, 0.01);
                    level.sendParticles(ParticleTypes.SOUL, exit.getX() + 0.5,
                            exit.getY() + 1.15, exit.getZ() + 0.5, 1, 0.12, 0.1, 0.12, 0.005);
                }
                // The grace counts down to 0, then the entry is removed and the exit is tested
                // every tick from then on.
                if (grace != null && grace > 0) {
                    POCKET_EXIT_GRACE.put(id, grace - 1);
                } else if (exit != null) {
                    POCKET_EXIT_GRACE.remove(id);
                    BlockPos below = player.blockPosition().below();
                    if (below.equals(exit)) {
                        exitPocketDimension(player, id);
                        continue;
                    }
                }
                // Self-cast stays are re-pinned to -1 each tick and never expire.
                if (SELF_CAST_POCKET.contains(id)) {
                    POCKET_REMAINING.put(id, -1);
                    if (level.getGameTime() % 10L == 0L) {
                        spawnPocketAmbience(level, player, id);
                    }
                } else {
                    // A captive at 600 gets ambience now and "Escape: 30s"; ambience repeats every
                    // 10 timer ticks and the countdown message every 20.
                    if (pocket > 0 && pocket % 10 == 0) {
                        spawnPocketAmbience(level, player, id);
                    }
                    if (pocket > 0 && pocket % 20 == 0) {
                        sendOverlay(player, "Escape: " + (pocket / 20) + "s");
                    }
                    // At 1 or less the timer is held at 0, and applyPocketDecay then runs every
                    // tick until the exit is reached.
                    if (pocket <= 1) {
                        POCKET_REMAINING.put(id, 0);
                        applyPocketDecay(player, id);
                    } else {
                        POCKET_REMAINING.put(id, pocket - 1);
                    }
                }
            }

            if (!hasInkPower) {
                continue;
            }

            // Without Ink Form no sink or drag channel may continue.
            Integer remaining = FORM_REMAINING.get(id);
            if (remaining == null) {
                stopSinkChannel(level, id);
                DRAG_CHANNELS.remove(id);
                continue;
            }
            // The value tested is the one before the decrement: 1400 on the first tick shows 70s,
            // 200 shows 10s and 100 shows 5s, so messages come every 10 seconds and in the last
            // five.
            if (remaining <= 1) {
                endForm(player, id, true);
            } else {
                FORM_REMAINING.put(id, remaining - 1);
                tickInkFormPassives(level, player, id);
                int seconds = remaining / 20;
                if (remaining % 20 == 0 && (seconds <= 5 || seconds % 10 == 0)) {
                    sendOverlay(player, "Ink Form: " + seconds + "s");
                }
            }
            // Channels tick after the form countdown; when the form has just expired, endForm has
            // already stopped them.
            tickSinkChannel(level, player, id);
            tickDragChannel(level, player, id);
        }
        tickPocketCaptives(level);
    }

    /**
     * noPhysics may remain set from a sink; hurtMarked makes the server send the zeroed velocity
     * to the client.
     */
    private static void resetUnsafeMotion(ServerPlayer player) {
        player.noPhysics = false;
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0;
        player.hurtMarked = true;
    }

    /**
     * Used when a player logs in inside the Pocket with no known return point. The player's own
     * UUID owns the chamber, the labyrinth is rebuilt and the exit armed with grace; putIfAbsent
     * keeps an existing timer, else power holders get a self-cast stay of -1 and others the base
     * captive time.
     */
    private static void ensureSafePocketLogin(ServerPlayer player, UUID id) {
        if (!(player.level() instanceof ServerLevel pocket)) {
            return;
        }
        BlockPos center = getPocketRoomCenter(id);
        BlockPos exitPos = buildPocketLabyrinth(pocket, center, RandomSource.create(
                id.getMostSignificantBits() ^ id.getLeastSignificantBits() ^ pocket.getGameTime()));
        POCKET_EXIT_POS.put(id, exitPos);
        POCKET_EXIT_GRACE.put(id, POCKET_EXIT_GRACE_TICKS);
        POCKET_REMAINING.putIfAbsent(id, ModPowers.hasInkPower(player) ? -1 : CAPTIVE_DURATION_TICKS);
        if (ModPowers.hasInkPower(player)) {
            SELF_CAST_POCKET.add(id);
        }
        player.teleportTo(pocket, center.getX() + 0.5, center.getY() + 1.0, center.getZ() + 0.5,
                Collections.emptySet(), player.getYRot(), player.getXRot(), false);
        resetUnsafeMotion(player);
        sendOverlay(player, "Pocket stabilized");
    }

    /**
     * Accepts null. Besides the player's own channels it also releases any other caster's channel
     * that targets this player's entity id.
     */
    private static void cleanupAfterDeathOrRespawn(ServerPlayer player) {
        if (player == null) {
            return;
        }
        UUID id = player.getUUID();
        if (player.level() instanceof ServerLevel level) {
            stopSinkChannel(level, id);
            removeChannelsTargeting(level, player.getId());
        }
        DRAG_CHANNELS.remove(id);
        FORM_REMAINING.remove(id);
        setInkSkinState(player, false);
        clearPocketState(id);
        resetUnsafeMotion(player);
    }

    /**
     * Iterates copies because stopSinkChannel and remove change the maps during the loop. The
     * final restore resets saved flags for the id even when no sink channel referenced it.
     */
    private static void removeChannelsTargeting(ServerLevel level, int targetEntityId) {
        for (var entry : List.copyOf(SINK_CHANNELS.entrySet())) {
            if (entry.getValue().targetEntityId == targetEntityId) {
                stopSinkChannel(level, entry.getKey());
            }
        }
        for (var entry : List.copyOf(DRAG_CHANNELS.entrySet())) {
            if (entry.getValue().targetEntityId == targetEntityId) {
                DRAG_CHANNELS.remove(entry.getKey());
            }
        }
        restoreSinkControl(level, targetEntityId);
    }

    /**
     * Runs every tick of Ink Form. Poison is stripped each tick, and effects are re-applied at
     * intervals shorter than their durations so they stay on without gaps, such as regeneration
     * every 40 ticks lasting 60.
     */
    private static void tickInkFormPassives(ServerLevel level, ServerPlayer player, UUID id) {
        if (player.hasEffect(MobEffects.POISON)) {
            player.removeEffect(MobEffects.POISON);
        }
        long time = level.getGameTime();
        if (level.dimension().equals(POCKET_DIMENSION_KEY) && time % 40L == 0L) {
            int regenAmp = PowerProgression.hasNode(player, "ink.pocket_stabilizer") ? 1 : 0;
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, regenAmp, false, false, true));
        }
        tickInkAnchor(level, player, id, time);
        if (time % 8L == 0L) {
            level.sendParticles(ParticleTypes.SCULK_SOUL, player.getX(), player.getY() + 0.4, player.getZ(),
                    3, 0.3, 0.5, 0.3, 0.01);
            level.sendParticles(ParticleTypes.SQUID_INK, player.getX(), player.getY() + 0.2, player.getZ(),
                    2, 0.25, 0.2, 0.25, 0.0);
        }
        // Raw brightness, like the sky light below, takes off the sky darkening, so open ground at
        // night counts as dark and not as sunlit.
        int light = level.getMaxLocalRawBrightness(player.blockPosition());
        int skyLight = level.getBrightness(LightLayer.SKY, player.blockPosition()) - level.getSkyDarken();
        // Open sky with at least 14 sky light after darkening counts as sun unless it rains or the
        // player is wet; full light 15 with a darkening of 2 gives 13 and counts as shade.
        boolean inSunlight = level.canSeeSky(player.blockPosition()) && skyLight >= 14 && !level.isRaining()
                && !player.isInWaterOrRain();
        if (inSunlight) {
            if (time % 30L == 0L) {
                int weaknessAmp = PowerProgression.hasNode(player, "ink.form_mastery") ? 0 : 1;
                player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, weaknessAmp, false, false, true));
            }
            if (SUNLIGHT_WARNED.add(id)) {
                sendOverlay(player, "The Ink burns under the sun");
            }
        } else {
            SUNLIGHT_WARNED.remove(id);
            // In shade, a raw brightness of 6 or less grants Speed I, or Speed II with
            // ink.shadow_step.
            if (light <= 6 && time % 30L == 0L) {
                int speedAmp = PowerProgression.hasNode(player, "ink.shadow_step") ? 1 : 0;
                player.addEffect(new MobEffectInstance(MobEffects.SPEED, 60, speedAmp, false, false, true));
            }
        }
        if (time % 40L == 0L) {
            // Amplifier 1 is Strength II and 2 with ink.blackout is Strength III; resistance gains
            // a level with ink.old_man_mastery.
            int strengthAmp = PowerProgression.hasNode(player, "ink.blackout") ? 2 : 1;
            int resistanceAmp = PowerProgression.hasNode(player, "ink.old_man_mastery") ? 1 : 0;
            player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 80, strengthAmp, false, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 80, resistanceAmp, false, false, false));
        }
        if (PowerProgression.hasNode(player, "ink.blackout") && time % 20L == 0L) {
            tickBlackoutAura(level, player);
        }
        if (time % 20L == 0L) {
            handleCorruptionEffects(player, id);
        }
    }

    /**
     * With ink.blackout, once a second, every living entity within 5 blocks of the player's box
     * gets darkness and slowness II, plus weakness within 3 blocks (squared distance 9). Entities
     * carrying the INK or INK_FORM effect are skipped.
     */
    private static void tickBlackoutAura(ServerLevel level, ServerPlayer player) {
        AABB aura = player.getBoundingBox().inflate(5.0);
        for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), aura,
                candidate -> candidate != player && candidate.isAlive() && !candidate.isSpectator())) {
            if (target.hasEffect(ModEffects.INK) || target.hasEffect(ModEffects.INK_FORM)) {
                continue;
            }
            target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 45, 0, false, false, true));
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 45, 1, false, false, true));
            if (target.distanceToSqr(player) <= 9.0) {
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 45, 0, false, false, true));
            }
        }
    }

    /**
     * Handles non-player holders of Pocket state, since players are covered in tickLevel. The UUID
     * lookup can find the entity in any dimension, so those not in this level are skipped and each
     * captive advances once per server tick, in its own level. Inside the Pocket, pathfinding mobs
     * are steered to the exit every 30 ticks and get darkness every 20 timer ticks.
     */
    private static void tickPocketCaptives(ServerLevel level) {
        for (UUID id : List.copyOf(POCKET_REMAINING.keySet())) {
            Entity entity = level.getEntityInAnyDimension(id);
            if (!(entity instanceof LivingEntity living)) {
                continue;
            }
            if (living instanceof ServerPlayer || living.level() != level) {
                continue;
            }
            Integer pocket = POCKET_REMAINING.get(id);
            if (pocket == null) {
                continue;
            }
            if (level.dimension().equals(POCKET_DIMENSION_KEY)) {
                BlockPos exit = POCKET_EXIT_POS.get(id);
                Integer grace = POCKET_EXIT_GRACE.get(id);
                if (grace != null && grace > 0) {
                    POCKET_EXIT_GRACE.put(id, grace - 1);
                } else if (exit != null && living.blockPosition().below().equals(exit)) {
                    // Pocket state is removed before the exit; with a LivingEntity argument this
                    // calls the entity overload, which has no world-spawn fallback.
                    POCKET_REMAINING.remove(id);
                    exitPocketDimension(living, id);
                    continue;
                }
                if (exit != null && living instanceof PathfinderMob mob && level.getGameTime() % 30L == 0L) {
                    mob.getNavigation().moveTo(exit.getX() + 0.5, exit.getY() + 1.0, exit.getZ() + 0.5, 1.0);
                }
                if (pocket % 20 == 0) {
                    living.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, true));
                }
            }
            if (pocket <= 1) {
                POCKET_REMAINING.put(id, 0);
                applyPocketDecay(living, id);
            } else {
                POCKET_REMAINING.put(id, pocket - 1);
            }
        }
    }

    /**
     * Runs once a second. Above 50 corruption the chance of darkness is (c - 50) / 100, so 30% at
     * 80. At 100 each second deals 1 magic damage with no attacking entity, which the Ink Form
     * filter lets through, and has a 10% chance to end the form as expired.
     */
    private static void handleCorruptionEffects(ServerPlayer player, UUID id) {
        int corruption = CORRUPTION.getOrDefault(id, 0);
        if (corruption > 50) {
            if (player.getRandom().nextFloat() < (corruption - 50) / 100.0f) {
                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 0, false, false));
            }
        }
        if (corruption >= CORRUPTION_MAX) {
            player.hurtServer(player.level(), player.damageSources().magic(), 1.0f);
            if (player.getRandom().nextFloat() < 0.10f) {
                endForm(player, id, true);
            }
        }
    }

    /**
     * Counts the anchor down only while Ink Form ticks run, since it is called from the passives.
     * On expiry it leaves a small burst if the spot's chunk is loaded. Otherwise it marks the
     * anchor once a second, drops it quietly if its dimension is gone, and skips visuals in
     * unloaded chunks.
     */
    private static void tickInkAnchor(ServerLevel currentLevel, ServerPlayer player, UUID id, long time) {
        Integer remaining = ANCHOR_REMAINING.get(id);
        if (remaining == null) {
            return;
        }
        if (remaining <= 1) {
            AnchorPoint anchor = ANCHORS.remove(id);
            ANCHOR_REMAINING.remove(id);
            if (anchor != null) {
                MinecraftServer server = currentLevel.getServer();
                ServerLevel anchorLevel = server == null ? null : server.getLevel(anchor.level());
                if (anchorLevel != null && anchorLevel.isLoaded(new BlockPos((int) anchor.x(), (int) anchor.y(), (int) anchor.z()))) {
                    spawnInkBurst(anchorLevel, new Vec3(anchor.x(), anchor.y(), anchor.z()), 10, 0.3);
                }
            }
            sendOverlay(player, "Ink Anchor faded");
            return;
        }
        ANCHOR_REMAINING.put(id, remaining - 1);
        AnchorPoint anchor = ANCHORS.get(id);
        if (anchor == null || time % 20L != 0L) {
            return;
        }
        MinecraftServer server = currentLevel.getServer();
        ServerLevel anchorLevel = server == null ? null : server.getLevel(anchor.level());
        if (anchorLevel == null) {
            ANCHORS.remove(id);
            ANCHOR_REMAINING.remove(id);
            return;
        }
        if (!anchorLevel.isLoaded(new BlockPos((int) anchor.x(), (int) anchor.y(), (int) anchor.z()))) {
            return;
        }
        anchorLevel.sendParticles(ParticleTypes.SQUID_INK, anchor.x(), anchor.y() + 0.2, anchor.z(),
                5, 0.20, 0.08, 0.20, 0.0);
        anchorLevel.sendParticles(ParticleTypes.SCULK_SOUL, anchor.x(), anchor.y() + 0.35, anchor.z(),
                2, 0.2, 0.2, 0.2, 0.01);
        if (time % 60L == 0L) {
            anchorLevel.playSound(null, anchor.x(), anchor.y(), anchor.z(), SoundEvents.BUBBLE_POP,
                    SoundSource.PLAYERS, 0.25f, 0.45f);
        }
    }

    /**
     * A missing advancement is skipped silently; the criterion name must match one in the
     * advancement's data.
     */
    private static void awardAdvancement(ServerPlayer player, Identifier id, String criterion) {
        AdvancementHolder advancement = player.level().getServer().getAdvancements().get(id);
        if (advancement != null) {
            player.getAdvancements().award(advancement, criterion);
        }
    }

    /**
     * Ends the channel in the Pocket, on a lost, dead or out-of-range target, or when the caster
     * looks away, and sends player targets to tickPlayerSinkTarget. Other targets get noPhysics,
     * mobs lose AI, and they are pushed down every 4 ticks and dropped a final 0.075 when
     * consumed: 60 base ticks give 15 steps of 0.012 plus 0.075, about 0.26 blocks. Finishing sets
     * the full cooldown, adds 12 base corruption and hands the target to finishInkIsolation.
     */
    private static void tickSinkChannel(ServerLevel level, ServerPlayer player, UUID id) {
        ChannelState state = SINK_CHANNELS.get(id);
        if (state == null) {
            return;
        }
        if (player.level().dimension().equals(POCKET_DIMENSION_KEY)) {
            stopSinkChannel(level, id);
            sendOverlay(player, "Sink severed by the Pocket");
            return;
        }
        Entity entity = level.getEntity(state.targetEntityId);
        double range = sinkRange(player);
        if (!(entity instanceof LivingEntity target) || !target.isAlive() || target.distanceToSqr(player) > range * range) {
            stopSinkChannel(level, id);
            sendOverlay(player, "Sink interrupted");
            return;
        }
        if (target.level().dimension().equals(POCKET_DIMENSION_KEY)) {
            stopSinkChannel(level, id);
            sendOverlay(player, "Sink severed by the Pocket");
            return;
        }
        if (!isFocusedOn(player, target, range)) {
            stopSinkChannel(level, id);
            sendOverlay(player, "Sink lost focus");
            return;
        }
        if (target instanceof ServerPlayer targetPlayer) {
            tickPlayerSinkTarget(level, player, targetPlayer, id, state);
            return;
        }
        state.ticks++;
        holdSinkControl(target);
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 2, false, false, true));
        target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, true));
        double sinkSpeed = sinkVerticalSpeed(player);
        // Setting velocity every tick keeps the target from moving off between the stepped
        // teleports.
        target.setDeltaMovement(0.0, -sinkSpeed, 0.0);
        if (state.ticks % SINK_VERTICAL_INTERVAL_TICKS == 0) {
            sinkEntityDown(target, sinkSpeed);
        }
        target.fallDistance = 0.0;
        target.hurtMarked = true;
        level.sendParticles(ParticleTypes.SQUID_INK, target.getX(), target.getY() + 0.15, target.getZ(),
                6, 0.35, 0.12, 0.35, -0.02);
        if (state.ticks >= sinkChannelTicks(player)) {
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 100, 4, false, false, true));
            target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 140, 0, false, false, true));
            target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100, 0, false, false, true));
            target.setDeltaMovement(Vec3.ZERO);
            sinkEntityDown(target, 0.075);
            target.fallDistance = 0.0;
            target.hurtMarked = true;
            spawnInkBurst(level, target.position(), 32, 0.8);
            level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.SQUID_SQUIRT, SoundSource.PLAYERS, 0.85f, 0.45f);
            // stopSinkChannel restores the target's physics and AI before any Pocket transfer in
            // finishInkIsolation.
            stopSinkChannel(level, id);
            SINK_COOLDOWNS.put(id, sinkCooldownTicks(player));
            addCorruption(id, corruptionCost(player, 12));
            PowerProgression.awardPowerXp(player, ModEffects.INK, target instanceof ServerPlayer ? 12 : 5);
            sendOverlay(player, "Ink Sink: Consumed");
            finishInkIsolation(player, target);
        }
    }

    /**
     * Player targets get no noPhysics or AI change; their velocity is zeroed every tick and they
     * are stepped down like mobs, without the final drop. Blindness starts after half the channel,
     * from tick 31 of 60, and the slowness amplifiers are higher than for mobs.
     */
    private static void tickPlayerSinkTarget(ServerLevel level, ServerPlayer caster, ServerPlayer target, UUID id, ChannelState state) {
        state.ticks++;
        target.setDeltaMovement(Vec3.ZERO);
        double sinkSpeed = sinkVerticalSpeed(caster);
        if (state.ticks % SINK_VERTICAL_INTERVAL_TICKS == 0) {
            sinkEntityDown(target, sinkSpeed);
        }
        target.fallDistance = 0.0;
        target.hurtMarked = true;
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 5, false, false, true));
        target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, true));
        int channelTicks = sinkChannelTicks(caster);
        if (state.ticks > channelTicks / 2) {
            target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 25, 0, false, false, true));
        }
        level.sendParticles(ParticleTypes.SQUID_INK, target.getX(), target.getY() + 0.05, target.getZ(),
                10, 0.45, 0.08, 0.45, 0.0);
        level.sendParticles(ParticleTypes.SCULK_SOUL, target.getX(), target.getY() + 0.45, target.getZ(),
                3, 0.35, 0.35, 0.35, 0.01);
        if (state.ticks % 20 == 0) {
            level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.BUBBLE_POP,
                    SoundSource.PLAYERS, 0.45f, 0.35f);
        }
        if (state.ticks >= channelTicks) {
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 100, 6, false, false, true));
            target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 140, 0, false, false, true));
            target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100, 0, false, false, true));
            target.setDeltaMovement(Vec3.ZERO);
            target.fallDistance = 0.0;
            target.hurtMarked = true;
            spawnInkBurst(level, target.position(), 36, 0.9);
            level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.SQUID_SQUIRT,
                    SoundSource.PLAYERS, 0.9f, 0.38f);
            stopSinkChannel(level, id);
            SINK_COOLDOWNS.put(id, sinkCooldownTicks(caster));
            addCorruption(id, corruptionCost(caster, 12));
            PowerProgression.awardPowerXp(caster, ModEffects.INK, 12);
            sendOverlay(caster, "Ink Sink: Player consumed");
            sendOverlay(target, "The Ink pulls you under");
            finishInkIsolation(caster, target);
        }
    }

    /**
     * Drag uses looser limits than sink: it breaks only beyond range times sqrt 1.5, about 9.2
     * blocks for a 7.5 range, and focus is tested at 1.25 times range. Each tick the target keeps
     * 30% of its horizontal and 45% of its vertical speed and gains a horizontal pull toward the
     * caster plus a small downward push.
     */
    private static void tickDragChannel(ServerLevel level, ServerPlayer player, UUID id) {
        ChannelState state = DRAG_CHANNELS.get(id);
        if (state == null) {
            return;
        }
        Entity entity = level.getEntity(state.targetEntityId);
        double range = dragRange(player);
        if (!(entity instanceof LivingEntity target) || !target.isAlive() || target.distanceToSqr(player) > range * range * 1.5) {
            DRAG_CHANNELS.remove(id);
            sendOverlay(player, "Drag interrupted");
            return;
        }
        if (!isFocusedOn(player, target, range * 1.25)) {
            DRAG_CHANNELS.remove(id);
            sendOverlay(player, "Drag lost focus");
            return;
        }
        state.ticks++;
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 5, false, false, true));
        double pullStrength = PowerProgression.hasNode(player, "ink.void_grip") ? 0.075 : 0.055;
        // The pull grows with distance: 5 blocks apart at strength 0.055 adds 0.275 blocks per
        // tick toward the caster, with y zeroed.
        Vec3 pull = player.position().subtract(target.position()).multiply(pullStrength, 0.0, pullStrength);
        target.setDeltaMovement(target.getDeltaMovement().multiply(0.30, 0.45, 0.30).add(pull.x, -0.035, pull.z));
        if (state.ticks % 16 == 0) {
            sinkEntityDown(target, 0.03);
        }
        target.hurtMarked = true;
        level.sendParticles(ParticleTypes.SQUID_INK, target.getX(), target.getY(), target.getZ(),
                6, 0.5, 0.1, 0.5, 0.02);
        // Completion costs 25 base corruption and the long drag cooldown.
        if (state.ticks >= dragChannelTicks(player)) {
            applyAbyssState(target);
            spawnInkBurst(level, target.position(), 48, 1.2);
            level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.GLOW_SQUID_SQUIRT,
                    SoundSource.PLAYERS, 0.95f, 0.4f);
            DRAG_CHANNELS.remove(id);
            DRAG_COOLDOWNS.put(id, dragCooldownTicks(player));
            addCorruption(id, corruptionCost(player, 25));
            PowerProgression.awardPowerXp(player, ModEffects.INK, target instanceof ServerPlayer ? 14 : 6);
            sendOverlay(player, "Ink Drag: Abyss");
            finishInkIsolation(player, target);
        }
    }

    /**
     * Shared finish for sink and drag: abyss effects, then a Pocket transfer when the caster has
     * ink.pocket_dimension.
     */
    private static void finishInkIsolation(ServerPlayer player, LivingEntity target) {
        applyAbyssState(target);
        if (PowerProgression.hasNode(player, "ink.pocket_dimension")) {
            dragIntoPocket(player, target);
        }
    }

    /**
     * Five effects for 140 ticks, with slowness at amplifier 3 and weakness at 1.
     */
    private static void applyAbyssState(LivingEntity target) {
        target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, ABYSS_DURATION_TICKS, 0, false, false, true));
        target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, ABYSS_DURATION_TICKS, 0, false, false, true));
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ABYSS_DURATION_TICKS, 3, false, false, true));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ABYSS_DURATION_TICKS, 1, false, false, true));
        target.addEffect(new MobEffectInstance(MobEffects.NAUSEA, ABYSS_DURATION_TICKS, 0, false, false, true));
    }

    /**
     * Sends the target into the caster's chamber as a captive. A target already held there only
     * has its timer reset to full, and coordinates are read before the teleport so the sound plays
     * where the target stood. The caster's own Pocket cooldown is set even though the caster stays
     * outside.
     */
    private static void dragIntoPocket(ServerPlayer player, LivingEntity target) {
        if (target == player) {
            return;
        }
        UUID ownerId = player.getUUID();
        UUID victimId = target.getUUID();
        // Reserves the owner's chamber position.
        getPocketRoomCenter(ownerId);
        if (POCKET_REMAINING.containsKey(victimId) && target.level().dimension().equals(POCKET_DIMENSION_KEY)) {
            POCKET_REMAINING.put(victimId, captiveDurationTicks(player));
            return;
        }
        double x = target.getX();
        double y = target.getY();
        double z = target.getZ();
        enterPocketDimension(target, false, player);
        POCKET_COOLDOWNS.put(ownerId, pocketCooldownTicks(player));
        player.level().playSound(null, x, y, z, SoundEvents.INK_SAC_USE, SoundSource.PLAYERS, 0.75f, 0.55f);
    }

    /**
     * Key of the damage type used while the Pocket decays an entity; inkPocketDamage resolves it
     * through the entity's damageSources.
     */
    private static final net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> INK_POCKET_DAMAGE =
        net.minecraft.resources.ResourceKey.create(
            net.minecraft.core.registries.Registries.DAMAGE_TYPE,
            Identifier.fromNamespaceAndPath("compoundvmod", "ink_pocket"));

    private static net.minecraft.world.damagesource.DamageSource inkPocketDamage(LivingEntity living) {
        return living.damageSources().source(INK_POCKET_DAMAGE);
    }

    /**
     * Called each tick while a timer sits at 0: darkness and slowness are refreshed every tick,
     * while 2 damage lands only when game time is a multiple of 20, once a second.
     */
    private static void applyPocketDecay(LivingEntity living, UUID id) {
        living.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0, false, false, true));
        living.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 2, false, false, true));
        if (living.level().getGameTime() % 20L == 0L && living.level() instanceof ServerLevel serverLevel) {
            living.hurtServer(serverLevel, inkPocketDamage(living), 2.0f);
            if (living instanceof ServerPlayer player) {
                sendOverlay(player, "The Pocket is consuming you");
            }
        }
    }

    /**
     * Turning the skin off ignores the duration argument.
     */
    private static void setInkSkinState(ServerPlayer player, boolean active) {
        setInkSkinState(player, active, FORM_DURATION_TICKS);
    }

    private static void setInkSkinState(ServerPlayer player, boolean active, int formDurationTicks) {
        if (player == null) {
            return;
        }
        if (active) {
            // The effect lasts 20 ticks past the form countdown, so it outlasts it by a second and
            // is removed by endForm rather than expiring.
            player.addEffect(new MobEffectInstance(ModEffects.INK_FORM, formDurationTicks + 20, 0, false, true, true));
        } else {
            player.removeEffect(ModEffects.INK_FORM);
        }
        // Every change is broadcast to all players whose client accepts the payload, this player
        // included.
        syncInkForm(player, active);
    }

    private static void syncInkForm(ServerPlayer player, boolean active) {
        InkFormSyncPayload payload = new InkFormSyncPayload(player.getUUID(), active);
        for (ServerPlayer viewer : player.level().getServer().getPlayerList().getPlayers()) {
            if (ServerPlayNetworking.canSend(viewer, InkFormSyncPayload.TYPE)) {
                ServerPlayNetworking.send(viewer, payload);
            }
        }
    }

    /**
     * Moves the target down by a direct position teleport and zeroes motion and fall distance so
     * the step is not undone by momentum or turned into fall damage.
     */
    private static void sinkEntityDown(LivingEntity target, double amount) {
        target.teleportTo(target.getX(), target.getY() - amount, target.getZ());
        target.setDeltaMovement(Vec3.ZERO);
        target.fallDistance = 0.0;
        target.hurtMarked = true;
    }

    /**
     * Saves the original flags only the first time; a second sink of the same target keeps the
     * first saved values.
     */
    private static void startSinkControl(LivingEntity target) {
        int id = target.getId();
        SINK_TARGET_NO_PHYSICS.putIfAbsent(id, target.noPhysics);
        target.noPhysics = true;
        if (target instanceof Mob mob) {
            SINK_TARGET_NO_AI.putIfAbsent(id, mob.isNoAi());
            mob.getNavigation().stop();
            mob.setNoAi(true);
        }
    }

    /**
     * Forces the suspended state again every tick in case something turned AI or physics back on;
     * the saved originals are left alone.
     */
    private static void holdSinkControl(LivingEntity target) {
        target.noPhysics = true;
        if (target instanceof Mob mob) {
            mob.getNavigation().stop();
            if (!mob.isNoAi()) {
                mob.setNoAi(true);
            }
        }
    }

    /**
     * Removing the channel first means isChannelTarget stops shielding the target as its flags are
     * restored.
     */
    private static void stopSinkChannel(ServerLevel level, UUID casterId) {
        ChannelState state = SINK_CHANNELS.remove(casterId);
        if (state == null) {
            return;
        }
        restoreSinkControl(level, state.targetEntityId);
    }

    /**
     * Searches every level because the target may have moved. Saved flags are removed even when
     * the entity is gone, so stale ids do not linger.
     */
    private static void restoreSinkControl(ServerLevel level, int targetEntityId) {
        Entity entity = findEntityByIdInAnyLevel(level, targetEntityId);
        Boolean noPhysics = SINK_TARGET_NO_PHYSICS.remove(targetEntityId);
        if (entity instanceof LivingEntity living && noPhysics != null) {
            living.noPhysics = noPhysics;
        }
        Boolean noAi = SINK_TARGET_NO_AI.remove(targetEntityId);
        if (entity instanceof Mob mob && noAi != null) {
            mob.setNoAi(noAi);
        }
    }

    /**
     * Tries the given level first, then every level on the server, returning null when none holds
     * the id.
     */
    private static Entity findEntityByIdInAnyLevel(ServerLevel level, int targetEntityId) {
        Entity entity = level.getEntity(targetEntityId);
        if (entity != null) {
            return entity;
        }
        MinecraftServer server = level.getServer();
        if (server == null) {
            return null;
        }
        for (ServerLevel serverLevel : server.getAllLevels()) {
            entity = serverLevel.getEntity(targetEntityId);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Linear scan of both channel maps, run for every damage event the filter sees.
     */
    private static boolean isChannelTarget(LivingEntity entity) {
        int entityId = entity.getId();
        for (ChannelState state : List.copyOf(SINK_CHANNELS.values())) {
            if (state.targetEntityId == entityId) {
                return true;
            }
        }
        for (ChannelState state : List.copyOf(DRAG_CHANNELS.values())) {
            if (state.targetEntityId == entityId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Caps at CORRUPTION_MAX and restarts the decay delay, so decay waits 60 ticks after every
     * gain; 95 + 12 stores 100.
     */
    private static void addCorruption(UUID id, int amount) {
        int next = Math.min(CORRUPTION_MAX, CORRUPTION.getOrDefault(id, 0) + amount);
        CORRUPTION.put(id, next);
        CORRUPTION_DECAY_TICKS.put(id, CORRUPTION_DECAY_INTERVAL);
    }

    public static int getCorruption(ServerPlayer player) {
        return CORRUPTION.getOrDefault(player.getUUID(), 0);
    }

    /**
     * With corruption 3 and no new gains, a point is lost every 60 ticks and after 180 ticks both
     * entries are removed.
     */
    private static void tickCorruptionDecay(UUID id) {
        if (!CORRUPTION.containsKey(id)) {
            return;
        }
        int t = CORRUPTION_DECAY_TICKS.getOrDefault(id, 0) - 1;
        if (t <= 0) {
            int next = CORRUPTION.get(id) - 1;
            if (next <= 0) {
                CORRUPTION.remove(id);
                CORRUPTION_DECAY_TICKS.remove(id);
            } else {
                CORRUPTION.put(id, next);
                CORRUPTION_DECAY_TICKS.put(id, CORRUPTION_DECAY_INTERVAL);
            }
        } else {
            CORRUPTION_DECAY_TICKS.put(id, t);
        }
    }

    /**
     * Picks the living entity within range whose center is closest to the line of sight. The score
     * is the cosine between the look vector and the direction to the target's mid-height; it must
     * exceed 0.85, about 32 degrees off-axis, and the sight ray must hit the target's box grown by
     * 0.4. Among those the highest cosine wins, not the nearest entity.
     */
    private static LivingEntity findLookedAt(ServerPlayer player, double range) {
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 end = start.add(look.scale(range));
        // A cheap box swept along the look direction filters candidates before the dot product and
        // ray test.
        AABB box = player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0);
        LivingEntity best = null;
        double bestScore = 0.85;
        for (LivingEntity entity : player.level().getEntities(
                net.minecraft.world.level.entity.EntityTypeTest.forClass(LivingEntity.class),
                e -> e != player && e.isAlive() && e.distanceToSqr(player) <= range * range)) {
            if (!entity.getBoundingBox().intersects(box)) {
                continue;
            }
            Vec3 toTarget = entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0).subtract(start);
            double score = look.dot(toTarget.normalize());
            if (score > bestScore && entity.getBoundingBox().inflate(0.4).clip(start, end).isPresent()) {
                bestScore = score;
                best = entity;
            }
        }
        return best;
    }

    /**
     * Runs the targeting again each tick, so another entity more central in view breaks focus even
     * if the target is still visible.
     */
    private static boolean isFocusedOn(ServerPlayer player, LivingEntity target, double range) {
        LivingEntity focused = findLookedAt(player, range);
        return focused != null && focused.getId() == target.getId();
    }

    /**
     * Counts both magic and indirect magic; the Ink Form filter only reaches this after letting
     * through magic with no attacking entity.
     */
    private static boolean isPoison(DamageSource source) {
        return source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC);
    }

    /**
     * Soul particles use half the count, so 36 ink go with 18 soul; both spawn 0.5 above the given
     * position.
     */
    private static void spawnInkBurst(ServerLevel level, Vec3 pos, int count, double spread) {
        level.sendParticles(ParticleTypes.SQUID_INK, pos.x, pos.y + 0.5, pos.z,
                count, spread, spread * 0.6, spread, 0.05);
        level.sendParticles(ParticleTypes.SCULK_SOUL, pos.x, pos.y + 0.5, pos.z,
                count / 2, spread * 0.7, spread * 0.4, spread * 0.7, 0.02);
    }

    /**
     * copy() yields a mutable component so the gray style can be applied.
     */
    private static void sendOverlay(ServerPlayer player, String text) {
        player.sendOverlayMessage(inkOverlayText(text).copy().withStyle(ChatFormatting.GRAY));
    }

    /**
     * The English text is the lookup key and must match a case exactly; a new message needs its
     * own case and translation key, or it falls to dynamicInkOverlayText and, failing that, shows
     * as untranslated literal text.
     */
    private static Component inkOverlayText(String text) {
        return switch (text) {
            case "Sink interrupted" -> Component.translatable("compoundvmod.ink.overlay.sink_interrupted");
            case "Powers are sealed in the Pocket" -> Component.translatable("compoundvmod.ink.overlay.powers_sealed");
            case "Ink Anchor: too far" -> Component.translatable("compoundvmod.ink.overlay.anchor_too_far");
            case "Ink Anchor collapsed" -> Component.translatable("compoundvmod.ink.overlay.anchor_collapsed");
            case "Ink Anchor: Recalled" -> Component.translatable("compoundvmod.ink.overlay.anchor_recalled");
            case "Ink Form Collapsed: Returning" -> Component.translatable("compoundvmod.ink.overlay.form_collapsed_returning");
            case "Ink Form Sealed: Returning" -> Component.translatable("compoundvmod.ink.overlay.form_sealed_returning");
            case "Ink Form: Receding" -> Component.translatable("compoundvmod.ink.overlay.form_receding");
            case "Ink Form: Sealed" -> Component.translatable("compoundvmod.ink.overlay.form_sealed");
            case "Ink Sink cannot bind inside the Pocket" -> Component.translatable("compoundvmod.ink.overlay.sink_pocket_blocked");
            case "Ink Sink: No target" -> Component.translatable("compoundvmod.ink.overlay.sink_no_target");
            case "Sinking..." -> Component.translatable("compoundvmod.ink.overlay.sinking");
            case "Sink released" -> Component.translatable("compoundvmod.ink.overlay.sink_released");
            case "Pocket Dimension unavailable" -> Component.translatable("compoundvmod.ink.overlay.pocket_unavailable");
            case "Pocket Dimension" -> Component.translatable("compoundvmod.ink.overlay.pocket_dimension");
            case "Dragged into the Pocket Dimension" -> Component.translatable("compoundvmod.ink.overlay.dragged_into_pocket");
            case "Target trapped in the Pocket Dimension" -> Component.translatable("compoundvmod.ink.overlay.target_trapped");
            case "Return point lost: sent to world spawn" -> Component.translatable("compoundvmod.ink.overlay.return_lost");
            case "Returned" -> Component.translatable("compoundvmod.ink.overlay.returned");
            case "Ink Drag: No target" -> Component.translatable("compoundvmod.ink.overlay.drag_no_target");
            case "Dragging..." -> Component.translatable("compoundvmod.ink.overlay.dragging");
            case "Pocket stabilized" -> Component.translatable("compoundvmod.ink.overlay.pocket_stabilized");
            case "The Ink burns under the sun" -> Component.translatable("compoundvmod.ink.overlay.sun_burn");
            case "Ink Anchor faded" -> Component.translatable("compoundvmod.ink.overlay.anchor_faded");
            case "Sink severed by the Pocket" -> Component.translatable("compoundvmod.ink.overlay.sink_severed");
            case "Sink lost focus" -> Component.translatable("compoundvmod.ink.overlay.sink_lost_focus");
            case "Ink Sink: Consumed" -> Component.translatable("compoundvmod.ink.overlay.sink_consumed");
            case "Drag interrupted" -> Component.translatable("compoundvmod.ink.overlay.drag_interrupted");
            case "Drag lost focus" -> Component.translatable("compoundvmod.ink.overlay.drag_lost_focus");
            case "Ink Drag: Abyss" -> Component.translatable("compoundvmod.ink.overlay.drag_abyss");
            case "The Pocket is consuming you" -> Component.translatable("compoundvmod.ink.overlay.pocket_consuming");
            case "The Pocket rejects block breaking" -> Component.translatable("compoundvmod.ink.overlay.pocket_rejects_breaking");
            case "Ink Sink: Player consumed" -> Component.translatable("compoundvmod.ink.overlay.sink_player_consumed");
            case "The Ink pulls you under" -> Component.translatable("compoundvmod.ink.overlay.ink_pulls_under");
            default -> dynamicInkOverlayText(text);
        };
    }

    /**
     * Parses the messages that carry a number: the prefix and trailing "s" are cut and the rest
     * becomes the translation argument, so "Escape: 30s" passes "30". The anchor range and set
     * texts keep everything after the prefix, such as "14/12" or "12 blocks".
     */
    private static Component dynamicInkOverlayText(String text) {
        if (text.startsWith("Ink Form cooldown: ") && text.endsWith("s")) {
            return Component.translatable("compoundvmod.ink.overlay.form_cooldown", text.substring("Ink Form cooldown: ".length(), text.length() - 1));
        }
        if (text.startsWith("Ink Form: ") && text.endsWith("s")) {
            return Component.translatable("compoundvmod.ink.overlay.form_time", text.substring("Ink Form: ".length(), text.length() - 1));
        }
        if (text.startsWith("Ink Anchor cooldown: ") && text.endsWith("s")) {
            return Component.translatable("compoundvmod.ink.overlay.anchor_cooldown", text.substring("Ink Anchor cooldown: ".length(), text.length() - 1));
        }
        if (text.startsWith("Ink Anchor range: ")) {
            return Component.translatable("compoundvmod.ink.overlay.anchor_range", text.substring("Ink Anchor range: ".length()));
        }
        if (text.startsWith("Ink Anchor set: ")) {
            return Component.translatable("compoundvmod.ink.overlay.anchor_set", text.substring("Ink Anchor set: ".length()));
        }
        if (text.startsWith("Escape: ") && text.endsWith("s")) {
            return Component.translatable("compoundvmod.ink.overlay.escape", text.substring("Escape: ".length(), text.length() - 1));
        }
        return Component.literal(text);
    }

    /**
     * An entry at 1 is removed rather than stored as 0, so a cooldown of 40 ends on its 40th tick
     * and presence alone means active.
     */
    private static void tickCooldown(Map<UUID, Integer> map, UUID id) {
        Integer t = map.get(id);
        if (t == null) {
            return;
        }
        if (t <= 1) {
            map.remove(id);
        } else {
            map.put(id, t - 1);
        }
    }

    /**
     * Clears every UUID-keyed entry for the player except LAST_WORLD_RETURN and the chamber
     * center, without teleporting. hadForm also counts a lingering INK_FORM effect with no map
     * entry, so that effect is removed and a sync sent too.
     */
    private static void clearAll(ServerPlayer player) {
        UUID id = player.getUUID();
        boolean hadForm = FORM_REMAINING.remove(id) != null || player.hasEffect(ModEffects.INK_FORM);
        FORM_COOLDOWNS.remove(id);
        SINK_COOLDOWNS.remove(id);
        POCKET_COOLDOWNS.remove(id);
        ANCHOR_COOLDOWNS.remove(id);
        POCKET_REMAINING.remove(id);
        POCKET_EXIT_GRACE.remove(id);
        POCKET_RETURN.remove(id);
        POCKET_EXIT_POS.remove(id);
        SELF_CAST_POCKET.remove(id);
        ANCHORS.remove(id);
        ANCHOR_REMAINING.remove(id);
        DRAG_COOLDOWNS.remove(id);
        stopSinkChannel(player.level(), id);
        DRAG_CHANNELS.remove(id);
        CORRUPTION.remove(id);
        CORRUPTION_DECAY_TICKS.remove(id);
        SUNLIGHT_WARNED.remove(id);
        if (hadForm) {
            setInkSkinState(player, false);
        }
    }

    /**
     * Drops only the stay's bookkeeping without moving anyone; LAST_WORLD_RETURN stays for later
     * exits.
     */
    private static void clearPocketState(UUID id) {
        POCKET_REMAINING.remove(id);
        POCKET_EXIT_GRACE.remove(id);
        POCKET_RETURN.remove(id);
        POCKET_EXIT_POS.remove(id);
        SELF_CAST_POCKET.remove(id);
    }

    /**
     * The first call for an owner computes and caches the center; later calls return the same
     * position.
     */
    private static BlockPos getPocketRoomCenter(UUID ownerId) {
        return POCKET_ROOM_CENTERS.computeIfAbsent(ownerId, InkPowerHandler::createPocketRoomCenter);
    }

    /**
     * Maps the UUID hash onto a 128 by 128 grid of cells 256 blocks apart at y 80, far wider than
     * a 37-block chamber. Hash 300 gives gridX 44 and gridZ floorMod(2, 128) = 2, so (11264, 80,
     * 512); hash -1 gives gridX 127 and gridZ 0, so (32512, 80, 0).
     */
    private static BlockPos createPocketRoomCenter(UUID ownerId) {
        int hash = ownerId.hashCode();
        int gridX = Math.floorMod(hash, 128);
        int gridZ = Math.floorMod(hash / 128, 128);
        int spacing = 256;
        int x = gridX * spacing;
        int z = gridZ * spacing;
        return new BlockPos(x, 80, z);
    }

    /**
     * Runs on disconnect. Anyone in the Pocket or holding Pocket state is returned, and anyone
     * still in the Pocket after that goes to overworld spawn; clearAll then wipes all state and
     * removes the form skin.
     */
    private static void restoreNormalOnLeave(ServerPlayer player) {
        UUID id = player.getUUID();
        if (player.level().dimension().equals(POCKET_DIMENSION_KEY) || POCKET_REMAINING.containsKey(id)) {
            exitPocketDimension(player, id);
            if (player.level().dimension().equals(POCKET_DIMENSION_KEY)) {
                teleportToOverworldSpawn(player);
            }
        }
        clearAll(player);
    }

    /**
     * Sends the player onto the top motion-blocking, non-leaf block at the overworld respawn
     * position, centered on it.
     */
    private static void teleportToOverworldSpawn(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        ServerLevel overworld = server == null ? null : server.getLevel(Level.OVERWORLD);
        if (overworld == null) {
            return;
        }
        BlockPos spawn = overworld.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                overworld.getRespawnData().pos());
        player.teleportTo(overworld, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5,
                Collections.emptySet(), player.getYRot(), player.getXRot(), false);
    }

    /**
     * Exit for non-player captives. Unlike the player overload it has no world-spawn fallback:
     * without a return point, a server or a loaded target dimension, the exit bookkeeping is
     * cleared and the entity stays where it is. POCKET_REMAINING is not touched here; callers
     * remove it first.
     */
    private static void exitPocketDimension(LivingEntity entity, UUID id) {
        ReturnPoint ret = POCKET_RETURN.remove(id);
        MinecraftServer server = entity.level().getServer();
        if (ret == null || server == null) {
            POCKET_EXIT_GRACE.remove(id);
            POCKET_EXIT_POS.remove(id);
            SELF_CAST_POCKET.remove(id);
            return;
        }
        ServerLevel target = server.getLevel(ret.level());
        if (target == null) {
            POCKET_EXIT_GRACE.remove(id);
            POCKET_EXIT_POS.remove(id);
            SELF_CAST_POCKET.remove(id);
            return;
        }
        if (entity.level() instanceof ServerLevel current) {
            spawnInkBurst(current, entity.position(), 18, 0.6);
        }
        entity.teleportTo(target, ret.x(), ret.y(), ret.z(), Collections.emptySet(), ret.yaw(), ret.pitch(), false);
        spawnInkBurst(target, new Vec3(ret.x(), ret.y(), ret.z()), 24, 0.8);
        POCKET_EXIT_GRACE.remove(id);
        POCKET_EXIT_POS.remove(id);
        SELF_CAST_POCKET.remove(id);
    }
}
