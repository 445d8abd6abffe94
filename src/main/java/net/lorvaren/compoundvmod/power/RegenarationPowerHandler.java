/*
 * Drives the power from one end-of-level tick listener and one death-allow listener, both
 * installed by register, plus two public entry points, setRegenerating and woundSeal. All
 * per-player state lives in static UUID-keyed maps and sets shared across levels, so each player
 * is updated by whichever level they are ticked in. Each tick, tickLevel counts down cooldowns and
 * the second-chance timer, then runs heartbeat, passive healing and active healing in that order.
 * Losing the power or entering spectator mode wipes the player's state, which re-arms second
 * chance.
 */
package net.lorvaren.compoundvmod.power;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Implementation of the Regenaration power.
 *
 * MECHANICS:
 *   - Passive healing while not regenerating, when health is at or below a threshold and food is above 6
 *   - Active regeneration heals at a fixed interval and ends with nausea and weakness after 160 ticks
 *   - Heartbeat sound when health is at or below 4 HP
 *   - Wound seal removes harmful effects and fire, heals and grants resistance while regenerating
 *   - Second chance: a fatal blow leaves the player at 1 HP with absorption, then resets after a timer
 *
 * NOTES:
 *   - Uses the ALLOW_DEATH hook to intercept fatal blows
 */
public class RegenarationPowerHandler {

    /**
     * Durations are in server ticks (20 per second) and amounts are in health points, where 2.0 is
     * one heart.
     */
    private static final int PASSIVE_HEAL_INTERVAL_TICKS = 80;
    private static final int OVERDRIVE_HEAL_INTERVAL_TICKS = 10;
    private static final float PASSIVE_HEAL_AMOUNT = 0.5f;
    private static final float OVERDRIVE_HEAL_AMOUNT = 1.0f;
    private static final float HEARTBEAT_HEALTH_THRESHOLD = 4.0f;
    private static final int HEARTBEAT_COOLDOWN_TICKS = 30;
    private static final int MAX_REGEN_USE_TICKS = 160;
    private static final int NAUSEA_DURATION_TICKS = 120;
    private static final int WOUND_SEAL_COOLDOWN_TICKS = 200;
    private static final int SECOND_CHANCE_RESET_TICKS = 1200;
    private static final float SECOND_CHANCE_HEALTH = 1.0f;
    private static final float SECOND_CHANCE_EXTRA_HEALTH = 10.0f;

    /**
     * Membership here is the regenerating flag; the maps beside it hold counters or cooldowns that
     * are present only while running and are removed rather than zeroed.
     */
    private static final Set<UUID> REGENERATING_PLAYERS = new HashSet<>();
    private static final Map<UUID, Integer> HEAL_TICKS = new HashMap<>();
    private static final Map<UUID, Integer> PASSIVE_HEAL_TICKS = new HashMap<>();
    private static final Map<UUID, Integer> HEARTBEAT_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> REGEN_USE_TICKS = new HashMap<>();
    private static final Map<UUID, Integer> WOUND_SEAL_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> SECOND_CHANCE_RESET_TIMERS = new HashMap<>();
    private static final Set<UUID> SECOND_CHANCE_USED = new HashSet<>();

