/*
 * Runs the server side of a time power: player-triggered abilities plus passive effects applied
 * every tick, with all state kept in static maps keyed by player UUID. register hooks the level
 * tick, disconnect, damage and attack events. Each ability method checks canUse and its own
 * cooldown map, starts its effect, then pushes state to the client through sync. tickLevel counts
 * cooldowns down, records a position history for Rewind, advances active freeze fields through
 * tickFields, and applies projectile slowing and the creeper reflex. A freeze field saves each
 * caught mob's and projectile's prior AI, gravity and velocity the first time it catches them, so
 * releaseField can restore that state when the field ends.
 */
package net.lorvaren.compoundvmod.power;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.combat.MeleeBonus;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.network.ChronosSyncPayload;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side handling of the Chronos power: Temporal Rush, Time Stop,
 * Future Sight, Rewind and winding the world clock, plus the passive
 * projectile dilation and creeper reflex.
 */
public final class ChronosPowerHandler {

    /**
     * Durations and cooldowns are in game ticks at 20 per second. Rush lasts 6 seconds, or 9 with
     * the quickstep node, and then cools down for 18 or 12 seconds.
     */
    private static final int RUSH_DURATION = 20 * 6;
    private static final int RUSH_DURATION_QUICKSTEP = 20 * 9;
    private static final int RUSH_COOLDOWN = 20 * 18;
    private static final int RUSH_COOLDOWN_QUICKSTEP = 20 * 12;

    /**
     * These are the base Time Stop values, a 9-block radius for 5 seconds with a 60-second
     * cooldown; timeStop raises them from nodes and level.
     */
    private static final double STOP_RADIUS = 9.0;
    private static final int STOP_DURATION = 20 * 5;
    private static final int STOP_COOLDOWN = 20 * 60;

    /**
     * SIGHT_GLOW_RANGE is the distance in blocks within which revealFutureEchoes makes living
     * entities glow.
     */
    private static final int SIGHT_DURATION = 20 * 8;
    private static final int SIGHT_COOLDOWN = 20 * 25;
    private static final double SIGHT_GLOW_RANGE = 24.0;

    /**
     * recordHistory trims the history to REWIND_TICKS_BACK entries at one per tick, so the oldest
     * point Rewind can reach is at most 100 ticks (5 seconds) old.
     */
    private static final int REWIND_COOLDOWN = 20 * 35;
    private static final int REWIND_TICKS_BACK = 100;
    private static final int HISTORY_LIMIT = 120;

    private static final int WIND_COOLDOWN = 20 * 60;
    // Winding back returns to the start of the current day; within this many
    // ticks of that start it goes back to the start of the previous day.
    private static final long WIND_DAWN_GRACE_TICKS = 100;

    /**
     * The reflex fires when a creeper within 3.5 blocks has swelled to at least 0.82 of its fuse.
     * It then freezes a 3.5-block field for 3 seconds, followed by a 9-second cooldown.
     */
    private static final double CREEPER_REFLEX_RADIUS = 3.5;
    private static final float CREEPER_REFLEX_SWELL = 0.82F;
    private static final int CREEPER_REFLEX_DURATION = 20 * 3;
    private static final int CREEPER_REFLEX_COOLDOWN = 20 * 9;

    /**
     * Paradox Crush deals 6 plus 1.5 per level on release, and Temporal Edge adds 4 plus the
     * level. Projectiles are sensed within 5.5 blocks of the player's bounding box.
     */
    private static final float PARADOX_BASE_DAMAGE = 6.0F;
    private static final float TEMPORAL_EDGE_BONUS = 4.0F;
    private static final double PROJECTILE_SENSE_RANGE = 5.5;

    /**
     * Each constructor takes a packed RGB colour and a particle scale, for the dust used in the
     * gold and pale effects.
     */
    private static final DustParticleOptions GOLD_PARTICLE =
            new DustParticleOptions(0xE8C767, 1.0F);
    private static final DustParticleOptions PALE_PARTICLE =
            new DustParticleOptions(0xF7EBC4, 0.7F);

    /**
     * Holds at most one active field per player, keyed by the owner's UUID. Time Stop and the
     * creeper reflex both store their fields here, so while either one is active the other cannot
     * start.
     */
    private static final Map<UUID, ChronoField> FIELDS = new HashMap<>();
    /**
     * Cooldown maps hold remaining ticks. A missing entry reads as 0 through getOrDefault, which
     * means ready, and tickDown removes an entry once it runs out.
     */
    private static final Map<UUID, Integer> RUSH_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> STOP_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> SIGHT_COOLDOWNS = new HashMap<>();
    /**
     * Holds the remaining ticks of an active Future Sight. A positive entry here is what lets the
     * ALLOW_DAMAGE listener cancel a hit.
     */
    private static final Map<UUID, Integer> SIGHT_TICKS = new HashMap<>();
    private static final Map<UUID, Integer> REWIND_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> WIND_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> CREEPER_REFLEX_COOLDOWNS = new HashMap<>();
    /**
     * Holds one position-and-health snapshot per tick, oldest first. Every entry belongs to the
     * same dimension because recordHistory clears the deque on a dimension change.
     */
    private static final Map<UUID, Deque<HistoryPoint>> HISTORY = new HashMap<>();

