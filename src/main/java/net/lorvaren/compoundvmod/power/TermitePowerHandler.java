/*
 * Runs a status-effect power that lets a player shrink, bite, and crawl into a living host, then
 * fight from inside an organ room generated in a separate dimension. Fabric events drive it: a
 * per-level end tick advances shrunken players and body visits, a damage hook and a block-break
 * hook react to the shrunken or inside player, and disconnect and respawn reset everything.
 * Per-player state lives in static maps keyed by the termite's UUID. Entering a body fills the
 * return point, room center, host link and health snapshot, and only after a successful teleport
 * the visit record itself; exitBody or clear empties them again. Damage dealt inside the room
 * reaches the host directly when it can be resolved, or is queued and applied once the host is
 * found again.
 */
package net.lorvaren.compoundvmod.power;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.lorvaren.compoundvmod.block.ModBlocks;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.progression.GenericNodePerks;
import net.lorvaren.compoundvmod.sound.ModSounds;
import net.minecraft.ChatFormatting;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TermitePowerHandler {
    /**
     * Dimension that holds every body room; isInsideBody and the block-break hook compare against
     * it, and enterBody aborts with a message when the server has no level under this key.
     */
    public static final ResourceKey<Level> BODY_DIMENSION_KEY = ResourceKey.create(
            Registries.DIMENSION, Identifier.fromNamespaceAndPath("compoundvmod", "termite_body"));

    private static final double NORMAL_SCALE = 1.0D;

    /**
     * Base value written to the scale attribute while micro; a default player box of 0.6 by 1.8
     * becomes about 0.084 by 0.252, which is what checkStepCrush measures steppers against.
     */
    private static final double MICRO_SCALE = 0.14D;
    /**
     * Cooldowns and durations are in game ticks at 20 per second, so a bite waits 80 ticks (4 s),
     * entering waits 360 ticks (18 s) and a visit lasts 600 ticks (30 s).
     */
    private static final int BITE_COOLDOWN_TICKS = 20 * 4;
    private static final int STOMP_COOLDOWN_TICKS = 12;
    private static final int ENTER_COOLDOWN_TICKS = 20 * 18;
    private static final int BODY_DURATION_TICKS = 20 * 30;
    /**
     * A flood counts down 280 ticks and may raise its surface by one block each 10 ticks; see
     * tickBloodFlood.
     */
    private static final int BLOOD_FLOOD_TICKS = 14 * 20;
    private static final int BLOOD_FLOOD_STEP_TICKS = 10;
    private static final double ATTACK_RANGE = 2.75D;
    /**
     * Reach of the look ray that microBite casts; body entry uses its own 4 block reach.
     */
    private static final double BITE_RANGE = 1.45D;

    /**
     * UUIDs of termites currently shrunk; every map below is also keyed by the termite's UUID,
     * never by the host's.
     */
    private static final Set<UUID> MICRO = new HashSet<>();
    /**
     * Game time at which the next bite, stomp check or entry is allowed; a missing entry reads as
     * 0, so the action is ready.
     */
    private static final Map<UUID, Long> BITE_COOLDOWN = new HashMap<>();
    private static final Map<UUID, Long> STOMP_COOLDOWN = new HashMap<>();
    private static final Map<UUID, Long> ENTER_COOLDOWN = new HashMap<>();
    /**
     * Present only after a teleport into the body dimension succeeded; isInsideBody needs this
     * entry and the player to be in that dimension.
     */
    private static final Map<UUID, BodyState> BODY_STATES = new HashMap<>();
    /**
     * Where the termite stood before entering, used by exitBody when the host cannot be found.
     */
    private static final Map<UUID, ReturnPoint> BODY_RETURN = new HashMap<>();
    private static final Map<UUID, BlockPos> BODY_CENTERS = new HashMap<>();
    /**
     * Last resolved host object, reused by findTarget while its UUID matches and it is alive.
     */
    private static final Map<UUID, LivingEntity> BODY_TARGETS = new HashMap<>();
    /**
     * Remaining ticks of an active vomit-rain episode.
     */
    private static final Map<UUID, Integer> BODY_VOMIT_RAIN = new HashMap<>();
    /**
     * Host health last seen or estimated; it drives the health overlay when the host is out of
     * reach, and a value of zero or less triggers the blood flood.
     */
    private static final Map<UUID, HealthSnapshot> BODY_HEALTH = new HashMap<>();
    /**
     * Damage dealt to tissue while the host could not be resolved, applied in one hit by
     * applyPendingBodyDamage later.
     */
    private static final Map<UUID, Float> BODY_PENDING_DAMAGE = new HashMap<>();
    /**
     * Game time after which the next forced rupture may fire; it is set before the rupture
     * resolves its target, so a rupture on a lost host still spends the cooldown.
     */
    private static final Map<UUID, Long> RUPTURE_READY_AT = new HashMap<>();
    /**
     * Base rupture cooldown of 70 ticks (3.5 s), passed through GenericNodePerks.scaleCooldown
     * before use.
     */
    private static final int RUPTURE_COOLDOWN_TICKS = 70;
    /**
     * Active flood per termite; its presence switches the lost-host overlay to the flood message
     * and keeps startBloodFlood from restarting it.
     */
    private static final Map<UUID, BloodFloodState> BODY_FLOODS = new HashMap<>();

    private TermitePowerHandler() {
    }

    /**
     * Must be called once during mod setup; nothing here ticks or reacts until these listeners
     * exist.
     */
    public static void register() {
        ServerTickEvents.END_LEVEL_TICK.register(TermitePowerHandler::tickLevel);
        // Always returns true, so damage is never cancelled; the hook only tells a shrunken player
        // when a blow of 2 or more had a living attacker or direct entity.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (entity instanceof ServerPlayer player && isMicro(player) && amount >= 2.0F) {
                Entity attacker = source.getEntity();
                boolean crushing = attacker instanceof LivingEntity || source.getDirectEntity() instanceof LivingEntity;
                if (crushing) {
                    sendOverlay(player, Component.translatable("compoundvmod.termite.crushed").withStyle(ChatFormatting.RED));
                }
            }
            return true;
        });

        // Returning false cancels the break. Outside the body dimension every break is allowed;
        // inside it only body-tissue blocks away from the outer shell can be broken, and each one
        // hurts the host.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) -> {
            if (!(player instanceof ServerPlayer serverPlayer) || !(level instanceof ServerLevel serverLevel)) {
                return true;
            }

            if (!serverLevel.dimension().equals(BODY_DIMENSION_KEY)) {
                return true;
            }

            BodyState bodyState = BODY_STATES.get(serverPlayer.getUUID());
            // A player in the body dimension without a visit record cannot break anything there.
            if (bodyState == null) {
                return false;
            }

            // The shell check runs before the tissue check because the shell is filled with flesh,
            // which also counts as tissue.
            if (isOuterBodyShell(serverPlayer, pos, bodyState)) {
                sendOverlay(serverPlayer, Component.translatable("compoundvmod.termite.body_hard_tissue").withStyle(ChatFormatting.DARK_RED));
                serverLevel.playSound(null, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, SoundEvents.SLIME_BLOCK_BREAK, SoundSource.PLAYERS, 0.35F, 0.45F);
                return false;
            }

            if (isBodyTissue(state)) {
                // Each tissue block is worth 2 damage; damageBodyTarget rate-limits real hits
                // through breakDamageTicks, but the block breaks regardless.
                damageBodyTarget(serverPlayer, bodyState, 2.0F, true);
                serverLevel.playSound(null, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, SoundEvents.SLIME_BLOCK_BREAK, SoundSource.PLAYERS, 0.7F, 0.55F);
                serverLevel.sendParticles(ParticleTypes.DAMAGE_INDICATOR, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, 6, 0.18D, 0.18D, 0.18D, 0.01D);
                return true;
            }

            // Shroomlight, honey, redstone, stained glass and any other non-tissue block is
            // refused.
            sendOverlay(serverPlayer, Component.translatable("compoundvmod.termite.body_hard_tissue").withStyle(ChatFormatting.DARK_RED));
            return false;
        });

        // clear runs exitBody for a player still inside a body, so they are moved out and the host
        // chunk is released.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clear(handler.player));
        // Both player objects share one UUID, so the first call empties the maps and the second
        // resets the scale on the new entity.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            clear(oldPlayer);
            clear(newPlayer);
        });
    }

    /**
     * One key serves two roles: inside a body it triggers a forced rupture, otherwise it flips
     * between micro and normal size.
     */
    public static void toggleMicro(ServerPlayer player) {
        if (!hasTermite(player) || powersBlocked(player)) {
            return;
        }

        if (isInsideBody(player)) {
            forceGrowthRupture(player);
            return;
        }

        if (isMicro(player)) {
            setMicro(player, false);
            sendOverlay(player, Component.translatable("compoundvmod.termite.normal").withStyle(ChatFormatting.GRAY));
        } else {
            setMicro(player, true);
            sendOverlay(player, Component.translatable("compoundvmod.termite.micro").withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * Requires micro size and an expired bite cooldown; the cooldown is charged only after a hit
     * lands.
     */
    public static void microBite(ServerPlayer player) {
        if (!hasTermite(player) || powersBlocked(player) || isInsideBody(player)) {
            return;
        }

        if (!isMicro(player)) {
            sendOverlay(player, Component.translatable("compoundvmod.termite.need_micro").withStyle(ChatFormatting.GRAY));
            return;
        }

        ServerLevel level = (ServerLevel) player.level();
        long now = level.getGameTime();
        long readyAt = BITE_COOLDOWN.getOrDefault(player.getUUID(), 0L);
        if (readyAt > now) {
            // Remaining time is rounded up to whole seconds: 25 ticks left shows 2.
            sendOverlay(player, Component.translatable("compoundvmod.termite.cooldown",
                    (int) Math.ceil((readyAt - now) / 20.0D)).withStyle(ChatFormatting.GRAY));
            return;
        }

        LivingEntity target = findLookTarget(player, BITE_RANGE);
        if (target == null || target == player || !target.isAlive()) {
            sendOverlay(player, Component.translatable("compoundvmod.termite.no_target").withStyle(ChatFormatting.GRAY));
            return;
        }

        if (!(target.level() instanceof ServerLevel targetLevel)) {
            return;
        }

        // Players take 1.5 and other entities 4, then slowness II for 5 s, weakness for 3 s and
        // poison for 2 s.
        float damage = target instanceof ServerPlayer ? 1.5F : 4.0F;
        target.hurtServer(targetLevel, player.damageSources().playerAttack(player), damage);
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 100, 1, false, true, true));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0, false, true, true));
        target.addEffect(new MobEffectInstance(MobEffects.POISON, 40, 0, false, true, true));

        level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.SILVERFISH_HURT, SoundSource.PLAYERS, 0.9F, 1.45F);
        spawnMicroParticles(level, target.position().add(0.0D, 0.15D, 0.0D), 18);
        BITE_COOLDOWN.put(player.getUUID(), now + BITE_COOLDOWN_TICKS);
        sendOverlay(player, Component.translatable("compoundvmod.termite.ankle_bite").withStyle(ChatFormatting.GOLD));
    }

    /**
     * Attack input while small is routed to body entry.
     */
    public static void microAttack(ServerPlayer player) {
        enterBody(player);
    }

    /**
     * Acts as a toggle: when already inside, the call exits without damage. Entry requires the
     * entry cooldown to have passed, micro size, a living target within 4 blocks and a loaded body
     * dimension, checked in that order.
     */
    public static void enterBody(ServerPlayer player) {
        if (!hasTermite(player) || powersBlocked(player)) {
            return;
        }

        if (isInsideBody(player)) {
            sendOverlay(player, Component.translatable("compoundvmod.termite.body_safe_exit").withStyle(ChatFormatting.GRAY));
            exitBody(player, false);
            return;
        }

        ServerLevel level = (ServerLevel) player.level();
        long now = level.getGameTime();
        long readyAt = ENTER_COOLDOWN.getOrDefault(player.getUUID(), 0L);

        if (readyAt > now) {
            sendOverlay(player, Component.translatable("compoundvmod.termite.cooldown",
                    (int) Math.ceil((readyAt - now) / 20.0D)).withStyle(ChatFormatting.GRAY));
            return;
        }

        if (!isMicro(player)) {
            sendOverlay(player, Component.translatable("compoundvmod.termite.need_micro").withStyle(ChatFormatting.GRAY));
            return;
        }

        LivingEntity target = findBodyEntryTarget(player);
        if (target == null || target == player || !target.isAlive()) {
            sendOverlay(player, Component.translatable("compoundvmod.termite.no_target").withStyle(ChatFormatting.GRAY));
            return;
        }

        if (!(target.level() instanceof ServerLevel targetLevel)) {
            return;
        }

        MinecraftServer server = level.getServer();
        if (server == null) {
            return;
        }

        ServerLevel body = server.getLevel(BODY_DIMENSION_KEY);
        if (body == null) {
            sendOverlay(player, Component.literal("Termite body dimension is missing").withStyle(ChatFormatting.RED));
            return;
        }

        UUID playerId = player.getUUID();
        // Region, return point and room center are fixed before any state is written, so a failed
        // teleport has nothing else to undo.
        BodyRegion region = pickBodyRegion(player, target);
        ReturnPoint returnPoint = new ReturnPoint(level.dimension(), player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        // The same termite and host in the same region always map to the same room cell; see
        // bodyCenterFor.
        BlockPos center = bodyCenterFor(playerId, target.getUUID(), region);

        ChunkPos targetChunk = target.chunkPosition();
        // The host's chunk is force-loaded while the termite is away so the host stays loaded;
        // exitBody, clear and the failed-teleport branch below release it.
        forceTargetChunk(targetLevel, targetChunk.x(), targetChunk.z(), true);
        BODY_RETURN.put(playerId, returnPoint);
        BODY_CENTERS.put(playerId, center);
        BODY_TARGETS.put(playerId, target);
        BODY_HEALTH.put(playerId, new HealthSnapshot(target.getHealth(), target.getMaxHealth()));
        // Pending damage and floods left from an earlier visit are dropped before the new room
        // exists.
        BODY_PENDING_DAMAGE.remove(playerId);
        BODY_FLOODS.remove(playerId);
        // The random variant, 0 to 99999, shifts the block patterns so repeated visits to one cell
        // look different.
        buildBodyRoom(body, center, region, player.getRandom().nextInt(100000));

        level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.SILVERFISH_AMBIENT, SoundSource.PLAYERS, 0.95F, 1.85F);
        spawnMicroParticles(level, target.position().add(0.0D, target.getBbHeight() * 0.45D, 0.0D), 52);

        // Lands on the center block, just above the spawn pad.
        player.teleportTo(body, center.getX() + 0.5D, center.getY() + 0.05D, center.getZ() + 0.5D, Collections.emptySet(), player.getYRot(), player.getXRot(), false);
        // If the teleport did not land in the body dimension, every entry written above is
        // removed, the chunk is released and the player keeps micro size.
        if (!player.level().dimension().equals(BODY_DIMENSION_KEY)) {
            forceTargetChunk(targetLevel, targetChunk.x(), targetChunk.z(), false);
            BODY_RETURN.remove(playerId);
            BODY_CENTERS.remove(playerId);
            BODY_TARGETS.remove(playerId);
            BODY_STATES.remove(playerId);
            BODY_HEALTH.remove(playerId);
            BODY_PENDING_DAMAGE.remove(playerId);
            BODY_FLOODS.remove(playerId);
            applyScale(player, MICRO_SCALE);
            player.refreshDimensions();
            sendOverlay(player, Component.translatable("compoundvmod.termite.enter_failed").withStyle(ChatFormatting.RED));
            return;
        }
        // Inside the room the player is full size; leaving later does not restore micro.
        MICRO.remove(playerId);
        applyScale(player, NORMAL_SCALE);
        player.refreshDimensions();
        // Written only now so isInsideBody stays false until the player is actually in the room;
        // ticksLeft starts at 600, breakDamageTicks and lostTicks at 0.
        BODY_STATES.put(playerId, new BodyState(target.getUUID(), target.getId(), targetLevel.dimension(), targetChunk.x(), targetChunk.z(), target.getX(), target.getY(), target.getZ(), region, BODY_DURATION_TICKS, 0, 0));
        // The entry cooldown is charged only on a successful entry.
        ENTER_COOLDOWN.put(playerId, now + ENTER_COOLDOWN_TICKS);

        target.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 80, 0, false, true, true));
        targetLevel.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.SILVERFISH_AMBIENT, SoundSource.PLAYERS, 0.75F, 1.55F);

        player.setDeltaMovement(Vec3.ZERO);
        // Night vision and haste II last exactly as long as the visit.
        player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, BODY_DURATION_TICKS, 0, false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.HASTE, BODY_DURATION_TICKS, 1, false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 80, 0, false, false, true));

        sendOverlay(player, enterBodyMessage(region));
    }

    /**
     * Accepts null. exitBody runs first because it reads BODY_STATES and BODY_RETURN to decide
     * where to send the player; releaseTargetChunk then frees the host chunk for a record left
     * while the player is outside the body dimension.
     */
    public static void clear(ServerPlayer player) {
        if (player == null) {
            return;
        }

        if (isInsideBody(player)) {
            exitBody(player, false);
        }

        setMicro(player, false);
        BITE_COOLDOWN.remove(player.getUUID());
        STOMP_COOLDOWN.remove(player.getUUID());
        ENTER_COOLDOWN.remove(player.getUUID());
        RUPTURE_READY_AT.remove(player.getUUID());
        releaseTargetChunk(player);
        BODY_STATES.remove(player.getUUID());
        BODY_RETURN.remove(player.getUUID());
        BODY_CENTERS.remove(player.getUUID());
        BODY_TARGETS.remove(player.getUUID());
        BODY_VOMIT_RAIN.remove(player.getUUID());
        BODY_HEALTH.remove(player.getUUID());
        BODY_PENDING_DAMAGE.remove(player.getUUID());
        BODY_FLOODS.remove(player.getUUID());
    }

    public static boolean isMicro(ServerPlayer player) {
        return MICRO.contains(player.getUUID());
    }

    /**
     * Both conditions are needed: a record alone does not count once the player has been moved to
     * another dimension.
     */
    public static boolean isInsideBody(ServerPlayer player) {
        return BODY_STATES.containsKey(player.getUUID()) && player.level().dimension().equals(BODY_DIMENSION_KEY);
    }

    /**
     * Runs once per level per tick and handles only that level's players, so body visitors are
     * ticked by the body dimension. The list is copied because exitBody teleports players and
     * changes the level's player list mid-loop.
     */
    private static void tickLevel(ServerLevel level) {
        for (ServerPlayer player : new ArrayList<>(level.players())) {
            // Losing the effect or having powers blocked undoes micro size and ejects from a body
            // without damage.
            if (!hasTermite(player) || powersBlocked(player)) {
                if (isMicro(player)) {
                    setMicro(player, false);
                }

                if (isInsideBody(player)) {
                    exitBody(player, false);
                }
                continue;
            }

            if (isInsideBody(player)) {
                tickInsideBody(player);
                continue;
            }

            if (isMicro(player)) {
                // Scale is reasserted every tick so the base value stays at MICRO_SCALE while
                // micro.
                applyScale(player, MICRO_SCALE);
                checkStepCrush(level, player);

                // Sprinting leaves a 2-puff trail every 10 ticks.
                if (player.tickCount % 10 == 0 && player.isSprinting()) {
                    spawnMicroParticles(level, player.position(), 2);
                }
            }
        }
    }

    /**
     * Hurts a micro player stood on by a larger living entity, at most once per 12 ticks and only
     * by the first qualifying stepper found.
     */
    private static void checkStepCrush(ServerLevel level, ServerPlayer termite) {
        long now = level.getGameTime();
        long readyAt = STOMP_COOLDOWN.getOrDefault(termite.getUUID(), 0L);

        if (readyAt > now || !termite.isAlive()) {
            return;
        }

        // Search box: the termite's box widened by 0.22 on each side and 0.08 vertically, then
        // reaching 0.55 higher, so it reaches the feet of something standing on it.
        AABB stompBox = termite.getBoundingBox().inflate(0.22D, 0.08D, 0.22D).expandTowards(0.0D, 0.55D, 0.0D);
        for (LivingEntity stepper : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), stompBox,
                e -> e != termite && e.isAlive() && !e.isSpectator())) {
            // Steppers narrower than 0.35 or shorter than 0.45 are too small to crush.
            if (stepper.getBbWidth() < 0.35F || stepper.getBbHeight() < 0.45F) {
                continue;
            }

            // Horizontal tolerance is the larger of 0.38 and 55% of the stepper's width: a 0.6
            // wide player gives 0.33, so 0.38 applies, while a 1.4 wide mob gives 0.77.
            boolean feetOnTermite = stepper.getBoundingBox().minY <= termite.getBoundingBox().maxY + 0.18D;
            boolean horizontalOverlap = Math.abs(stepper.getX() - termite.getX()) <= Math.max(0.38D, stepper.getBbWidth() * 0.55D)
                    && Math.abs(stepper.getZ() - termite.getZ()) <= Math.max(0.38D, stepper.getBbWidth() * 0.55D);

            if (!feetOnTermite || !horizontalOverlap) {
                continue;
            }

            // Base damage is 14 from players and 12 from other entities, plus 8 when the stepper
            // is airborne, falling faster than 0.18 per tick or sprinting, so a jumping player
            // deals 22.
            float damage = stepper instanceof ServerPlayer ? 14.0F : 12.0F;
            if (!stepper.onGround() || stepper.getDeltaMovement().y < -0.18D || stepper.isSprinting()) {
                damage += 8.0F;
            }

            // The damage source names the stepper as attacker, so the damage hook in register also
            // shows the crushed message.
            termite.hurtServer(level, termite.damageSources().mobAttack(stepper), damage);
            termite.setDeltaMovement(termite.getDeltaMovement().add(0.0D, -0.08D, 0.0D));
            level.playSound(null, termite.getX(), termite.getY(), termite.getZ(), SoundEvents.SLIME_BLOCK_BREAK, SoundSource.PLAYERS, 0.95F, 0.45F);
            level.sendParticles(ParticleTypes.POOF, termite.getX(), termite.getY() + 0.05D, termite.getZ(), 16, 0.12D, 0.03D, 0.12D, 0.02D);
            sendOverlay(termite, Component.translatable("compoundvmod.termite.stomped").withStyle(ChatFormatting.RED));
            STOMP_COOLDOWN.put(termite.getUUID(), now + STOMP_COOLDOWN_TICKS);
            break;
        }
    }

    /**
     * Each tick of a visit counts ticksLeft down by replacing the immutable BodyState. When the
     * host resolves, its position, health and pending damage are synced and lostTicks resets to 0;
     * otherwise lostTicks grows and the stored position is kept.
     */
    private static void tickInsideBody(ServerPlayer player) {
        UUID id = player.getUUID();
        BodyState state = BODY_STATES.get(id);
        if (state == null) {
            return;
        }

        // Reached 600 ticks after entry; the visit ends without damage.
        if (state.ticksLeft <= 0) {
            sendOverlay(player, Component.translatable("compoundvmod.termite.body_timer_done").withStyle(ChatFormatting.GRAY));
            exitBody(player, false);
            return;
        }

        // The flood advances before the start check below, so a flood started this tick first
        // rises on the next.
        if (BODY_FLOODS.containsKey(id)) {
            tickBloodFlood(player, state);
        }

        HealthSnapshot rememberedHealth = BODY_HEALTH.get(id);
        // Remembered health can reach zero from pending-damage estimates, so a flood can start
        // while the host is unreachable.
        if (rememberedHealth != null && rememberedHealth.health() <= 0.0F && !BODY_FLOODS.containsKey(id)) {
            startBloodFlood(player, state);
        }

        // deepScan is on when lostTicks is a multiple of 20: on every tick after the host was
        // found, and on every 20th tick while it is lost.
        LivingEntity target = findTarget(player.level().getServer(), id, state, state.lostTicks % 20 == 0);
        if (target != null && target.isAlive()) {
            BODY_TARGETS.put(id, target);
            BODY_HEALTH.put(id, new HealthSnapshot(target.getHealth(), target.getMaxHealth()));
            applyPendingBodyDamage(player, target);

            // breakDamageTicks counts down to 0 here; block breaks set it to 8 in
            // damageBodyTarget.
            int nextBreakTicks = Math.max(0, state.breakDamageTicks - 1);
            BODY_STATES.put(id, new BodyState(state.targetId, state.targetEntityId, state.targetLevel, state.targetChunkX, state.targetChunkZ,
                    target.getX(), target.getY(), target.getZ(), state.region, state.ticksLeft - 1, nextBreakTicks, 0));
            // Vomit rain gets the pre-update state; it only reads the region, which every
            // replacement record copies unchanged.
            tickVomitRain(player, state, target);

            if (player.tickCount % 40 == 0) {
                player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 45, 0, false, false, true));
                spawnOrganAmbience(player.level(), player);
            }

            if (player.tickCount % 20 == 0) {
                // Seconds are floored from ticksLeft: 599 ticks shows 29.
                sendOverlay(player, targetHealthMessage(target, state.ticksLeft / 20));
            }
            return;
        }

        // Host not found: the chunk is re-forced each tick and the overlay falls back to
        // remembered health or the flood message once per 20 lost ticks, starting on the first.
        int lost = state.lostTicks + 1;
        int nextBreakTicks = Math.max(0, state.breakDamageTicks - 1);
        MinecraftServer server = player.level().getServer();
        if (server != null) {
            forceTargetChunk(server.getLevel(state.targetLevel), state.targetChunkX, state.targetChunkZ, true);
        }
        BODY_STATES.put(id, new BodyState(state.targetId, state.targetEntityId, state.targetLevel, state.targetChunkX, state.targetChunkZ,
                state.targetX, state.targetY, state.targetZ, state.region, state.ticksLeft - 1, nextBreakTicks, lost));
        spawnOrganAmbience(player.level(), player);
        tickVomitRain(player, state, null);

        if (BODY_FLOODS.containsKey(id)) {
            if (lost % 20 == 1) {
                sendOverlay(player, Component.translatable("compoundvmod.termite.blood_flood").withStyle(ChatFormatting.DARK_RED));
            }
        } else if (lost % 20 == 1) {
            sendOverlay(player, rememberedTargetHealthMessage(id, state.ticksLeft / 20));
        }
    }

    /**
     * The host is looked up and the return point taken before the maps are emptied, because
     * findTarget and releaseTargetChunk read BODY_TARGETS and BODY_STATES. With neither a live
     * host nor a return point the maps are still cleared but the player is not moved.
     */
    private static void exitBody(ServerPlayer player, boolean violent) {
        UUID id = player.getUUID();
        MinecraftServer server = player.level().getServer();
        BodyState state = BODY_STATES.get(id);
        LivingEntity host = findTarget(server, id, state);
        ReturnPoint point = BODY_RETURN.remove(id);
        releaseTargetChunk(player);
        BODY_STATES.remove(id);
        BODY_CENTERS.remove(id);
        BODY_TARGETS.remove(id);
        BODY_VOMIT_RAIN.remove(id);
        BODY_HEALTH.remove(id);
        BODY_PENDING_DAMAGE.remove(id);
        BODY_FLOODS.remove(id);

        if (server == null) {
            return;
        }

        float exitYaw = point != null ? point.yaw() : player.getYRot();
        float exitPitch = point != null ? point.pitch() : player.getXRot();
        ServerLevel destination;
        double exitX;
        double exitY;
        double exitZ;

        if (host != null && host.isAlive() && host.level() instanceof ServerLevel hostLevel && !hostLevel.dimension().equals(BODY_DIMENSION_KEY)) {
            // Drop the player just behind the host, facing away from it.
            destination = hostLevel;
            // Offset along the host's yaw by half its width plus 0.75: a 0.6 wide host at yaw 0
            // gives push 1.05, so the player appears at hostZ + 1.05 with the same X, turned 180
            // degrees from the host's yaw with level pitch.
            double rad = Math.toRadians(host.getYRot());
            double push = host.getBbWidth() * 0.5D + 0.75D;
            exitX = host.getX() - Math.sin(rad) * push;
            exitY = host.getY();
            exitZ = host.getZ() + Math.cos(rad) * push;
            exitYaw = host.getYRot() + 180.0F;
            exitPitch = 0.0F;
        } else if (point != null) {
            // Uses the return point's level, or the current level if that key no longer resolves.
            destination = server.getLevel(point.level());
            if (destination == null) {
                destination = (ServerLevel) player.level();
            }
            exitX = point.x();
            exitY = point.y();
            exitZ = point.z();
        } else {
            return;
        }

        player.teleportTo(destination, exitX, exitY, exitZ, Collections.emptySet(), exitYaw, exitPitch, false);
        player.setDeltaMovement(Vec3.ZERO);
        player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 45, 0, false, false, true));

        // Violent exits, used by the rupture, cost the termite 2 magic damage.
        if (violent) {
            player.hurtServer(destination, player.damageSources().magic(), 2.0F);
        }
    }

    /**
     * Applies tissue damage to the host. An unreachable host turns a block-break hit into pending
     * damage; a reachable one takes it directly, capped at 2 for players, and at most one
     * block-break hit lands per 8 ticks.
     */
    private static void damageBodyTarget(ServerPlayer termite, BodyState state, float damage, boolean fromBlockBreak) {
        LivingEntity target = findTarget(termite.level().getServer(), termite.getUUID(), state);
        if (target == null || !target.isAlive() || !(target.level() instanceof ServerLevel targetLevel)) {
            if (fromBlockBreak) {
                addPendingBodyDamage(termite.getUUID(), damage);
            }
            sendOverlay(termite, rememberedTargetHealthMessage(termite.getUUID(), state.ticksLeft / 20));
            return;
        }

        if (fromBlockBreak && state.breakDamageTicks > 0) {
            return;
        }

        float capped = target instanceof ServerPlayer ? Math.min(damage, 2.0F) : damage;
        // Clearing invulnerableTime lets successive hits land instead of being absorbed by the
        // post-hit immunity window.
        target.invulnerableTime = 0;
        target.hurtServer(targetLevel, target.damageSources().magic(), capped);
        // The snapshot is clamped at 0 so a kill records exactly 0, which the flood checks compare
        // against.
        BODY_HEALTH.put(termite.getUUID(), new HealthSnapshot(Math.max(0.0F, target.getHealth()), target.getMaxHealth()));
        if (target.getHealth() <= 0.0F || !target.isAlive()) {
            startBloodFlood(termite, state);
        }

        target.addEffect(new MobEffectInstance(MobEffects.POISON, 50, 0, false, true, true));
        target.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 55, 0, false, true, true));
        targetLevel.sendParticles(ParticleTypes.DAMAGE_INDICATOR, target.getX(), target.getY() + target.getBbHeight() * 0.55D, target.getZ(), 5, 0.35D, 0.30D, 0.35D, 0.02D);
        targetLevel.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.PLAYER_HURT, SoundSource.HOSTILE, 0.65F, 0.75F);

        // Sets breakDamageTicks to 8 and resets lostTicks while keeping ticksLeft, so further
        // block-break damage waits until tickInsideBody counts it back to 0.
        if (fromBlockBreak) {
            BODY_STATES.put(termite.getUUID(), new BodyState(state.targetId, state.targetEntityId, state.targetLevel, state.targetChunkX, state.targetChunkZ,
                    target.getX(), target.getY(), target.getZ(), state.region, state.ticksLeft, 8, 0));
        }
    }

    /**
     * Accumulates damage and lowers remembered health by the same amount so the overlay and flood
     * trigger react at once: a snapshot of 5 drops to 3, 1, then 0 after three 2-point breaks,
     * which starts the flood on the next tick.
     */
    private static void addPendingBodyDamage(UUID termiteId, float damage) {
        BODY_PENDING_DAMAGE.put(termiteId, BODY_PENDING_DAMAGE.getOrDefault(termiteId, 0.0F) + damage);
        HealthSnapshot snapshot = BODY_HEALTH.get(termiteId);
        if (snapshot != null) {
            BODY_HEALTH.put(termiteId, new HealthSnapshot(Math.max(0.0F, snapshot.health() - damage), snapshot.maxHealth()));
        }
    }

    /**
     * Delivers all queued damage in one hit once the host is found again; players take at most 6,
     * and the queue is emptied either way, so 10 queued against a player deals 6.
     */
    private static void applyPendingBodyDamage(ServerPlayer termite, LivingEntity target) {
        UUID id = termite.getUUID();
        float pending = BODY_PENDING_DAMAGE.getOrDefault(id, 0.0F);
        if (pending <= 0.0F || !(target.level() instanceof ServerLevel targetLevel)) {
            return;
        }

        float capped = target instanceof ServerPlayer ? Math.min(pending, 6.0F) : pending;
        target.invulnerableTime = 0;
        target.hurtServer(targetLevel, target.damageSources().magic(), capped);
        BODY_PENDING_DAMAGE.remove(id);
        BODY_HEALTH.put(id, new HealthSnapshot(Math.max(0.0F, target.getHealth()), target.getMaxHealth()));
        BodyState state = BODY_STATES.get(id);
        if (state != null && (target.getHealth() <= 0.0F || !target.isAlive())) {
            startBloodFlood(termite, state);
        }
        targetLevel.sendParticles(ParticleTypes.DAMAGE_INDICATOR, target.getX(), target.getY() + target.getBbHeight() * 0.55D, target.getZ(), 8, 0.45D, 0.35D, 0.45D, 0.04D);
    }

    /**
     * Ends the visit with a burst: heavy damage and gore at the host, an explosion of particles in
     * the room, then a violent exit.
     */
    private static void forceGrowthRupture(ServerPlayer player) {
        UUID id = player.getUUID();
        BodyState state = BODY_STATES.get(id);
        if (state == null) {
            return;
        }

        long now = player.level().getGameTime();
        Long readyAt = RUPTURE_READY_AT.get(id);
        if (readyAt != null && now < readyAt) {
            sendOverlay(player, Component.translatable("compoundvmod.termite.rupture_recharging").withStyle(ChatFormatting.GRAY));
            return;
        }

        RUPTURE_READY_AT.put(id, now + GenericNodePerks.scaleCooldown(player, "effect.compoundvmod.termite", RUPTURE_COOLDOWN_TICKS));
        LivingEntity target = findTarget(player.level().getServer(), id, state);
        if (target != null && target.isAlive() && target.level() instanceof ServerLevel targetLevel) {
            // Players take 16; others take the larger of 12 and 35% of max health, so 20 max
            // health gives 12 and 100 gives 35, before GenericNodePerks.scaleDamage adjusts it.
            float damage = target instanceof ServerPlayer ? 16.0F : Math.max(12.0F, target.getMaxHealth() * 0.35F);
            damage = GenericNodePerks.scaleDamage(player, "effect.compoundvmod.termite", damage);
            target.invulnerableTime = 0;
            target.hurtServer(targetLevel, target.damageSources().magic(), damage);
            GoreEffects.impactGore(targetLevel, target, new Vec3(0.0D, 0.8D, 0.0D), damage);
            GoreEffects.bloodBurst(targetLevel, target, target instanceof ServerPlayer ? 55 : 100);
            targetLevel.playSound(null, target.getX(), target.getY() + target.getBbHeight() * 0.55D, target.getZ(), ModSounds.HEAD_EXPLODE, SoundSource.PLAYERS, 2.0F, 0.82F);
            targetLevel.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.SLIME_BLOCK_BREAK, SoundSource.PLAYERS, 1.4F, 0.45F);
            BODY_HEALTH.put(id, new HealthSnapshot(target.getHealth(), target.getMaxHealth()));
        } else {
            // With no reachable host, 12 is added to the pending damage and remembered health
            // instead.
            addPendingBodyDamage(id, 12.0F);
        }

        ServerLevel bodyLevel = (ServerLevel) player.level();
        bodyLevel.sendParticles(ParticleTypes.EXPLOSION, player.getX(), player.getY() + 1.0D, player.getZ(), 5, 0.7D, 0.5D, 0.7D, 0.02D);
        bodyLevel.sendParticles(ParticleTypes.DAMAGE_INDICATOR, player.getX(), player.getY() + 1.0D, player.getZ(), 32, 0.9D, 0.55D, 0.9D, 0.12D);
        bodyLevel.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.HEAD_EXPLODE, SoundSource.PLAYERS, 1.6F, 0.65F);
        sendOverlay(player, Component.translatable("compoundvmod.termite.force_growth").withStyle(ChatFormatting.DARK_RED));
        exitBody(player, true);
    }

    /**
     * Needs the BodyState still present, so callers run it before removing BODY_STATES.
     */
    private static void releaseTargetChunk(ServerPlayer player) {
        if (player == null) {
            return;
        }

        BodyState state = BODY_STATES.get(player.getUUID());
        if (state == null) {
            return;
        }

        MinecraftServer server = player.level().getServer();
        ServerLevel targetLevel = server == null ? null : server.getLevel(state.targetLevel);
        forceTargetChunk(targetLevel, state.targetChunkX, state.targetChunkZ, false);
    }

    /**
     * Wraps setChunkForced, ignoring a null level and discarding any exception it throws.
     */
    private static void forceTargetChunk(ServerLevel level, int chunkX, int chunkZ, boolean forced) {
        if (level == null) {
            return;
        }

        try {
            level.setChunkForced(chunkX, chunkZ, forced);
        } catch (Exception ignored) {
        }
    }

    /**
     * Full-search form used outside the tick loop, where each call may re-force the host chunk and
     * scan all levels.
     */
    private static LivingEntity findTarget(MinecraftServer server, UUID ownerId, BodyState state) {
        return findTarget(server, ownerId, state, true);
    }

    // Resolves the host entity: cached link, online player, original level by id/UUID, then (deep scan) nearby box and all levels.
    private static LivingEntity findTarget(MinecraftServer server, UUID ownerId, BodyState state, boolean deepScan) {
        // Each successful step caches its hit in BODY_TARGETS so the next call returns at the
        // first check.
        if (state == null || state.targetId == null) {
            return null;
        }

        LivingEntity linked = BODY_TARGETS.get(ownerId);
        if (linked != null && state.targetId.equals(linked.getUUID()) && linked.isAlive()) {
            return linked;
        }

        if (server == null) {
            return null;
        }

        // Online players are found by UUID wherever they are, without touching chunks.
        ServerPlayer playerTarget = server.getPlayerList().getPlayer(state.targetId);
        if (playerTarget != null && playerTarget.isAlive()) {
            BODY_TARGETS.put(ownerId, playerTarget);
            return playerTarget;
        }

        ServerLevel originalLevel = server.getLevel(state.targetLevel);
        if (originalLevel != null) {
            if (deepScan) {
                // Only a deep scan re-forces the original chunk before the lookups.
                forceTargetChunk(originalLevel, state.targetChunkX, state.targetChunkZ, true);
            }
            // The numeric entity id is accepted only when the entity's UUID matches the stored
            // one.
            Entity byId = originalLevel.getEntity(state.targetEntityId);
            if (byId instanceof LivingEntity living && living.isAlive() && state.targetId.equals(living.getUUID())) {
                BODY_TARGETS.put(ownerId, living);
                return living;
            }

            Entity byUuid = originalLevel.getEntity(state.targetId);
            if (byUuid instanceof LivingEntity livingByUuid && livingByUuid.isAlive()) {
                BODY_TARGETS.put(ownerId, livingByUuid);
                return livingByUuid;
            }

            if (!deepScan) {
                return null;
            }

            // Box of 32 blocks each way horizontally and 12 vertically around the last known host
            // position.
            AABB aroundOriginalPosition = new AABB(
                    state.targetX - 32.0D, state.targetY - 12.0D, state.targetZ - 32.0D,
                    state.targetX + 32.0D, state.targetY + 12.0D, state.targetZ + 32.0D);
            for (LivingEntity livingInBox : originalLevel.getEntities(EntityTypeTest.forClass(LivingEntity.class), aroundOriginalPosition,
                    e -> e.isAlive() && !e.isSpectator())) {
                if (state.targetId.equals(livingInBox.getUUID())) {
                    BODY_TARGETS.put(ownerId, livingInBox);
                    return livingInBox;
                }
            }
        }

        if (!deepScan) {
            return null;
        }

        // Last resort: every level, the body dimension included.
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(state.targetId);
            if (entity instanceof LivingEntity living && living.isAlive()) {
                BODY_TARGETS.put(ownerId, living);
                return living;
            }
        }

        return null;
    }

    /**
     * Adds or removes the UUID and sets the scale; refreshDimensions then recomputes the bounding
     * box for the new size.
     */
    private static void setMicro(ServerPlayer player, boolean micro) {
        UUID id = player.getUUID();
        if (micro) {
            MICRO.add(id);
            applyScale(player, MICRO_SCALE);
            player.refreshDimensions();
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SILVERFISH_AMBIENT, SoundSource.PLAYERS, 0.7F, 1.6F);
            spawnMicroParticles(player.level(), player.position(), 24);
        } else {
            MICRO.remove(id);
            applyScale(player, NORMAL_SCALE);
            player.refreshDimensions();
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SILVERFISH_HURT, SoundSource.PLAYERS, 0.45F, 0.85F);
        }
    }

    /**
     * Skipped when the player has no scale attribute instance.
     */
    private static void applyScale(ServerPlayer player, double scale) {
        if (player.getAttribute(Attributes.SCALE) != null) {
            player.getAttribute(Attributes.SCALE).setBaseValue(scale);
        }
    }

    /**
     * Prefers the nearest entity on a 4-block look ray; otherwise scores each living entity within
     * 4 blocks of the eyes by distance minus 0.85 times how directly it is faced, and the lowest
     * score wins.
     */
    private static LivingEntity findBodyEntryTarget(ServerPlayer player) {
        LivingEntity direct = findLookTarget(player, 4.0D);
        if (direct != null) {
            return direct;
        }

        ServerLevel level = (ServerLevel) player.level();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 eye = player.getEyePosition();
        AABB search = player.getBoundingBox().inflate(3.5D);

        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity living : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), search,
                e -> e != player && e.isAlive() && !e.isSpectator())) {
            // Aims at 45% of the entity's height rather than its feet.
            Vec3 to = living.position().add(0.0D, living.getBbHeight() * 0.45D, 0.0D).subtract(eye);
            double distance = to.length();
            if (distance > 4.0D || distance <= 0.001D) {
                continue;
            }

            double facing = to.normalize().dot(look);
            // Entities off to the side (facing below 0.18) are accepted only within 1.35 blocks,
            // so a very close entity can be chosen without aiming at it.
            if (facing < 0.18D && distance > 1.35D) {
                continue;
            }

            // Example: an entity 2 blocks straight ahead scores 2 - 0.85 = 1.15; one 1 block
            // directly behind scores 1 + 0.85 = 1.85, so the one ahead wins.
            double score = distance - facing * 0.85D;
            if (score < bestScore) {
                bestScore = score;
                best = living;
            }
        }
        return best;
    }

    /**
     * Returns the living entity whose box, grown by 0.35, the eye ray enters first within range;
     * distances are compared squared against range squared.
     */
    private static LivingEntity findLookTarget(ServerPlayer player, double range) {
        ServerLevel level = (ServerLevel) player.level();
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 end = start.add(look.scale(range));

        double best = range * range;
        LivingEntity bestEntity = null;

        // Coarse box along the ray, padded by 1, limits which entities get the exact clip test.
        AABB box = player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0D);

        for (Entity entity : level.getEntities(EntityTypeTest.forClass(Entity.class), box,
                e -> e != player && e.isAlive() && !e.isSpectator())) {
            if (!(entity instanceof LivingEntity living)) {
                continue;
            }

            Optional<Vec3> clip = living.getBoundingBox().inflate(0.35D).clip(start, end);
            if (clip.isPresent()) {
                double distance = start.distanceToSqr(clip.get());
                if (distance < best) {
                    best = distance;
                    bestEntity = living;
                }
            }
        }

        return bestEntity;
    }

    /**
     * Blocks the break hook lets a termite tear out; it covers every block pickOrganBlock can
     * return and the throat's red terracotta ribs, but not shroomlight or honey.
     */
    private static boolean isBodyTissue(BlockState state) {
        return state.is(ModBlocks.FLESH_BLOCK)
                || state.is(Blocks.NETHERRACK)
                || state.is(Blocks.DYED_TERRACOTTA.red())
                || state.is(Blocks.CONCRETE.red())
                || state.is(Blocks.NETHER_WART_BLOCK)
                || state.is(Blocks.CRIMSON_NYLIUM)
                || state.is(Blocks.WARPED_WART_BLOCK)
                || state.is(Blocks.MAGMA_BLOCK);
    }

    /**
     * Looking up past 28 degrees picks the throat and down past 30 the intestines; otherwise a
     * roll of 0 to 99 gives stomach for 0 to 63, throat for 64 to 81 and intestines for 82 to 99,
     * that is 64%, 18% and 18%.
     */
    private static BodyRegion pickBodyRegion(ServerPlayer player, LivingEntity target) {
        float pitch = player.getXRot();
        if (pitch < -28.0F) {
            return BodyRegion.THROAT;
        }
        if (pitch > 30.0F) {
            return BodyRegion.INTESTINES;
        }

        int roll = player.getRandom().nextInt(100);
        if (roll < 64) {
            return BodyRegion.STOMACH;
        }
        if (roll < 82) {
            return BodyRegion.THROAT;
        }
        return BodyRegion.INTESTINES;
    }

    /**
     * Health is rounded up and max health kept at least 1; the text turns red at or below 30% of
     * max, so a 20-health host shows red from 6 down.
     */
    private static Component targetHealthMessage(LivingEntity target, int seconds) {
        int health = Math.max(0, (int) Math.ceil(target.getHealth()));
        int maxHealth = Math.max(1, (int) Math.ceil(target.getMaxHealth()));
        return Component.translatable("compoundvmod.termite.target_health", health, maxHealth, Math.max(0, seconds))
                .withStyle(health <= maxHealth * 0.30D ? ChatFormatting.RED : ChatFormatting.GOLD);
    }

    private static Component targetHealthUnknownMessage(int seconds) {
        return Component.translatable("compoundvmod.termite.target_health_unknown", Math.max(0, seconds))
                .withStyle(ChatFormatting.YELLOW);
    }

    /**
     * Same format built from BODY_HEALTH for when the host cannot be reached; without a snapshot
     * the health is shown as unknown.
     */
    private static Component rememberedTargetHealthMessage(UUID termiteId, int seconds) {
        HealthSnapshot snapshot = BODY_HEALTH.get(termiteId);
        if (snapshot == null) {
            return targetHealthUnknownMessage(seconds);
        }

        int health = Math.max(0, (int) Math.ceil(snapshot.health()));
        int maxHealth = Math.max(1, (int) Math.ceil(snapshot.maxHealth()));
        return Component.translatable("compoundvmod.termite.target_health", health, maxHealth, Math.max(0, seconds))
                .withStyle(health <= maxHealth * 0.30D ? ChatFormatting.RED : ChatFormatting.GOLD);
    }

    /**
     * Starts the flood once per visit: the surface begins 2 blocks under the room center and may
     * rise to 10 above it in the throat, 5 in the intestines and 7 in the stomach. Remembered
     * health is forced to 0 while its max is kept, or 20 if none was recorded.
     */
    private static void startBloodFlood(ServerPlayer player, BodyState state) {
        UUID id = player.getUUID();
        if (BODY_FLOODS.containsKey(id)) {
            return;
        }

        BlockPos center = BODY_CENTERS.get(id);
        ServerLevel level = player.level();
        if (center == null || level == null) {
            return;
        }

        int minY = center.getY() - 2;
        int y = center.getY();
        int rise = switch (state.region) {
            case THROAT -> 10;
            case INTESTINES -> 5;
            default -> 7;
        };
        int maxY = y + rise;

        // The second argument is the current surface Y, so the first layer filled is minY + 1, one
        // block below the center.
        BODY_FLOODS.put(id, new BloodFloodState(BLOOD_FLOOD_TICKS, minY, maxY));
        BODY_HEALTH.put(id, new HealthSnapshot(0.0F, Math.max(1.0F, BODY_HEALTH.getOrDefault(id, new HealthSnapshot(0.0F, 20.0F)).maxHealth())));
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.AMBIENT, 1.6F, 0.55F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SLIME_BLOCK_BREAK, SoundSource.AMBIENT, 1.35F, 0.45F);
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, player.getX(), player.getY() + 1.0D, player.getZ(), 44, 1.4D, 0.8D, 1.4D, 0.12D);
        sendOverlay(player, Component.translatable("compoundvmod.termite.blood_flood").withStyle(ChatFormatting.DARK_RED));
    }

    /**
     * Each tick lowers the counter and, when it lands on a multiple of 10, fills the next layer up
     * until maxY. Throat example: 2 below center to 10 above is 12 layers, reached after 120 of
     * the 280 ticks. Once the counter reaches 0 it is stored as 1, so each later tick computes 0
     * and passes the step test.
     */
    private static void tickBloodFlood(ServerPlayer player, BodyState state) {
        UUID id = player.getUUID();
        BloodFloodState flood = BODY_FLOODS.get(id);
        BlockPos center = BODY_CENTERS.get(id);
        ServerLevel level = player.level();

        if (flood == null || center == null || level == null) {
            return;
        }

        int ticksLeft = flood.ticksLeft() - 1;
        int currentY = flood.currentY();

        if (ticksLeft % BLOOD_FLOOD_STEP_TICKS == 0 && currentY < flood.maxY()) {
            currentY++;
            fillBloodLayer(level, center, state.region, currentY);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.AMBIENT, 0.8F, 0.55F);
        }

        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, player.getX(), Math.min(player.getY() + 1.3D, currentY + 0.6D), player.getZ(), 10, 0.9D, 0.25D, 0.9D, 0.04D);
        if (level.getGameTime() % 12L == 0L) {
            level.sendParticles(ParticleTypes.FALLING_LAVA, player.getX(), player.getY() + 3.2D, player.getZ(), 5, 1.2D, 0.4D, 1.2D, 0.08D);
        }

        // A player whose feet are at most 0.85 above the surface takes 1 magic damage plus
        // blindness and slowness II on every 20th tick of their own tick count.
        if (player.getY() <= currentY + 0.85D && player.tickCount % 20 == 0) {
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 35, 0, false, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 45, 1, false, false, true));
            player.hurtServer(level, player.damageSources().magic(), 1.0F);
        }

        if (ticksLeft <= 0) {
            BODY_FLOODS.put(id, new BloodFloodState(1, Math.min(currentY, flood.maxY()), flood.maxY()));
        } else {
            BODY_FLOODS.put(id, new BloodFloodState(ticksLeft, currentY, flood.maxY()));
        }
    }

    /**
     * Fills one horizontal slice inside the region's flood shape, replacing only air so room walls
     * stay; cells where |13dx + 7dz + y| is a multiple of 9 get a redstone block, the rest red
     * stained glass.
     */
    private static void fillBloodLayer(ServerLevel level, BlockPos center, BodyRegion region, int y) {
        // Scan radius just covers each flood shape: 5 for the 4.6 throat circle, 9 for the 8.4
        // stomach circle, and 8 for the intestine band, which reaches at most |dz| 7.8.
        int radius = switch (region) {
            case THROAT -> 5;
            case INTESTINES -> 8;
            default -> 9;
        };

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (!isInsideOrganFloodShape(region, dx, dz, y - center.getY())) {
                    continue;
                }

                pos.set(center.getX() + dx, y, center.getZ() + dz);
                BlockState current = level.getBlockState(pos);
                if (current.isAir() || current.is(Blocks.CAVE_AIR) || current.is(Blocks.VOID_AIR)) {
                    BlockState blood = (Math.abs(dx * 13 + dz * 7 + y) % 9 == 0)
                            ? Blocks.REDSTONE_BLOCK.defaultBlockState()
                            : Blocks.STAINED_GLASS.red().defaultBlockState();
                    level.setBlockAndUpdate(pos, blood);
                }
            }
        }
    }

    /**
     * Flood footprints: circles of radius 4.6 and 8.4, or for the intestines a band reaching 3.8
     * either side of a sine curve of amplitude 4, narrowing as dy moves away from 0.
     */
    private static boolean isInsideOrganFloodShape(BodyRegion region, int dx, int dz, int dy) {
        return switch (region) {
            case THROAT -> Math.sqrt(dx * dx + dz * dz) <= 4.6D;
            case INTESTINES -> {
                double bend = Math.sin(dx * 0.55D) * 4.0D;
                yield Math.sqrt((dz - bend) * (dz - bend) + dy * dy * 0.18D) <= 3.8D;
            }
            default -> Math.sqrt(dx * dx + dz * dz) <= 8.4D;
        };
    }

    /**
     * Episodes start only on 40-tick marks with a 2.5% chance, about once per 1600 ticks on
     * average, and last 60 to 99 ticks, the starting tick included. Outside the body dimension any
     * running episode is dropped.
     */
    private static void tickVomitRain(ServerPlayer player, BodyState state, LivingEntity target) {
        if (!player.level().dimension().equals(BODY_DIMENSION_KEY)) {
            BODY_VOMIT_RAIN.remove(player.getUUID());
            return;
        }

        ServerLevel level = player.level();
        UUID id = player.getUUID();
        int ticks = BODY_VOMIT_RAIN.getOrDefault(id, 0);

        if (ticks <= 0) {
            if (player.tickCount % 40 != 0 || level.getRandom().nextFloat() >= 0.025F) {
                return;
            }
            ticks = 60 + level.getRandom().nextInt(40);
            sendOverlay(player, Component.translatable("compoundvmod.termite.vomit_rain").withStyle(ChatFormatting.YELLOW));
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.HONEY_BLOCK_SLIDE, SoundSource.AMBIENT, 0.85F, 0.45F);
        }

        ticks--;
        if (ticks <= 0) {
            BODY_VOMIT_RAIN.remove(id);
        } else {
            BODY_VOMIT_RAIN.put(id, ticks);
        }

        // Particle spread is 3.2 in the stomach, 2.1 in the intestines and 1.6 in the throat.
        double spread = state.region == BodyRegion.STOMACH ? 3.2D : state.region == BodyRegion.INTESTINES ? 2.1D : 1.6D;
        level.sendParticles(ParticleTypes.FALLING_HONEY, player.getX(), player.getY() + 4.4D, player.getZ(), 18, spread, 0.35D, spread, 0.12D);
        level.sendParticles(ParticleTypes.SPLASH, player.getX(), player.getY() + 1.0D, player.getZ(), 10, spread * 0.45D, 0.25D, spread * 0.45D, 0.08D);
        if (player.tickCount % 8 == 0) {
            level.sendParticles(ParticleTypes.DRIPPING_HONEY, player.getX(), player.getY() + 3.3D, player.getZ(), 10, spread * 0.8D, 0.45D, spread * 0.8D, 0.03D);
        }

        // Once per 20 ticks the termite gets nausea and slowness and, if the host is reachable,
        // the host gets nausea too.
        if (player.tickCount % 20 == 0) {
            player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 80, 0, false, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 45, 0, false, false, true));
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SLIME_BLOCK_BREAK, SoundSource.AMBIENT, 0.55F, 0.55F + level.getRandom().nextFloat() * 0.20F);

            if (target != null && target.isAlive() && target.level() instanceof ServerLevel targetLevel) {
                target.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 50, 0, false, true, true));
                targetLevel.sendParticles(ParticleTypes.SPLASH, target.getX(), target.getY() + target.getBbHeight() * 0.60D, target.getZ(), 4, 0.35D, 0.25D, 0.35D, 0.04D);
            }
        }
    }

    private static Component enterBodyMessage(BodyRegion region) {
        return Component.translatable(switch (region) {
            case THROAT -> "compoundvmod.termite.enter_body.throat";
            case INTESTINES -> "compoundvmod.termite.enter_body.intestines";
            default -> "compoundvmod.termite.enter_body.stomach";
        }).withStyle(ChatFormatting.DARK_RED);
    }

    private static Component bodyTimerMessage(BodyRegion region, int seconds) {
        return Component.translatable(switch (region) {
            case THROAT -> "compoundvmod.termite.body_timer.throat";
            case INTESTINES -> "compoundvmod.termite.body_timer.intestines";
            default -> "compoundvmod.termite.body_timer.stomach";
        }, seconds).withStyle(ChatFormatting.DARK_RED);
    }

    // Derives a stable grid cell per player/target pair so separate body rooms don't overlap.
    private static BlockPos bodyCenterFor(UUID playerId, UUID targetId, BodyRegion region) {
        // Folds both 128-bit IDs into one int; the host halves are rotated by 17 and 31 bits first
        // so they are not XORed bit-for-bit onto the player's.
        long mix = playerId.getMostSignificantBits() ^ playerId.getLeastSignificantBits()
                ^ Long.rotateLeft(targetId.getMostSignificantBits(), 17)
                ^ Long.rotateLeft(targetId.getLeastSignificantBits(), 31);
        int hash = (int) (mix ^ (mix >>> 32));
        // Math.abs leaves Integer.MIN_VALUE negative, so it is mapped to 0 first; the hash is then
        // never negative.
        if (hash == Integer.MIN_VALUE) {
            hash = 0;
        }
        hash = Math.abs(hash);

        // Cells are 56 blocks apart in a 180 by 180 grid: stomach rooms span X and Z 2048 to
        // 12072, throat rooms 14048 to 24072 and intestine rooms 26048 to 36072, so regions never
        // share coordinates and each 27-block room fits inside its cell.
        int regionOffset = switch (region) {
            case THROAT -> 12000;
            case INTESTINES -> 24000;
            default -> 0;
        };

        int x = 2048 + regionOffset + (hash % 180) * 56;
        int z = 2048 + regionOffset + ((hash / 180) % 180) * 56;
        // Every room is centered at Y 72, so its cleared box spans Y 68 to 84.
        return new BlockPos(x, 72, z);
    }

    /**
     * Build order matters: clear a 27 by 17 by 27 box, carve the region's organ, fill air left
     * outside the organ bounds with flesh, lay the spawn pad, and finally clear the three-block
     * column at the center so the arrival spot is open whatever the room placed there.
     */
    private static void buildBodyRoom(ServerLevel level, BlockPos center, BodyRegion region, int variant) {
        clearBodyRoom(level, center);
        switch (region) {
            case THROAT -> buildThroatRoom(level, center, variant);
            case INTESTINES -> buildIntestinesRoom(level, center, variant);
            default -> buildStomachRoom(level, center, variant);
        }
        fillSolidFleshShell(level, center, region);
        placeSpawnPad(level, center);

        setBlock(level, center, Blocks.AIR.defaultBlockState());
        setBlock(level, center.above(), Blocks.AIR.defaultBlockState());
        setBlock(level, center.above(2), Blocks.AIR.defaultBlockState());
    }

    /**
     * 3 by 3 floor one below the center, flesh in the middle and nether wart around, with two air
     * blocks above each.
     */
    private static void placeSpawnPad(ServerLevel level, BlockPos center) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos floor = center.offset(dx, -1, dz);
                BlockState state = Math.abs(dx) + Math.abs(dz) == 0 ? ModBlocks.FLESH_BLOCK.defaultBlockState() : Blocks.NETHER_WART_BLOCK.defaultBlockState();
                setBlock(level, floor, state);
                setBlock(level, floor.above(), Blocks.AIR.defaultBlockState());
                setBlock(level, floor.above(2), Blocks.AIR.defaultBlockState());
            }
        }
    }

    /**
     * Runs before every build so a reused cell loses the previous visit's blocks, flood layers
     * included.
     */
    private static void clearBodyRoom(ServerLevel level, BlockPos center) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -13; dx <= 13; dx++) {
            for (int dy = -4; dy <= 12; dy++) {
                for (int dz = -13; dz <= 13; dz++) {
                    pos.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                }
            }
        }
    }

    /**
     * Each builder writes every position inside its build bounds, so this fills the cleared band
     * between those bounds and the 13-block edge with flesh.
     */
    private static void fillSolidFleshShell(ServerLevel level, BlockPos center, BodyRegion region) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int dx = -13; dx <= 13; dx++) {
            for (int dy = -4; dy <= 12; dy++) {
                for (int dz = -13; dz <= 13; dz++) {
                    if (isInsideOrganBuildBounds(dx, dy, dz, region)) {
                        continue;
                    }

                    pos.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (level.getBlockState(pos).isAir()) {
                        level.setBlockAndUpdate(pos, ModBlocks.FLESH_BLOCK.defaultBlockState());
                    }
                }
            }
        }
    }

    /**
     * These ranges equal each builder's loop ranges, so fillSolidFleshShell skips exactly what the
     * builder wrote.
     */
    private static boolean isInsideOrganBuildBounds(int dx, int dy, int dz, BodyRegion region) {
        return switch (region) {
            case STOMACH -> Math.abs(dx) <= 10 && Math.abs(dz) <= 10 && dy >= -3 && dy <= 8;
            case THROAT -> Math.abs(dx) <= 6 && Math.abs(dz) <= 6 && dy >= -3 && dy <= 12;
            case INTESTINES -> Math.abs(dx) <= 12 && Math.abs(dz) <= 12 && dy >= -2 && dy <= 6;
        };
    }

    /**
     * Positions at or beyond the first layer past the organ's bounds count as shell and cannot be
     * broken: for the stomach, anything with |dx| or |dz| of 11 or more, dy -4 and below, or dy 9
     * and above. The throat also counts its top cap, dy 12, as shell.
     */
    private static boolean isOuterBodyShell(ServerPlayer player, BlockPos pos, BodyState state) {
        BlockPos center = BODY_CENTERS.get(player.getUUID());
        if (center == null || state == null) {
            return false;
        }

        int dx = pos.getX() - center.getX();
        int dy = pos.getY() - center.getY();
        int dz = pos.getZ() - center.getZ();

        return switch (state.region) {
            case STOMACH -> Math.abs(dx) >= 11 || Math.abs(dz) >= 11 || dy <= -4 || dy >= 9;
            case THROAT -> Math.abs(dx) >= 7 || Math.abs(dz) >= 7 || dy <= -4 || dy >= 12;
            case INTESTINES -> Math.abs(dx) >= 13 || Math.abs(dz) >= 13 || dy <= -3 || dy >= 7;
        };
    }

    /**
     * Ellipsoid chamber of radius 10 centered 2 above the room center and squashed vertically by
     * the 1.8 factor; points beyond 9 become organ blocks and the layers dy -3 and 8 are always
     * solid. At dy 8 the center would still be open (distance about 8.05), so the forced roof
     * closes it.
     */
    private static void buildStomachRoom(ServerLevel level, BlockPos center, int variant) {
        int radius = 10;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -3; dy <= 8; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    pos.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);

                    double chamber = Math.sqrt(dx * dx + (dy - 2.0D) * (dy - 2.0D) * 1.8D + dz * dz);
                    BlockState state;

                    if (chamber > radius - 1 || dy == -3 || dy == 8) {
                        state = pickOrganBlock(dx, dy, dz, variant);
                        level.setBlockAndUpdate(pos, state);
                    } else {
                        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                    }
                }
            }
        }

        // Magma patches on the floor (dy -2), within 5 blocks, wherever dx² + dz² + variant is a
        // multiple of 7; that whole 11 by 11 patch is open air before these are placed.
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                if ((dx * dx + dz * dz + variant) % 7 == 0) {
                    setBlock(level, center.offset(dx, -2, dz), Blocks.MAGMA_BLOCK.defaultBlockState());
                }
            }
        }

        // Two 15-block rows at the pad's height, one along z -7 and one along x 7.
        for (int i = -7; i <= 7; i++) {
            setBlock(level, center.offset(i, -1, -7), ModBlocks.FLESH_BLOCK.defaultBlockState());
            setBlock(level, center.offset(7, -1, i), Blocks.NETHER_WART_BLOCK.defaultBlockState());
        }

        setBlock(level, center.offset(-8, 3, -8), Blocks.SHROOMLIGHT.defaultBlockState());
        setBlock(level, center.offset(8, 4, 8), Blocks.SHROOMLIGHT.defaultBlockState());
        setBlock(level, center.below(), ModBlocks.FLESH_BLOCK.defaultBlockState());
    }

    /**
     * Vertical tube of radius 6: cells at horizontal distance 5 or more are wall, dy -3 and 12 cap
     * the ends, and on every third layer (dy a multiple of 3, including -3) a red terracotta ring
     * from 3.8 to 5.5 narrows the shaft. For example dx 4, dz 0 is open on dy 1 but rib on dy 3.
     */
    private static void buildThroatRoom(ServerLevel level, BlockPos center, int variant) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int radius = 6;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -3; dy <= 12; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    pos.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);

                    double tube = Math.sqrt(dx * dx + dz * dz);
                    boolean ribRing = (dy % 3 == 0) && tube >= radius - 2.2D && tube <= radius - 0.5D;
                    BlockState state;

                    if (tube >= radius - 1 || ribRing || dy == -3 || dy == 12) {
                        state = ribRing ? Blocks.DYED_TERRACOTTA.red().defaultBlockState() : pickOrganBlock(dx, dy, dz, variant + 11);
                        level.setBlockAndUpdate(pos, state);
                    } else {
                        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                    }
                }
            }
        }

        // Ledges at dy -2, 1, 4, 7 and 10 along z -4, two flesh and one honey block each; honey is
        // not breakable tissue.
        for (int y = -2; y <= 10; y += 3) {
            setBlock(level, center.offset(0, y, -4), ModBlocks.FLESH_BLOCK.defaultBlockState());
            setBlock(level, center.offset(1, y, -4), ModBlocks.FLESH_BLOCK.defaultBlockState());
            setBlock(level, center.offset(-1, y, -4), Blocks.HONEY_BLOCK.defaultBlockState());
        }

        setBlock(level, center.offset(0, 10, 0), Blocks.SHROOMLIGHT.defaultBlockState());
        setBlock(level, center.below(), ModBlocks.FLESH_BLOCK.defaultBlockState());
    }

    /**
     * Winding tunnel whose center line follows z = 4·sin((dx + variant)·0.55); cells whose
     * stretched distance from it lies between 3.0 and 5.2 are wall, the outer faces of the box are
     * solid, and every other cell, on either side of the wall band, is air.
     */
    private static void buildIntestinesRoom(ServerLevel level, BlockPos center, int variant) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int dx = -12; dx <= 12; dx++) {
            for (int dy = -2; dy <= 6; dy++) {
                for (int dz = -12; dz <= 12; dz++) {
                    pos.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);

                    double bend = Math.sin((dx + variant) * 0.55D) * 4.0D;
                    double tunnel = Math.sqrt((dz - bend) * (dz - bend) + (dy - 2.0D) * (dy - 2.0D) * 2.0D);
                    boolean intestineWall = tunnel >= 3.0D && tunnel <= 5.2D;
                    boolean outsideShell = Math.abs(dx) == 12 || Math.abs(dz) == 12 || dy == -2 || dy == 6;
                    BlockState state;

                    if (intestineWall || outsideShell) {
                        state = pickOrganBlock(dx, dy, dz, variant + 23);
                        level.setBlockAndUpdate(pos, state);
                    } else if (tunnel < 3.0D) {
                        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                    } else {
                        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                    }
                }
            }
        }

        // Decorations at x -10, -6, -2, 2, 6 and 10, placed around the tunnel's rounded center
        // line.
        for (int x = -10; x <= 10; x += 4) {
            int z = (int) Math.round(Math.sin((x + variant) * 0.55D) * 4.0D);
            setBlock(level, center.offset(x, -1, z), ModBlocks.FLESH_BLOCK.defaultBlockState());
            setBlock(level, center.offset(x, 0, z + 1), Blocks.NETHER_WART_BLOCK.defaultBlockState());
            setBlock(level, center.offset(x, 3, z - 1), Blocks.CONCRETE.red().defaultBlockState());
        }

        setBlock(level, center.offset(-10, 4, 0), Blocks.SHROOMLIGHT.defaultBlockState());
        setBlock(level, center.offset(10, 4, 0), Blocks.SHROOMLIGHT.defaultBlockState());
        setBlock(level, center.below(), ModBlocks.FLESH_BLOCK.defaultBlockState());
    }

    /**
     * Deterministic per position and variant: v is 0 to 10, with flesh for 0 to 2, netherrack for
     * 8 to 10 and one value each for the other five blocks, so flesh and netherrack each take 3 of
     * 11 values. Every result is breakable tissue.
     */
    private static BlockState pickOrganBlock(int dx, int dy, int dz, int variant) {
        int v = Math.abs(dx * 31 + dy * 17 + dz * 13 + variant * 7) % 11;
        if (v == 0 || v == 1 || v == 2) {
            return ModBlocks.FLESH_BLOCK.defaultBlockState();
        }
        if (v == 3) {
            return Blocks.NETHER_WART_BLOCK.defaultBlockState();
        }
        if (v == 4) {
            return Blocks.CONCRETE.red().defaultBlockState();
        }
        if (v == 5) {
            return Blocks.CRIMSON_NYLIUM.defaultBlockState();
        }
        if (v == 6) {
            return Blocks.DYED_TERRACOTTA.red().defaultBlockState();
        }
        if (v == 7) {
            return Blocks.MAGMA_BLOCK.defaultBlockState();
        }
        return Blocks.NETHERRACK.defaultBlockState();
    }

    private static void setBlock(ServerLevel level, BlockPos pos, BlockState state) {
        level.setBlockAndUpdate(pos, state);
    }

    private static boolean hasTermite(ServerPlayer player) {
        return player.hasEffect(ModEffects.TERMITE);
    }

    /**
     * Powers are off while PowerSuppressionHandler or InkPowerHandler reports a block; tickLevel
     * then undoes micro size and ejects from bodies.
     */
    private static boolean powersBlocked(ServerPlayer player) {
        return net.lorvaren.compoundvmod.power.PowerSuppressionHandler.isSuppressed(player)
                || net.lorvaren.compoundvmod.power.InkPowerHandler.blocksPowers(player);
    }

    /**
     * The true flag shows the message on the action bar rather than in chat.
     */
    private static void sendOverlay(ServerPlayer player, Component component) {
        player.sendSystemMessage(component, true);
    }

    /**
     * Each puff is sent separately at a random offset of up to 0.225 sideways and 0.35 up.
     */
    private static void spawnMicroParticles(ServerLevel level, Vec3 pos, int count) {
        for (int i = 0; i < count; i++) {
            double ox = (level.getRandom().nextDouble() - 0.5D) * 0.45D;
            double oy = level.getRandom().nextDouble() * 0.35D;
            double oz = (level.getRandom().nextDouble() - 0.5D) * 0.45D;
            level.sendParticles(ParticleTypes.POOF, pos.x + ox, pos.y + oy, pos.z + oz, 1, 0.02D, 0.02D, 0.02D, 0.0D);
        }
    }

    /**
     * 35% chance of a squelch sound per call; called every 40 ticks while the host is tracked and
     * every tick while it is lost.
     */
    private static void spawnOrganAmbience(ServerLevel level, ServerPlayer player) {
        level.sendParticles(ParticleTypes.CRIMSON_SPORE, player.getX(), player.getY() + 1.0D, player.getZ(), 10, 0.7D, 0.45D, 0.7D, 0.01D);
        level.sendParticles(ParticleTypes.DRIPPING_LAVA, player.getX(), player.getY() + 1.4D, player.getZ(), 2, 0.6D, 0.4D, 0.6D, 0.0D);
        if (player.getRandom().nextFloat() < 0.35F) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.HONEY_BLOCK_SLIDE, SoundSource.AMBIENT, 0.45F, 0.50F);
        }
    }

    /**
     * Chooses the room builder, flood shape, flood height, shell bounds and entry message for a
     * visit.
     */
    private enum BodyRegion {
        STOMACH("stomach"),
        THROAT("throat"),
        INTESTINES("intestines");

        final String id;

        BodyRegion(String id) {
            this.id = id;
        }
    }

    private record ReturnPoint(ResourceKey<Level> level, double x, double y, double z, float yaw, float pitch) {
    }

    /**
     * Host health pair kept for overlays; health may be an estimate lowered by pending damage.
     */
    private record HealthSnapshot(float health, float maxHealth) {
    }

    /**
     * ticksLeft is the flood countdown, currentY the highest filled layer (starting as the
     * still-empty minY), maxY the cap.
     */
    private record BloodFloodState(int ticksLeft, int currentY, int maxY) {
    }

    /**
     * Immutable per-visit record replaced on every change. The entity id, level, chunk and
     * position fields let findTarget relocate the host; breakDamageTicks throttles block-break
     * damage and lostTicks counts consecutive ticks without a resolved host.
     */
    private record BodyState(UUID targetId, int targetEntityId, ResourceKey<Level> targetLevel, int targetChunkX, int targetChunkZ,
                             double targetX, double targetY, double targetZ, BodyRegion region, int ticksLeft, int breakDamageTicks, int lostTicks) {
    }
}