    public static void register() {
        ServerTickEvents.END_LEVEL_TICK.register(RegenarationPowerHandler::tickLevel);
        // Only a death, after armour and effects have reduced the hit, fires second chance; it
        // returns false (cancel death) only when second chance fires, so it is consumed at most
        // once per reset window.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, damageSource, damageAmount) -> {
            // Players without the power, and all non-player entities, always die normally.
            if (entity instanceof ServerPlayer player && ModPowers.hasRegenarationPower(player)) {
                return !triggerSecondChance(player);
            }
            return true;
        });
    }

    /**
     * Starts or stops regeneration for one player.
     *
     * @param player player using the power
     * @param regenerating true to start healing, false to stop healing
     */
    public static void setRegenerating(ServerPlayer player, boolean regenerating) {
        UUID playerId = player.getUUID();
        if (regenerating) {
            if (!ModPowers.hasRegenarationPower(player) || player.isSpectator()) {
                stopRegenerating(playerId);
                return;
            }
            REGENERATING_PLAYERS.add(playerId);
        } else {
            stopRegenerating(playerId);
        }
    }

    /**
     * Runs every tick for one dimension and applies all active Regenaration effects.
     *
     * @param level current server level being ticked
     */
    private static void tickLevel(ServerLevel level) {
        // END_LEVEL_TICK fires once per level per server tick, so each player is processed once
        // per tick.
        for (ServerPlayer player : level.players()) {
            UUID playerId = player.getUUID();
            // Clearing here also drops SECOND_CHANCE_USED, so a player who loses and regains the
            // power gets a fresh second chance.
            if (!ModPowers.hasRegenarationPower(player) || player.isSpectator()) {
                clearAllPlayerState(playerId);
                continue;
            }

            // Cooldowns count down before they are checked, so a 30-tick heartbeat cooldown set on
            // tick T expires on tick T+30, when the next beat plays.
            tickCooldown(HEARTBEAT_COOLDOWNS, playerId);
            tickCooldown(WOUND_SEAL_COOLDOWNS, playerId);
            tickSecondChanceReset(playerId);
            handleHeartbeat(level, player, playerId);
            tickPassiveRegeneration(level, player, playerId);

            // At full health the player stays in REGENERATING_PLAYERS and only the counters reset,
            // so healing resumes after the next hit, and the 160-tick limit counts only
            // consecutive ticks spent below max health.
            if (!REGENERATING_PLAYERS.contains(playerId) || player.getHealth() >= player.getMaxHealth()) {
                HEAL_TICKS.remove(playerId);
                REGEN_USE_TICKS.remove(playerId);
                continue;
            }

            // The use check runs before healing, so no heal happens on the tick the session ends.
            if (tickRegenerationUse(player, playerId)) {
                continue;
            }

            boolean rapid = PowerProgression.hasNode(player, "regen.rapid_mend");
            int interval = rapid ? 6 : OVERDRIVE_HEAL_INTERVAL_TICKS;
            // Example: with interval 10, the counter stores 1 to 9 and heals on the tenth tick.
            // Over a full session, heals land on ticks 10 to 150, giving 15 heals of 1.0 HP. With
            // rapid_mend they land on ticks 6 to 156, giving 26 heals of 1.6 HP.
            int ticks = HEAL_TICKS.getOrDefault(playerId, 0) + 1;
            if (ticks >= interval) {
                player.heal(rapid ? 1.6f : OVERDRIVE_HEAL_AMOUNT);
                player.causeFoodExhaustion(0.35f);
                playHealingSound(level, player);
                HEAL_TICKS.remove(playerId);
            } else {
                HEAL_TICKS.put(playerId, ticks);
            }
        }
    }

    /**
     * Leaves cooldowns and second-chance state intact, so stopping early does not refresh them.
     */
    private static void stopRegenerating(UUID playerId) {
        REGENERATING_PLAYERS.remove(playerId);
        HEAL_TICKS.remove(playerId);
        REGEN_USE_TICKS.remove(playerId);
    }

    private static void clearAllPlayerState(UUID playerId) {
        stopRegenerating(playerId);
        HEARTBEAT_COOLDOWNS.remove(playerId);
        PASSIVE_HEAL_TICKS.remove(playerId);
        WOUND_SEAL_COOLDOWNS.remove(playerId);
        SECOND_CHANCE_RESET_TIMERS.remove(playerId);
        SECOND_CHANCE_USED.remove(playerId);
    }

    /**
     * Removes harmful effects and fire, heals and grants resistance while the player is regenerating.
     *
     * @param player player using the power
     */
    public static void woundSeal(ServerPlayer player) {
        UUID playerId = player.getUUID();
        if (!ModPowers.hasRegenarationPower(player) || player.isSpectator() || !REGENERATING_PLAYERS.contains(playerId)
            || WOUND_SEAL_COOLDOWNS.containsKey(playerId)) {
            return;
        }

        // The non-short-circuit |= makes every removeEffect call run even after one has already
        // returned true.
        boolean sealed = false;
        sealed |= player.removeEffect(MobEffects.POISON);
        sealed |= player.removeEffect(MobEffects.WITHER);
        sealed |= player.removeEffect(MobEffects.HUNGER);
        sealed |= player.removeEffect(MobEffects.WEAKNESS);
        sealed |= player.removeEffect(MobEffects.SLOWNESS);
        sealed |= player.removeEffect(MobEffects.BLINDNESS);
        if (player.isOnFire()) {
            player.extinguishFire();
            sealed = true;
        }

        // With nothing to cleanse and full health, the seal does nothing except start a short
        // 40-tick cooldown, which prevents repeated attempts.
        if (!sealed && player.getHealth() >= player.getMaxHealth()) {
            playFailedSealSound(player);
            WOUND_SEAL_COOLDOWNS.put(playerId, 40);
            return;
        }

        boolean woundMastery = PowerProgression.hasNode(player, "regen.wound_mastery")
            || PowerProgression.hasNode(player, "regen.immortal_flesh");
        player.heal(woundMastery ? 3.5f : 2.0f);
        player.causeFoodExhaustion(1.0f);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.CREAKING_HEART_HURT, SoundSource.PLAYERS, 0.8f, 1.65f);
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, woundMastery ? 100 : 60, 0, false, true, true));
        WOUND_SEAL_COOLDOWNS.put(playerId, woundMastery ? 100 : WOUND_SEAL_COOLDOWN_TICKS);
    }

    /**
     * Returns true only when the death is cancelled. Once used, the player dies normally until
     * tickSecondChanceReset clears the flag.
     */
    private static boolean triggerSecondChance(ServerPlayer player) {
        UUID playerId = player.getUUID();
        if (SECOND_CHANCE_USED.contains(playerId)) {
            return false;
        }

        // immortal_flesh implies second_wind, so it also halves the reset timer.
        boolean secondWind = PowerProgression.hasNode(player, "regen.second_wind")
            || PowerProgression.hasNode(player, "regen.immortal_flesh");
        boolean immortalFlesh = PowerProgression.hasNode(player, "regen.immortal_flesh");
        // Marked used before any health change, so a second fatal hit in the same tick finds it
        // spent and lets vanilla proceed.
        SECOND_CHANCE_USED.add(playerId);
        // Gives 600 ticks (30 seconds) with second_wind or 1200 ticks (60 seconds) without.
        SECOND_CHANCE_RESET_TIMERS.put(playerId, secondWind ? SECOND_CHANCE_RESET_TICKS / 2 : SECOND_CHANCE_RESET_TICKS);
        player.setHealth(SECOND_CHANCE_HEALTH);
        // Math.max keeps any larger absorption the player already has. The target is 10 HP, or 20
        // HP with immortal_flesh.
        player.setAbsorptionAmount(Math.max(player.getAbsorptionAmount(), immortalFlesh ? SECOND_CHANCE_EXTRA_HEALTH
            * 2.0f : SECOND_CHANCE_EXTRA_HEALTH));
        // Amplifiers start at 0, so these are Regeneration II for 120 ticks and Resistance III for
        // 100 ticks.
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 120, 1, false, true, true));
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100, 2, false, true, true));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.9f, 0.85f);
        return true;
    }

    /**
     * Runs only while not actively regenerating, at or below the health threshold and with food
     * above 6. Any other tick resets the counter, so progress toward a heal does not carry across
     * interruptions.
     */
    private static void tickPassiveRegeneration(ServerLevel level, ServerPlayer player, UUID playerId) {
        boolean vitality = PowerProgression.hasNode(player, "regen.vitality");
        float threshold = vitality ? 0.80f : 0.50f;
        // Example: with 20 max health and no vitality, passive healing runs only at or below 10
        // HP. With vitality the limit rises to 16 HP.
        if (REGENERATING_PLAYERS.contains(playerId) || player.getHealth() >= player.getMaxHealth() || player.getHealth() > player.getMaxHealth() * threshold || player.getFoodData().getFoodLevel() <= 6) {
            PASSIVE_HEAL_TICKS.remove(playerId);
            return;
        }

        // Heals 0.5 HP every 80 ticks, or 0.75 HP every 50 ticks with vitality, costing 0.12
        // exhaustion per heal.
        int interval = vitality ? 50 : PASSIVE_HEAL_INTERVAL_TICKS;
        int ticks = PASSIVE_HEAL_TICKS.getOrDefault(playerId, 0) + 1;
        if (ticks >= interval) {
            player.heal(vitality ? 0.75f : PASSIVE_HEAL_AMOUNT);
            player.causeFoodExhaustion(0.12f);
            playHealingSound(level, player);
            PASSIVE_HEAL_TICKS.remove(playerId);
        } else {
            PASSIVE_HEAL_TICKS.put(playerId, ticks);
        }
    }

    /**
     * Runs whether or not the player is regenerating and repeats every 30 ticks while health stays
     * at or below 4 HP.
     */
    private static void handleHeartbeat(ServerLevel level, ServerPlayer player, UUID playerId) {
        if (player.getHealth() > HEARTBEAT_HEALTH_THRESHOLD || HEARTBEAT_COOLDOWNS.containsKey(playerId)) {
            return;
        }

        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.0f, 1.2f);
        HEARTBEAT_COOLDOWNS.put(playerId, HEARTBEAT_COOLDOWN_TICKS);
    }

    private static void playHealingSound(ServerLevel level, ServerPlayer player) {
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.CREAKING_HEART_HURT, SoundSource.PLAYERS, 0.7f, 1.35f);
    }

    /**
     * Returns true on the 160th consecutive tick of active healing, which ends the session. Values
     * 1 to 159 are stored.
     */
    private static boolean tickRegenerationUse(ServerPlayer player, UUID playerId) {
        int useTicks = REGEN_USE_TICKS.getOrDefault(playerId, 0) + 1;
        if (useTicks < MAX_REGEN_USE_TICKS) {
            REGEN_USE_TICKS.put(playerId, useTicks);
            return false;
        }

        // Ends the session the same way stopRegenerating does, then applies the aftereffects.
        REGENERATING_PLAYERS.remove(playerId);
        HEAL_TICKS.remove(playerId);
        REGEN_USE_TICKS.remove(playerId);
        player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, NAUSEA_DURATION_TICKS, 0, false, true, true));
        player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0, false, true, true));
        return true;
    }

    private static void playFailedSealSound(ServerPlayer player) {
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.35f, 0.55f);
    }

    /**
     * Entries count down to 1 and are then removed, so a missing key means the cooldown is ready.
     */
    private static void tickCooldown(Map<UUID, Integer> cooldowns, UUID playerId) {
        Integer cooldown = cooldowns.get(playerId);
        if (cooldown == null) {
            return;
        }
        if (cooldown <= 1) {
            cooldowns.remove(playerId);
        } else {
            cooldowns.put(playerId, cooldown - 1);
        }
    }

    /**
     * Uses the same countdown as tickCooldown, but on expiry also clears SECOND_CHANCE_USED, which
     * re-arms the death intercept.
     */
    private static void tickSecondChanceReset(UUID playerId) {
        Integer resetTimer = SECOND_CHANCE_RESET_TIMERS.get(playerId);
        if (resetTimer == null) {
            return;
        }
        if (resetTimer <= 1) {
            SECOND_CHANCE_RESET_TIMERS.remove(playerId);
            SECOND_CHANCE_USED.remove(playerId);
        } else {
            SECOND_CHANCE_RESET_TIMERS.put(playerId, resetTimer - 1);
        }
    }
}