    // Projectiles already slowed once, with the game time they were slowed,
    // so the slowdown cannot stack.
    private static final Map<Integer, Long> DILATED_PROJECTILES = new HashMap<>();

    /**
     * Has only static members and is never instantiated.
     */
    private ChronosPowerHandler() {
    }

    /**
     * Should run once during initialization, because each call registers another copy of every
     * listener below.
     */
    public static void register() {
        // END_LEVEL_TICK fires once for each loaded level, so each tickLevel call handles only
        // that level's players and fields.
        ServerTickEvents.END_LEVEL_TICK.register(ChronosPowerHandler::tickLevel);
        // Dropping cooldowns and history on disconnect means a player who reconnects has every
        // ability ready. FIELDS is left untouched here; tickFields releases an offline owner's
        // field on its next pass because the owner lookup returns null.
        ServerPlayConnectionEvents.DISCONNECT.register(
                (handler, server) -> clearPlayer(handler.player.getUUID()));

        // Future Sight: while active, the next incoming hit is dodged and the
        // sight ends.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // Non-players and damage of zero or less go through unchanged; returning true lets the
            // damage proceed.
            if (!(entity instanceof ServerPlayer victim) || amount <= 0) {
                return true;
            }
            Integer sensed = SIGHT_TICKS.get(victim.getUUID());
            // A dodge needs sight ticks left and the power still held. Removing the entry first
            // uses up the sight, so only one hit is ever dodged per activation.
            if (sensed != null && sensed > 0 && ModPowers.hasChronosPower(victim)) {
                SIGHT_TICKS.remove(victim.getUUID());
                ServerLevel level = victim.level();
                level.sendParticles(PALE_PARTICLE, victim.getX(), victim.getY() + 1.0,
                        victim.getZ(), 24, 0.5, 0.7, 0.5, 0.05);
                level.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                        SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.9F);
                overlay(victim, "compoundvmod.chronos.sight.dodge");
                // With Perfect Dodge, the entity credited with the damage, if it is living and not
                // the victim, gets 60 ticks of Slowness III and Weakness II (amplifiers 2 and 1).
                if (node(victim, "chronos.perfect_dodge")) {
                    Entity sourceEntity = source.getEntity();
                    if (sourceEntity instanceof LivingEntity attacker
                            && attacker != victim) {
                        attacker.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,
                                60, 2, false, false, true));
                        attacker.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,
                                60, 1, false, false, true));
                    }
                }
                sync(victim);
                // Returning false cancels the damage completely, and the Future Sight cooldown
                // keeps running.
                return false;
            }
            return true;
        });

        // Temporal Edge: extra magic damage against mobs frozen in the
        // attacker's own field.
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            // The callback also fires on the client, where these checks fail and PASS is returned,
            // so the bonus is only dealt on the server.
            if (!(player instanceof ServerPlayer attacker)
                    || !(level instanceof ServerLevel serverLevel)) {
                return InteractionResult.PASS;
            }
            if (!(entity instanceof LivingEntity victim)
                    || !ModPowers.hasChronosPower(attacker)) {
                return InteractionResult.PASS;
            }
            if (!node(attacker, "chronos.temporal_edge")) {
                return InteractionResult.PASS;
            }
            // The bonus needs the victim's entity id in frozenMobs of the attacker's own field; a
            // mob frozen by another player's field gets none.
            ChronoField field = FIELDS.get(attacker.getUUID());
            if (field == null || !field.frozenMobs.containsKey(victim.getId())) {
                return InteractionResult.PASS;
            }
            // PASS lets the normal attack go through as well.
            MeleeBonus.hurt(victim, serverLevel, attacker.damageSources().magic(), TEMPORAL_EDGE_BONUS + level(attacker));
            serverLevel.sendParticles(GOLD_PARTICLE, victim.getX(),
                    victim.getY() + victim.getBbHeight() * 0.6, victim.getZ(), 10,
                    0.25, 0.35, 0.25, 0.03);
            return InteractionResult.PASS;
        });
    }

    /**
     * Grants Speed III and Haste II (amplifiers 2 and 1) for 120 ticks. With quickstep this
     * becomes 180 ticks, the cooldown drops from 360 to 240 ticks, and Jump Boost II is added.
     */
    public static void temporalRush(ServerPlayer player) {
        if (!canUse(player)) {
            return;
        }
        UUID id = player.getUUID();
        int cooldown = RUSH_COOLDOWNS.getOrDefault(id, 0);
        if (cooldown > 0) {
            overlay(player, "compoundvmod.chronos.cooldown", secondsLeft(cooldown));
            return;
        }

        boolean quickstep = node(player, "chronos.quickstep");
        // The cooldown starts counting down on the next level tick.
        RUSH_COOLDOWNS.put(id, quickstep ? RUSH_COOLDOWN_QUICKSTEP : RUSH_COOLDOWN);
        int duration = quickstep ? RUSH_DURATION_QUICKSTEP : RUSH_DURATION;

        player.addEffect(new MobEffectInstance(MobEffects.SPEED, duration, 2, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.HASTE, duration, 1, false, false, true));
        if (quickstep) {
            player.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, duration, 1, false, false, true));
        }

        ServerLevel level = player.level();
        spawnRushSpiral(level, player);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.9F, 1.6F);
        overlay(player, "compoundvmod.chronos.rush");
        sync(player);
    }

    public static void timeStop(ServerPlayer player) {
        if (!canUse(player)) {
            return;
        }
        UUID id = player.getUUID();
        // If any field is already active, including one from the creeper reflex, the call returns
        // silently with no message and no cooldown spent.
        if (FIELDS.containsKey(id)) {
            return;
        }
        int cooldown = STOP_COOLDOWNS.getOrDefault(id, 0);
        if (cooldown > 0) {
            overlay(player, "compoundvmod.chronos.cooldown", secondsLeft(cooldown));
            return;
        }

        boolean timeLord = node(player, "chronos.time_lord");
        // Example: a level-3 player with both dilated_field and time_lord gets 9 + 3 + 2 + 2 = 16
        // blocks, lasting 100 + 20 + 20 = 140 ticks, with a cooldown of round(1200 × 0.7) = 840
        // ticks.
        double radius = STOP_RADIUS
                + (node(player, "chronos.dilated_field") ? 3.0 : 0.0)
                + (timeLord ? 2.0 : 0.0)
                + (level(player) - 1);
        int duration = STOP_DURATION + (timeLord ? 20 : 0) + (level(player) - 1) * 10;
        int stopCd = timeLord ? Math.round(STOP_COOLDOWN * 0.7F) : STOP_COOLDOWN;
        STOP_COOLDOWNS.put(id, stopCd);

        ServerLevel level = player.level();
        // The field stays at the cast position and does not follow the player. Freezing begins on
        // the next tickFields pass.
        ChronoField field = new ChronoField(level.dimension(), player.position(), radius, duration);
        FIELDS.put(id, field);

        spawnStopFlash(level, field.center, radius);
        level.playSound(null, field.center.x, field.center.y, field.center.z,
                SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 1.0F, 0.55F);
        level.playSound(null, field.center.x, field.center.y, field.center.z,
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.7F, 0.5F);
        overlay(player, "compoundvmod.chronos.stop", Math.round(radius));
        sync(player);
    }

    /**
     * Needs the future_sight node; if it is missing, unlocked shows the locked message and the
     * cooldown is left untouched.
     */
    public static void futureSight(ServerPlayer player) {
        if (!canUse(player)) {
            return;
        }
        if (!unlocked(player, "chronos.future_sight")) {
            return;
        }
        UUID id = player.getUUID();
        int cooldown = SIGHT_COOLDOWNS.getOrDefault(id, 0);
        if (cooldown > 0) {
            overlay(player, "compoundvmod.chronos.cooldown", secondsLeft(cooldown));
            return;
        }
        // The cooldown and the active window start together, so the 25-second cooldown includes
        // the 8 seconds of sight.
        SIGHT_COOLDOWNS.put(id, SIGHT_COOLDOWN);
        SIGHT_TICKS.put(id, SIGHT_DURATION);
        revealFutureEchoes(player);

        ServerLevel level = player.level();
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.9F, 2.0F);
        overlay(player, "compoundvmod.chronos.sight");
        sync(player);
    }

    public static void rewind(ServerPlayer player) {
        if (!canUse(player)) {
            return;
        }
        if (!unlocked(player, "chronos.rewind")) {
            return;
        }
        UUID id = player.getUUID();
        int cooldown = REWIND_COOLDOWNS.getOrDefault(id, 0);
        if (cooldown > 0) {
            overlay(player, "compoundvmod.chronos.cooldown", secondsLeft(cooldown));
            return;
        }

        // History is empty right after an earlier rewind, a dimension change or a disconnect, and
        // no cooldown is spent in that case.
        Deque<HistoryPoint> history = HISTORY.get(id);
        if (history == null || history.isEmpty()) {
            overlay(player, "compoundvmod.chronos.rewind.empty");
            return;
        }
        REWIND_COOLDOWNS.put(id, REWIND_COOLDOWN);

        // peekFirst returns the oldest snapshot, up to 100 ticks back. Every later point is thrown
        // away by the clear below.
        HistoryPoint past = history.peekFirst();
        ServerLevel level = player.level();
        Vec3 from = player.position();
        drawRewindTrail(level, from, past.pos);

        // teleportTo with three coordinates keeps the player in the current level, and the history
        // only holds points from the last recorded dimension.
        player.teleportTo(past.pos.x, past.pos.y, past.pos.z);
        // Clearing fall distance stops fall damage built up before the jump from carrying over to
        // the rewound position.
        player.resetFallDistance();
        // With Second Chance, part of the health lost since then comes back.
        if (node(player, "chronos.second_chance")
                && past.health > player.getHealth()) {
            // Example: with 18 health then and 6 now, the heal is min(8, 12) = 8.
            player.heal(Math.min(8.0F, past.health - player.getHealth()));
        }
        // After the clear, a second rewind needs new history, which refills at one point per tick.
        history.clear();

        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 0.9F, 1.4F);
        overlay(player, "compoundvmod.chronos.rewind");
        sync(player);
    }

    /**
     * Winds the dimension's default clock forward to the start of the next
     * day, or back to the start of the current one.
     */
    public static void windTime(ServerPlayer player, boolean forward) {
        if (!canUse(player)) {
            return;
        }
        UUID id = player.getUUID();
        int cooldown = WIND_COOLDOWNS.getOrDefault(id, 0);
        if (cooldown > 0) {
            overlay(player, "compoundvmod.chronos.cooldown", secondsLeft(cooldown));
            return;
        }

        ServerLevel level = player.level();
        // A dimension with no default clock cannot be wound; the player gets a message and no
        // cooldown is spent.
        Optional<Holder<WorldClock>> clock =
                level.dimensionTypeRegistration().value().defaultClock();
        if (clock.isEmpty()) {
            overlay(player, "compoundvmod.chronos.wind.no_clock");
            return;
        }

        ServerClockManager clocks = level.getServer().clockManager();
        // A day is 24000 ticks. floorDiv and floorMod keep the day boundaries right even for a
        // negative total.
        long dayLength = 24000L;
        long total = clocks.getTotalTicks(clock.get());
        long day = Math.floorDiv(total, dayLength);
        long target;
        // Example: a total of 50000 falls in day 2, so winding forward sets the clock to 72000.
        if (forward) {
            target = (day + 1) * dayLength;
        } else {
            // From 50000 the clock is 2000 ticks into the day, past the 100-tick grace, so the
            // target is 48000. From 48050 those 50 ticks fall inside the grace, so the target is
            // 24000. On day 0 the negative result is clamped to 0.
            long intoDay = Math.floorMod(total, dayLength);
            long today = intoDay <= WIND_DAWN_GRACE_TICKS ? day - 1 : day;
            target = Math.max(0L, today * dayLength);
        }
        WIND_COOLDOWNS.put(id, WIND_COOLDOWN);
        clocks.setTotalTicks(clock.get(), target);

        spawnStopFlash(level, player.position(), 4.0);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 1.0F,
                forward ? 1.6F : 0.6F);
        overlay(player, forward
                ? "compoundvmod.chronos.wind.forward"
                : "compoundvmod.chronos.wind.back");
        sync(player);
    }

    /**
     * Fields are advanced before the player loop, so a field that ends this tick is already gone
     * from FIELDS when the reflex check runs.
     */
    private static void tickLevel(ServerLevel level) {
        tickFields(level);

        for (ServerPlayer player : level.players()) {
            UUID id = player.getUUID();
            // A player without the power has any field in this level released and all per-player
            // state cleared, then skips the rest of the loop.
            if (!ModPowers.hasChronosPower(player)) {
                // Losing the power releases any active field.
                ChronoField lost = FIELDS.get(id);
                if (lost != null && level.dimension().equals(lost.dimension)) {
                    releaseField(level, player, lost);
                    FIELDS.remove(id);
                }
                // Because clearPlayer removes every cooldown, a player who regains the power
                // starts with each ability ready.
                clearPlayer(id);
                continue;
            }
            // Cooldowns count down even while the player is suppressed, because the suppression
            // check comes after them.
            tickDown(RUSH_COOLDOWNS, id);
            tickDown(STOP_COOLDOWNS, id);
            tickDown(SIGHT_COOLDOWNS, id);
            tickDown(REWIND_COOLDOWNS, id);
            tickDown(WIND_COOLDOWNS, id);
            tickDown(CREEPER_REFLEX_COOLDOWNS, id);

            // History is recorded even under suppression, so Rewind has points as soon as
            // suppression ends.
            recordHistory(player);
            // Suppression ends the field through releaseField, the same way a natural end does,
            // drops Future Sight, and skips the passive effects for this tick.
            if (PowerSuppressionHandler.isSuppressed(player)) {
                ChronoField field = FIELDS.get(id);
                if (field != null && level.dimension().equals(field.dimension)) {
                    releaseField(level, player, field);
                    FIELDS.remove(id);
                }
                SIGHT_TICKS.remove(id);
                continue;
            }

            // Future Sight countdown; nearby entities keep glowing while it lasts.
            Integer sight = SIGHT_TICKS.get(id);
            if (sight != null) {
                // A count of 1 or less ends the sight this tick. Otherwise the count goes down by
                // one, and glowing is reapplied every 10 ticks so the 20-tick Glowing never runs
                // out.
                if (sight <= 1) {
                    SIGHT_TICKS.remove(id);
                    overlay(player, "compoundvmod.chronos.sight.end");
                } else {
                    SIGHT_TICKS.put(id, sight - 1);
                    if (player.tickCount % 10 == 0) {
                        revealFutureEchoes(player);
                    }
                }
            }

            // Checked every other tick; since a projectile is slowed only once, this rate only
            // affects how soon it is caught after entering range.
            if (player.tickCount % 2 == 0) {
                dilateNearbyProjectiles(level, player);
            }
            triggerCreeperReflex(level, player);

            if (player.tickCount % 40 == 0) {
                level.sendParticles(PALE_PARTICLE, player.getX(),
                        player.getY() + 1.1, player.getZ(), 1, 0.3, 0.5, 0.3, 0.0);
            }
            // Syncing every 4 ticks keeps the client's countdowns current; the abilities also sync
            // at once when used.
            if ((player.tickCount % 4) == 0) {
                sync(player);
            }
        }

        // Forget slowed projectiles after 600 ticks.
        if (level.getGameTime() % 200L == 0L && !DILATED_PROJECTILES.isEmpty()) {
            // Runs every 200 ticks of this level's game time and removes ids slowed more than 600
            // ticks ago, so an entry can stay for about 800 ticks at most.
            long now = level.getGameTime();
            DILATED_PROJECTILES.entrySet().removeIf(e -> now - e.getValue() > 600);
        }
    }

    private static void tickFields(ServerLevel level) {
        if (FIELDS.isEmpty()) {
            return;
        }
        // Loops over a copy because fields are removed from FIELDS inside the loop.
        for (var entry : new HashMap<>(FIELDS).entrySet()) {
            ChronoField field = entry.getValue();
            // Each level only advances its own fields, so every field ticks once per server tick.
            if (!level.dimension().equals(field.dimension)) {
                continue;
            }
            // The owner is looked up across the whole server and is null only when offline; an
            // offline owner's field is released without Paradox Crush.
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(entry.getKey());
            // The count drops before the check, so a 100-tick field gets 99 freeze passes here and
            // is released on the 100th tick.
            field.ticksLeft--;

            if (field.ticksLeft <= 0 || owner == null) {
                releaseField(level, owner, field);
                FIELDS.remove(entry.getKey());
                if (owner != null) {
                    overlay(owner, "compoundvmod.chronos.stop.end");
                    sync(owner);
                }
                continue;
            }

            freezePass(level, owner, field);

            // The owner gets Speed II and Haste II for 15 ticks while inside the radius. These are
            // refreshed every tick, so they fade soon after the owner leaves or the field ends.
            if (owner.position().distanceToSqr(field.center)
                    <= field.radius * field.radius) {
                owner.addEffect(new MobEffectInstance(MobEffects.SPEED, 15, 1, false, false, false));
                owner.addEffect(new MobEffectInstance(MobEffects.HASTE, 15, 1, false, false, false));
            }
            if ((field.ticksLeft % 2) == 0) {
                spawnFieldBoundary(level, field);
            }
            // The pitch alternates to sound like a clock: at 80 ticks left, 80 / 20 = 4 is even,
            // giving 0.7; at 60 ticks, 3 is odd, giving 1.0.
            if ((field.ticksLeft % 20) == 0) {
                level.playSound(null, field.center.x, field.center.y, field.center.z,
                        SoundEvents.COMPARATOR_CLICK, SoundSource.PLAYERS, 1.2F,
                        field.ticksLeft / 20 % 2 == 0 ? 0.7F : 1.0F);
            }
        }
    }

    /**
     * The search box is the cube around the sphere, and the predicates narrow the results to
     * entities within the radius.
     */
    private static void freezePass(ServerLevel level, ServerPlayer owner, ChronoField field) {
        double radiusSqr = field.radius * field.radius;
        AABB box = AABB.ofSize(field.center, field.radius * 2.0, field.radius * 2.0, field.radius * 2.0);

        for (Mob mob : level.getEntities(EntityTypeTest.forClass(Mob.class), box,
                m -> m.isAlive() && m.position().distanceToSqr(field.center) <= radiusSqr)) {
            // A mob's prior state is saved only on its first catch. Saving it again on later
            // passes would record the frozen values, and releaseField would then leave the mob
            // frozen.
            if (!field.frozenMobs.containsKey(mob.getId())) {
                field.frozenMobs.put(mob.getId(), mob.isNoAi());
                field.prevNoGravity.put(mob.getId(), mob.isNoGravity());
                mob.setNoAi(true);
                mob.setNoGravity(true);
            }
            // Creepers inside the field stop swelling.
            if (mob instanceof Creeper creeper) {
                // Setting the swell direction to -1 on every pass makes a creeper's fuse shrink
                // instead of grow while it stays inside.
                creeper.setSwellDir(-1);
            }
            // Velocity is zeroed every tick so the mob stays in place even when pushed.
            mob.setDeltaMovement(Vec3.ZERO);
            if (level.getGameTime() % 15L == 0L) {
                level.sendParticles(PALE_PARTICLE, mob.getX(), mob.getY() + mob.getBbHeight() * 0.6,
                        mob.getZ(), 1, 0.2, 0.3, 0.2, 0.0);
            }
        }

        for (Projectile projectile : level.getEntities(EntityTypeTest.forClass(Projectile.class), box,
                p -> p.isAlive() && p.position().distanceToSqr(field.center) <= radiusSqr)) {
            // Each projectile's original velocity is kept in frozenProjectiles, so on release it
            // resumes the same flight.
            if (!field.frozenProjectiles.containsKey(projectile.getId())) {
                field.frozenProjectiles.put(projectile.getId(), projectile.getDeltaMovement());
                field.prevNoGravity.put(projectile.getId(), projectile.isNoGravity());
                projectile.setNoGravity(true);
            }
            projectile.setDeltaMovement(Vec3.ZERO);
        }

        // Every other non-spectator player inside gets Slowness V, Mining Fatigue III and Weakness
        // II for 15 ticks, refreshed each pass; the owner is skipped.
        for (ServerPlayer other : level.players()) {
            if (other == owner || other.isSpectator()
                    || other.position().distanceToSqr(field.center) > radiusSqr) {
                continue;
            }
            other.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 15, 4, false, false, true));
            other.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 15, 2, false, false, true));
            other.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 15, 1, false, false, true));
        }
    }

    private static void releaseField(ServerLevel level, ServerPlayer owner, ChronoField field) {
        // Paradox Crush needs the owner online and holding the node.
        boolean paradox = owner != null && node(owner, "chronos.paradox_crush");
        var frozenIds = new ArrayList<>(field.frozenMobs.keySet());
        for (int entityId : frozenIds) {
            // Entities that died or left the level make getEntity return null; they are skipped,
            // and their saved state is dropped by the clears below.
            if (!(level.getEntity(entityId) instanceof Mob mob)) {
                continue;
            }
            // Boolean.TRUE.equals turns a missing entry into false.
            mob.setNoAi(Boolean.TRUE.equals(field.frozenMobs.get(entityId)));
            mob.setNoGravity(Boolean.TRUE.equals(field.prevNoGravity.get(entityId)));
            // Example: at level 2, Paradox Crush deals 6 + 2 × 1.5 = 9 magic damage and adds 60
            // ticks of Slowness II.
            if (paradox && mob.isAlive()) {
                mob.hurtServer(level, owner.damageSources().magic(),
                        PARADOX_BASE_DAMAGE + level(owner) * 1.5F);
                mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1, false, false, true));
                level.sendParticles(GOLD_PARTICLE, mob.getX(), mob.getY() + mob.getBbHeight() * 0.6,
                        mob.getZ(), 12, 0.3, 0.4, 0.3, 0.05);
            }
        }
        for (var entry : field.frozenProjectiles.entrySet()) {
            if (!(level.getEntity(entry.getKey()) instanceof Projectile projectile)) {
                continue;
            }
            projectile.setNoGravity(Boolean.TRUE.equals(field.prevNoGravity.get(entry.getKey())));
            projectile.setDeltaMovement(entry.getValue());
        }
        field.frozenMobs.clear();
        field.frozenProjectiles.clear();
        field.prevNoGravity.clear();

        level.playSound(null, field.center.x, field.center.y, field.center.z,
                SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 0.8F, 1.1F);
        spawnStopFlash(level, field.center, field.radius * 0.6);
    }

    /**
     * The predicate skips projectiles owned by this player.
     */
    private static void dilateNearbyProjectiles(ServerLevel level, ServerPlayer player) {
        AABB box = player.getBoundingBox().inflate(PROJECTILE_SENSE_RANGE);
        for (Projectile projectile : level.getEntities(EntityTypeTest.forClass(Projectile.class), box,
                p -> p.isAlive() && p.getOwner() != player)) {
            // A projectile is slowed at most once while its id remains in DILATED_PROJECTILES.
            if (DILATED_PROJECTILES.containsKey(projectile.getId())) {
                continue;
            }
            Vec3 velocity = projectile.getDeltaMovement();
            // Projectiles slower than 0.05 squared length, about 0.22 blocks per tick, are
            // ignored. This also avoids normalizing a vector that is nearly zero.
            if (velocity.lengthSqr() < 0.05) {
                continue;
            }
            // Aims at a point 0.9 above the player's feet. A unit-vector dot product of at least
            // 0.35 means the projectile is flying within about 69.5 degrees of the line to that
            // point.
            Vec3 toPlayer = player.position().add(0.0, 0.9, 0.0)
                    .subtract(projectile.position());
            // Only projectiles heading toward the player are slowed.
            if (toPlayer.normalize().dot(velocity.normalize()) < 0.35) {
                continue;
            }
            DILATED_PROJECTILES.put(projectile.getId(), level.getGameTime());
            // Halves the speed once, so 3.0 blocks per tick becomes 1.5.
            projectile.setDeltaMovement(velocity.scale(0.5));
            level.sendParticles(PALE_PARTICLE, projectile.getX(), projectile.getY(),
                    projectile.getZ(), 4, 0.1, 0.1, 0.1, 0.0);
        }
    }

    private static void triggerCreeperReflex(ServerLevel level, ServerPlayer player) {
        UUID id = player.getUUID();
        // The reflex cannot trigger while any field of this player is active or while it is on
        // cooldown.
        if (FIELDS.containsKey(id) || CREEPER_REFLEX_COOLDOWNS.getOrDefault(id, 0) > 0) {
            return;
        }
        double radiusSqr = CREEPER_REFLEX_RADIUS * CREEPER_REFLEX_RADIUS;
        AABB box = player.getBoundingBox().inflate(CREEPER_REFLEX_RADIUS);
        Creeper threat = null;
        // The first creeper in range that is swelling and past 0.82 is taken; other creepers are
        // frozen only if they are inside the new field.
        for (Creeper creeper : level.getEntities(EntityTypeTest.forClass(Creeper.class), box,
                c -> c.isAlive() && player.distanceToSqr(c) <= radiusSqr)) {
            if (creeper.getSwellDir() > 0 && creeper.getSwelling(1.0F) >= CREEPER_REFLEX_SWELL) {
                threat = creeper;
                break;
            }
        }
        if (threat == null) {
            return;
        }
        CREEPER_REFLEX_COOLDOWNS.put(id, CREEPER_REFLEX_COOLDOWN);
        // Reversing the swell direction right away starts shrinking this creeper's fuse before
        // freezePass runs.
        threat.setSwellDir(-1);
        ChronoField field = new ChronoField(level.dimension(), player.position(),
                CREEPER_REFLEX_RADIUS, CREEPER_REFLEX_DURATION);
        // Stored like a Time Stop, so tickFields releases it after 60 ticks, Temporal Edge and
        // Paradox Crush apply to it, and timeStop is blocked until it ends.
        FIELDS.put(id, field);
        // A freeze pass runs now so the creeper is caught this tick instead of on the next
        // tickFields call.
        freezePass(level, player, field);

        spawnStopFlash(level, field.center, CREEPER_REFLEX_RADIUS);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 0.8F, 1.9F);
        overlay(player, "compoundvmod.chronos.creeper_reflex");
        sync(player);
    }

    /**
     * Gives 20 ticks of Glowing to living entities within 24 blocks. The box search is narrowed to
     * a sphere by the distance check.
     */
    private static void revealFutureEchoes(ServerPlayer player) {
        ServerLevel level = player.level();
        double rangeSqr = SIGHT_GLOW_RANGE * SIGHT_GLOW_RANGE;
        for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
                player.getBoundingBox().inflate(SIGHT_GLOW_RANGE),
                e -> e != player && e.isAlive() && !e.isSpectator()
                        && player.distanceToSqr(e) <= rangeSqr)) {
            target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 20, 0, false, false, true));
        }
    }

    private static void recordHistory(ServerPlayer player) {
        Deque<HistoryPoint> history = HISTORY.computeIfAbsent(player.getUUID(), ignored -> new ArrayDeque<>());
        // A dimension change wipes the history, so Rewind never teleports to coordinates from
        // another dimension.
        if (!history.isEmpty()
                && !history.peekLast().dimension.equals(player.level().dimension())) {
            history.clear();
        }
        history.addLast(new HistoryPoint(
                player.level().dimension(), player.position(), player.getHealth()));
        // Together these loops leave at most 100 entries, so one new point each tick pushes out
        // the oldest.
        while (history.size() > HISTORY_LIMIT) {
            history.removeFirst();
        }
        // Only the last REWIND_TICKS_BACK ticks are kept for rewinding.
        while (history.size() > REWIND_TICKS_BACK) {
            history.removeFirst();
        }
    }

    /**
     * Spirals 24 particles upward, 0.55 radians apart, with the radius widening from 0.4 to about
     * 1.44 and the height rising from 0.2 to about 1.93.
     */
    private static void spawnRushSpiral(ServerLevel level, ServerPlayer player) {
        for (int i = 0; i < 24; i++) {
            double angle = i * 0.55;
            double r = 0.4 + i * 0.045;
            level.sendParticles(GOLD_PARTICLE,
                    player.getX() + Math.cos(angle) * r, player.getY() + 0.2 + i * 0.075,
                    player.getZ() + Math.sin(angle) * r, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    private static void spawnStopFlash(ServerLevel level, Vec3 center, double radius) {
        // The ring gets ten particles per block of radius, so radius 9 gives 90 points; a radius
        // below 0.1 gives only the END_ROD burst.
        int points = (int) (radius * 10.0);
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0 * ((double) i / points);
            level.sendParticles(GOLD_PARTICLE,
                    center.x + Math.cos(angle) * radius, center.y + 0.3,
                    center.z + Math.sin(angle) * radius, 1, 0.05, 0.2, 0.05, 0.0);
        }
        level.sendParticles(ParticleTypes.END_ROD, center.x, center.y + 1.0, center.z,
                24, radius * 0.35, 1.0, radius * 0.35, 0.02);
    }

    private static void spawnFieldBoundary(ServerLevel level, ChronoField field) {
        // One full turn every 90 game ticks. The six points sit 60 degrees apart at heights of
        // 0.3, 1.4 and 2.5, each used twice.
        double angle = (level.getGameTime() % 90L) / 90.0 * Math.PI * 2.0;
        for (int i = 0; i < 6; i++) {
            double a = angle + Math.PI / 3.0 * i;
            level.sendParticles(GOLD_PARTICLE,
                    field.center.x + Math.cos(a) * field.radius,
                    field.center.y + 0.3 + (i % 3) * 1.1,
                    field.center.z + Math.sin(a) * field.radius,
                    1, 0.03, 0.1, 0.03, 0.0);
        }
    }

    private static void drawRewindTrail(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 diff = to.subtract(from);
        // Uses three points per block with a minimum of 8, so a 10-block jump draws 31 pale
        // particles, with an END_ROD on every fourth.
        int points = Math.max(8, (int) (diff.length() * 3.0));
        for (int i = 0; i <= points; i++) {
            Vec3 p = from.add(diff.scale(i / (double) points));
            level.sendParticles(PALE_PARTICLE, p.x, p.y + 1.0, p.z, 1, 0.05, 0.05, 0.05, 0.0);
            if ((i % 4) == 0) {
                level.sendParticles(ParticleTypes.END_ROD, p.x, p.y + 1.0, p.z,
                        1, 0.02, 0.02, 0.02, 0.0);
            }
        }
    }

    private static int level(ServerPlayer player) {
        // Clamped to at least 1, so level - 1 in the Time Stop formulas is never negative.
        return Math.max(1, PowerProgression.getLevel(player, ModEffects.CHRONOS));
    }

    private static boolean canUse(ServerPlayer player) {
        // Fails silently without a message, unlike the cooldown and node checks.
        return ModPowers.hasChronosPower(player)
                && !player.isSpectator()
                && !PowerSuppressionHandler.isSuppressed(player);
    }

    private static boolean node(ServerPlayer player, String nodeId) {
        return PowerProgression.hasNode(player, nodeId);
    }

    private static boolean unlocked(ServerPlayer player, String nodeId) {
        if (node(player, nodeId)) {
            return true;
        }
        overlay(player, "compoundvmod.chronos.locked");
        return false;
    }

    private static void sync(ServerPlayer player) {
        UUID id = player.getUUID();
        ChronoField field = FIELDS.get(id);
        // Does nothing if the client has not registered the channel.
        if (!ServerPlayNetworking.canSend(player, ChronosSyncPayload.TYPE)) {
            return;
        }
        // Fields are sent in this order: field ticks left, field max ticks, stop cooldown, rush
        // cooldown, sight ticks and rewind cooldown, with missing entries sent as 0.
        ServerPlayNetworking.send(player, new ChronosSyncPayload(
                field == null ? 0 : field.ticksLeft,
                field == null ? 0 : field.maxTicks,
                STOP_COOLDOWNS.getOrDefault(id, 0),
                RUSH_COOLDOWNS.getOrDefault(id, 0),
                SIGHT_TICKS.getOrDefault(id, 0),
                REWIND_COOLDOWNS.getOrDefault(id, 0)));
    }

    private static void tickDown(Map<UUID, Integer> map, UUID id) {
        Integer value = map.get(id);
        if (value == null) {
            return;
        }
        // At 1 or less the entry is removed, so a 360-tick cooldown disappears after 360 calls.
        if (value <= 1) {
            map.remove(id);
        } else {
            map.put(id, value - 1);
        }
    }

    /**
     * FIELDS is left alone here; tickLevel and tickFields release fields themselves.
     */
    private static void clearPlayer(UUID id) {
        RUSH_COOLDOWNS.remove(id);
        STOP_COOLDOWNS.remove(id);
        SIGHT_COOLDOWNS.remove(id);
        SIGHT_TICKS.remove(id);
        REWIND_COOLDOWNS.remove(id);
        WIND_COOLDOWNS.remove(id);
        CREEPER_REFLEX_COOLDOWNS.remove(id);
        HISTORY.remove(id);
    }

    private static int secondsLeft(int ticks) {
        // Rounds up with a minimum of 1, so 21 ticks shows 2 seconds and 20 ticks shows 1.
        return Math.max(1, (ticks + 19) / 20);
    }

    private static void overlay(ServerPlayer player, String key, Object... args) {
        player.sendOverlayMessage(Component.translatable(key, args));
    }

    /**
     * Holds the dimension, position and health at one tick.
     */
    private record HistoryPoint(ResourceKey<Level> dimension, Vec3 pos, float health) {
    }

    /**
     * Holds one active freeze: where and how large it is, its remaining and total ticks, and the
     * prior state of everything it caught, keyed by entity id.
     */
    private static final class ChronoField {
        private final ResourceKey<Level> dimension;
        private final Vec3 center;
        private final double radius;
        private final int maxTicks;
        private int ticksLeft;
        /**
         * Maps each frozen mob's id to its noAi value from before the freeze.
         */
        private final Map<Integer, Boolean> frozenMobs = new HashMap<>();
        private final Map<Integer, Vec3> frozenProjectiles = new HashMap<>();
        /**
         * Holds each caught mob's and projectile's gravity setting from before the freeze.
         */
        private final Map<Integer, Boolean> prevNoGravity = new HashMap<>();

        private ChronoField(ResourceKey<Level> dimension, Vec3 center, double radius, int duration) {
            this.dimension = dimension;
            this.center = center;
            this.radius = radius;
            this.maxTicks = duration;
            this.ticksLeft = duration;
        }
    }
}
