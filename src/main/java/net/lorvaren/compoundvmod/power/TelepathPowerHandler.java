/*
 * Implements a set of telepathic abilities for server players: apart from register, each public
 * method is one player action that first checks canUseTelepath, and most also check a cooldown,
 * find a target by aim or by radius, apply effects, and add echo stacks that later casts read to
 * grow stronger. All state lives in static maps. Echoes are keyed by the affected entity's UUID
 * and executions by the target's UUID. Modes, puppet selections, puppets, defender groups and
 * cooldowns are keyed by the player's UUID. register hooks an end-of-level tick and a death hook:
 * the tick purges echoes, counts down executions and cooldowns, and steers puppets and defenders,
 * while the death hook can cancel a telepath's death by moving them into a nearby mob. Commanded
 * mobs are stored as entity ids and resolved again on every tick.
 */
package net.lorvaren.compoundvmod.power;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.progression.GenericNodePerks;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TelepathPowerHandler {
    /**
     * Ranges are in blocks. Each _SQR twin is precomputed so checks can compare against
     * distanceToSqr without a square root. LOOK_RANGE serves puppet selection, and it is also the
     * distance beyond which a selected or active puppet is dropped.
     */
    private static final double LOOK_RANGE = 22.0D;
    private static final double LOOK_RANGE_SQR = LOOK_RANGE * LOOK_RANGE;
    private static final double MIND_LOCK_RANGE = 20.0D;
    private static final double MIND_LOCK_RANGE_SQR = MIND_LOCK_RANGE * MIND_LOCK_RANGE;
    private static final double SUGGESTION_RANGE = 18.0D;
    private static final double SUGGESTION_RANGE_SQR = SUGGESTION_RANGE * SUGGESTION_RANGE;
    private static final double MIND_EXECUTE_RANGE = 16.0D;
    private static final double MIND_EXECUTE_RANGE_SQR = MIND_EXECUTE_RANGE * MIND_EXECUTE_RANGE;
    private static final double PUPPET_RANGE = 17.0D;
    private static final double PUPPET_RANGE_SQR = PUPPET_RANGE * PUPPET_RANGE;
    private static final double COLLECTIVE_RANGE = 24.0D;
    private static final double COLLECTIVE_RANGE_SQR = COLLECTIVE_RANGE * COLLECTIVE_RANGE;
    private static final double NEURAL_SHIELD_RANGE = 8.0D;
    private static final double NEURAL_SHIELD_RANGE_SQR = NEURAL_SHIELD_RANGE * NEURAL_SHIELD_RANGE;
    private static final double MIND_SENSE_RANGE = 24.0D;
    private static final double MIND_SENSE_RANGE_SQR = MIND_SENSE_RANGE * MIND_SENSE_RANGE;
    private static final double REINCARNATION_RANGE = 18.0D;
    private static final double REINCARNATION_RANGE_SQR = REINCARNATION_RANGE * REINCARNATION_RANGE;

    /**
     * Durations and cooldowns are in game ticks at 20 per second, so 14 * 20 is 280 ticks; an echo
     * entry lives that long after its most recent refresh.
     */
    private static final int ECHO_DURATION_TICKS = 14 * 20;
    /**
     * Several abilities scale with this count: mind lock gains 30 ticks per stack, mind execute
     * loses 6 focus ticks per stack and puppet control gains 50 ticks per stack.
     */
    private static final int MAX_ECHO_STACKS = 4;
    private static final int MIND_LOCK_COOLDOWN_TICKS = 4 * 20;
    private static final int SUGGESTION_COOLDOWN_TICKS = 4 * 20;
    private static final int MIND_EXECUTE_COOLDOWN_TICKS = 10 * 20;
    /**
     * Base countdown before mind execute strikes; with the cap of 4 echo stacks it shortens to 60
     * - 24 = 36 ticks.
     */
    private static final int MIND_EXECUTE_FOCUS_TICKS = 3 * 20;
    private static final int PUPPET_COOLDOWN_TICKS = 8 * 20;
    private static final int COLLECTIVE_COOLDOWN_TICKS = 18 * 20;
    private static final int NEURAL_SHIELD_COOLDOWN_TICKS = 12 * 20;
    private static final int MIND_SENSE_COOLDOWN_TICKS = 2 * 20;
    private static final int PUPPET_DURATION_TICKS = 12 * 20;
    private static final int DEFENDER_DURATION_TICKS = 16 * 20;
    /**
     * tryReincarnate refuses while the player's entry in REINCARNATION_RESET_TIMERS exists, and
     * this is how long that entry lasts: 1200 ticked ticks, or one minute.
     */
    private static final int REINCARNATION_RESET_TICKS = 60 * 20;

    /**
     * Modes are plain ints cycled modulo MODE_COUNT. A mode that applySuggestion and modeKey do
     * not handle affects no mob and is shown with the attack label.
     */
    private static final int MODE_ATTACK = 0;
    private static final int MODE_DEFEND = 1;
    private static final int MODE_IGNORE = 2;
    private static final int MODE_COUNT = 3;

    /**
     * Keyed by the affected entity's UUID, not the caster's, so stacks build on a target whichever
     * telepath hits it; players can carry echoes too.
     */
    private static final Map<UUID, EchoState> ECHOES = new HashMap<>();
    /**
     * Player UUID to the chosen mode; a missing entry means MODE_ATTACK.
     */
    private static final Map<UUID, Integer> SUGGESTION_MODES = new HashMap<>();
    /**
     * Player UUID to the group of mobs guarding that player. A new defend order replaces the
     * group, and the replaced mobs are no longer steered.
     */
    private static final Map<UUID, DefenderState> DEFENDERS = new HashMap<>();
    /**
     * Player UUID to the entity id of the mob picked by the first call of puppetControl, which the
     * second call consumes.
     */
    private static final Map<UUID, Integer> PUPPET_SELECTIONS = new HashMap<>();
    /**
     * Player UUID to the single active puppet of that player.
     */
    private static final Map<UUID, PuppetState> PUPPETS = new HashMap<>();
    /**
     * Keyed by the target's UUID, so a target has at most one pending execution; a later cast on
     * the same target, from any caster, overwrites it.
     */
    private static final Map<UUID, ExecuteState> EXECUTIONS = new HashMap<>();

    /**
     * Remaining ticks per player UUID; an entry is removed when it runs out, so a missing key
     * means the ability is ready.
     */
    private static final Map<UUID, Integer> MIND_LOCK_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> SUGGESTION_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> MIND_EXECUTE_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> PUPPET_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> COLLECTIVE_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> NEURAL_SHIELD_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> MIND_SENSE_COOLDOWNS = new HashMap<>();
    /**
     * Unlike the cooldowns, this map is read by presence: tryReincarnate refuses while any entry
     * exists for the player.
     */
    private static final Map<UUID, Integer> REINCARNATION_RESET_TIMERS = new HashMap<>();

    /**
     * Without the level tick hook, no cooldown counts down, no echo expires, and puppets,
     * defenders and executions never advance.
     */
    public static void register() {
        ServerTickEvents.END_LEVEL_TICK.register(TelepathPowerHandler::tickLevel);
        // Only a death, after armour and effects have reduced the hit, fires reincarnation; its
        // reset timer stops it firing twice within REINCARNATION_RESET_TICKS.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, damageAmount) -> {
            // Returning false from ALLOW_DEATH cancels the death, so a successful reincarnation
            // keeps the player alive; players without the power, and spectators, die normally.
            if (entity instanceof ServerPlayer player && ModPowers.hasTelepathPower(player) && !player.isSpectator()) {
                return !tryReincarnate(player);
            }

            return true;
        });
    }

    /**
     * Slows, weakens and tires the entity the caster aims at within 20 blocks. Echo stacks are
     * read before addEcho, so this cast's own stack only helps later casts. A miss plays the fail
     * sound but starts no cooldown.
     */
    public static void mindLock(ServerPlayer player) {
        UUID playerId = player.getUUID();
        if (!canUseTelepath(player) || isCoolingDown(MIND_LOCK_COOLDOWNS, player, "compoundvmod.telepath.mind_lock.cooldown")) {
            return;
        }

        LivingEntity target = findLookedAtTarget(player, MIND_LOCK_RANGE, MIND_LOCK_RANGE_SQR);
        if (target == null) {
            fail(player);
            return;
        }

        int echoStacks = echoStacks(target);
        // Base 140 ticks plus 30 per stack, then cut by scaledDuration: a player with 2 stacks
        // gets (140 + 60) / 2 = 100 ticks, and a plain mob gets the full 200.
        int duration = scaledDuration(target, 7 * 20 + echoStacks * 30);
        // Amplifiers are zero-based: mobs get Slowness VI, players Slowness III, and boss-like
        // targets of either kind Slowness II. Weakness is one level lower but at least amplifier
        // 1, giving V, II and II.
        int amplifier = target instanceof ServerPlayer ? 2 : 5;
        if (isBossLike(target)) {
            amplifier = 1;
        }

        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, duration, amplifier, false, true, true));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, duration, Math.max(1, amplifier - 1), false, true, true));
        target.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, duration, 1, false, true, true));
        addEcho(target);
        pulse(level(player), target, 18, 0.35D);
        level(player).playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.65F, 1.7F);
        sendOverlay(player, Component.translatable("compoundvmod.telepath.mind_lock.hit", target.getDisplayName()));
        // The cooldown starts only after a hit, with the base 80 ticks passed through
        // GenericNodePerks.scaleCooldown.
        MIND_LOCK_COOLDOWNS.put(playerId, GenericNodePerks.scaleCooldown(player, "effect.compoundvmod.telepath", MIND_LOCK_COOLDOWN_TICKS));
    }

    /**
     * Advances the stored mode that suggestionCommand and collectiveOrder both read, with no
     * cooldown. With no entry the current mode counts as attack, so the first press selects
     * defend; from ignore, (2 + 1) % 3 wraps back to 0, attack.
     */
    public static void cycleSuggestionMode(ServerPlayer player) {
        if (!canUseTelepath(player)) {
            return;
        }

        UUID playerId = player.getUUID();
        int next = (SUGGESTION_MODES.getOrDefault(playerId, MODE_ATTACK) + 1) % MODE_COUNT;
        SUGGESTION_MODES.put(playerId, next);
        sendOverlay(player, Component.translatable("compoundvmod.telepath.mode", Component.translatable(modeKey(next))));
        level(player).playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.35F, 1.4F);
    }

    /**
     * Applies the current mode to up to 9 non-boss, non-allied mobs within 18 blocks through
     * applySuggestion. Only mobs for which applySuggestion reports a change count toward the cap
     * and the reported total; if none count, the cast fails without starting a cooldown.
     */
    public static void suggestionCommand(ServerPlayer player) {
        UUID playerId = player.getUUID();
        if (!canUseTelepath(player) || isCoolingDown(SUGGESTION_COOLDOWNS, player, "compoundvmod.telepath.suggestion.cooldown")) {
            return;
        }

        int mode = SUGGESTION_MODES.getOrDefault(playerId, MODE_ATTACK);
        // Attack mode needs a victim first: the player's last attacker or the nearest mob
        // targeting them. Without one, the command aborts before touching any mob.
        LivingEntity attackTarget = mode == MODE_ATTACK ? nearestThreatForAttack(player) : null;
        if (mode == MODE_ATTACK && attackTarget == null) {
            sendOverlay(player, Component.translatable("compoundvmod.telepath.suggestion.attack.no_target"));
            fail(player);
            return;
        }

        if (attackTarget != null) {
            markSelection(attackTarget);
        }

        int affected = 0;
        // attackTarget is null outside attack mode, so echoStacks gives 0 there. The raised cap of
        // 12 applies only when the attack target already carries an echo.
        int maxTargets = echoStacks(attackTarget) > 0 ? 12 : 9;
        // Outside defend mode the list is immutable and empty; add is only reached in defend mode.
        List<Integer> defenderIds = mode == MODE_DEFEND ? new ArrayList<>() : List.of();

        for (Mob mob : nearbyMobs(level(player), player, SUGGESTION_RANGE, SUGGESTION_RANGE_SQR)) {
            // The cap is checked before each mob, so at most maxTargets mobs are changed; mobs
            // that are skipped or left unchanged do not use up a slot.
            if (affected >= maxTargets) {
                break;
            }
            if (!canAffectMob(mob)) {
                continue;
            }

            if (applySuggestion(player, mob, mode, attackTarget)) {
                addEcho(mob);
                if (mode == MODE_DEFEND) {
                    defenderIds.add(mob.getId());
                }
                affected++;
            }
        }

        if (affected <= 0) {
            fail(player);
            return;
        }

        pulse(level(player), player, 36, 1.10D);
        level(player).playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.PLAYERS, 0.75F, 1.35F);
        sendOverlay(player, Component.translatable("compoundvmod.telepath.suggestion.hit", Component.translatable(modeKey(mode)), affected));

        if (mode == MODE_DEFEND && !defenderIds.isEmpty()) {
            // This replaces any earlier defender group of this player, and the mobs of that group
            // stop being steered by tickDefenders.
            DEFENDERS.put(playerId, new DefenderState(List.copyOf(defenderIds), DEFENDER_DURATION_TICKS));
        }

        SUGGESTION_COOLDOWNS.put(playerId, GenericNodePerks.scaleCooldown(player, "effect.compoundvmod.telepath", SUGGESTION_COOLDOWN_TICKS));
    }

    /**
     * Starts a countdown on the entity aimed at within 16 blocks; tickExecutions holds the target
     * in place each tick and calls executeTarget when the count reaches zero. The cooldown starts
     * at the cast, not at the strike, and stays spent even if the countdown is cancelled.
     */
    public static void mindExecute(ServerPlayer player) {
        UUID playerId = player.getUUID();
        if (!canUseTelepath(player) || isCoolingDown(MIND_EXECUTE_COOLDOWNS, player, "compoundvmod.telepath.mind_execute.cooldown")) {
            return;
        }

        LivingEntity target = findLookedAtTarget(player, MIND_EXECUTE_RANGE, MIND_EXECUTE_RANGE_SQR);
        if (target == null) {
            fail(player);
            return;
        }

        int echoStacks = echoStacks(target);
        // Focus is 60 ticks minus 6 per echo stack, with a floor of 35: 2 stacks give 48 ticks.
        int focusTicks = Math.max(35, MIND_EXECUTE_FOCUS_TICKS - echoStacks * 6);
        // These opening effects last 20 ticks beyond the countdown, and tickExecutions also renews
        // shorter ones on every tick while it runs.
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, focusTicks + 20, isBossLike(target) ? 1 : 8, false, true, true));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, focusTicks + 20, 3, false, true, true));
        target.addEffect(new MobEffectInstance(MobEffects.NAUSEA, focusTicks + 20, 1, false, true, true));
        // The target is stored both by UUID, as the map key, and by entity id, which
        // tickExecutions uses to find it in the level.
        EXECUTIONS.put(target.getUUID(), new ExecuteState(playerId, target.getId(), focusTicks));
        addEcho(target);
        pulse(level(player), target, 42, 0.55D);
        level(player).playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.55F, 1.65F);
        sendOverlay(player, Component.translatable("compoundvmod.telepath.mind_execute.focus", target.getDisplayName()));
        MIND_EXECUTE_COOLDOWNS.put(playerId, GenericNodePerks.scaleCooldown(player, "effect.compoundvmod.telepath", MIND_EXECUTE_COOLDOWN_TICKS));
    }

    /**
     * Works in two calls. The first, with no selection stored, marks the non-boss mob aimed at
     * within 22 blocks and neither checks nor starts a cooldown. The second checks the cooldown,
     * finds the selected mob again, picks a victim and hands both to tickPuppet through PUPPETS.
     */
    public static void puppetControl(ServerPlayer player) {
        UUID playerId = player.getUUID();
        if (!canUseTelepath(player)) {
            return;
        }

        LivingEntity lookedTarget = findLookedAtTarget(player, LOOK_RANGE, LOOK_RANGE_SQR);
        Integer selectedPuppetId = PUPPET_SELECTIONS.get(playerId);
        if (selectedPuppetId == null) {
            if (!(lookedTarget instanceof Mob selectedMob) || !canAffectMob(selectedMob) || isBossLike(selectedMob)) {
                sendOverlay(player, Component.translatable("compoundvmod.telepath.puppet.select_mob"));
                fail(player);
                return;
            }

            PUPPET_SELECTIONS.put(playerId, selectedMob.getId());
            markSelection(selectedMob);
            addEcho(selectedMob);
            pulse(level(player), selectedMob, 18, 0.35D);
            sendOverlay(player, Component.translatable("compoundvmod.telepath.puppet.selected", selectedMob.getDisplayName()));
            level(player).playSound(null, selectedMob.getX(), selectedMob.getY(), selectedMob.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.55F, 1.2F);
            return;
        }

        if (isCoolingDown(PUPPET_COOLDOWNS, player, "compoundvmod.telepath.puppet.cooldown")) {
            return;
        }

        Entity selectedEntity = level(player).getEntity(selectedPuppetId);
        // The selection is dropped if the mob is gone, has become boss-like or has moved more than
        // 22 blocks away, so the next call starts a fresh selection.
        if (!(selectedEntity instanceof Mob mob) || !canAffectMob(mob) || isBossLike(mob) || mob.distanceToSqr(player) > LOOK_RANGE_SQR) {
            PUPPET_SELECTIONS.remove(playerId);
            sendOverlay(player, Component.translatable("compoundvmod.telepath.puppet.lost"));
            fail(player);
            return;
        }

        // Aiming at another entity makes it the victim; aiming at the puppet itself, or at
        // nothing, falls back to the nearest living entity within 10 blocks of the puppet.
        LivingEntity attackTarget = lookedTarget == mob ? null : lookedTarget;
        if (attackTarget == null || attackTarget == player || attackTarget == mob) {
            attackTarget = nearestEnemyForPuppet(player, mob);
        }

        // The selection is kept on this failure, so the player can aim again and retry without
        // reselecting.
        if (attackTarget == null) {
            sendOverlay(player, Component.translatable("compoundvmod.telepath.puppet.no_target"));
            fail(player);
            return;
        }

        markSelection(attackTarget);
        // 240 ticks plus 50 per stack on the puppet. The selection call already added a stack, so
        // a mob ordered within 280 ticks of being picked gets at least 290 ticks.
        int duration = PUPPET_DURATION_TICKS + echoStacks(mob) * 50;
        PuppetState previous = PUPPETS.put(playerId, new PuppetState(mob.getId(), attackTarget == null ? -1 : attackTarget.getId(), duration));
        // The previous puppet is stopped before this mob is given its target, so re-puppeting the
        // same mob does not have its fresh target cleared by stopPuppet.
        if (previous != null) {
            stopPuppet(level(player), previous);
        }

        mob.setTarget(attackTarget);
        addEcho(mob);
        pulse(level(player), mob, 28, 0.45D);
        level(player).playSound(null, mob.getX(), mob.getY(), mob.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.80F, 0.70F);
        sendOverlay(player, Component.translatable("compoundvmod.telepath.puppet.hit", mob.getDisplayName(), attackTarget.getDisplayName()));
        PUPPET_COOLDOWNS.put(playerId, GenericNodePerks.scaleCooldown(player, "effect.compoundvmod.telepath", PUPPET_COOLDOWN_TICKS));
        // Clearing the selection makes the next call select a mob again rather than reissue an
        // order.
        PUPPET_SELECTIONS.remove(playerId);
    }

    /**
     * A wider form of suggestionCommand that uses the same mode and attack-target rules over 24
     * blocks, with up to 18 non-boss mobs and no echo bonus to the cap. In any mode it also
     * briefly slows and weakens each other player in range for whom
     * ModPowers.hasAnyPermanentVPower is true; those players are not capped, but they count toward
     * the reported total.
     */
    public static void collectiveOrder(ServerPlayer player) {
        UUID playerId = player.getUUID();
        if (!canUseTelepath(player) || isCoolingDown(COLLECTIVE_COOLDOWNS, player, "compoundvmod.telepath.collective.cooldown")) {
            return;
        }

        int mode = SUGGESTION_MODES.getOrDefault(playerId, MODE_ATTACK);
        LivingEntity attackTarget = mode == MODE_ATTACK ? nearestThreatForAttack(player) : null;
        if (mode == MODE_ATTACK && attackTarget == null) {
            sendOverlay(player, Component.translatable("compoundvmod.telepath.suggestion.attack.no_target"));
            fail(player);
            return;
        }

        if (attackTarget != null) {
            markSelection(attackTarget);
        }

        int affected = 0;
        List<Integer> defenderIds = mode == MODE_DEFEND ? new ArrayList<>() : List.of();
        for (Mob mob : nearbyMobs(level(player), player, COLLECTIVE_RANGE, COLLECTIVE_RANGE_SQR)) {
            // The cap of 18 limits mobs only; players added by the loop below can push the total
            // past it.
            if (affected >= 18) {
                break;
            }

            if (!canAffectMob(mob) || isBossLike(mob)) {
                continue;
            }

            if (applyCollective(player, mob, mode, attackTarget)) {
                addEcho(mob);
                if (mode == MODE_DEFEND) {
                    defenderIds.add(mob.getId());
                }
                affected++;
            }
        }

        // Players are filtered by distance and power only; isAlliedTo is not consulted here,
        // unlike for mobs.
        for (ServerPlayer other : level(player).players()) {
            if (other == player || other.distanceToSqr(player) > COLLECTIVE_RANGE_SQR || !ModPowers.hasAnyPermanentVPower(other)) {
                continue;
            }

            other.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 4 * 20, 1, false, true, true));
            other.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 4 * 20, 1, false, true, true));
            addEcho(other);
            affected++;
        }

        if (affected <= 0) {
            fail(player);
            return;
        }

        pulse(level(player), player, 80, 2.2D);
        level(player).playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.8F, 1.35F);
        sendOverlay(player, Component.translatable("compoundvmod.telepath.collective.hit", Component.translatable(modeKey(mode)), affected));

        if (mode == MODE_DEFEND && !defenderIds.isEmpty()) {
            DEFENDERS.put(playerId, new DefenderState(List.copyOf(defenderIds), DEFENDER_DURATION_TICKS));
        }
        COLLECTIVE_COOLDOWNS.put(playerId, GenericNodePerks.scaleCooldown(player, "effect.compoundvmod.telepath", COLLECTIVE_COOLDOWN_TICKS));
    }

    /**
     * Buffs the caster and shoves back everything within 8 blocks. Once past the cooldown it never
     * fails: with nothing in range it still grants the buffs, reports 0 and starts the cooldown.
     */
    public static void neuralShield(ServerPlayer player) {
        UUID playerId = player.getUUID();
        if (!canUseTelepath(player) || isCoolingDown(NEURAL_SHIELD_COOLDOWNS, player, "compoundvmod.telepath.neural_shield.cooldown")) {
            return;
        }

        int affected = 0;
        // Amplifier 1 is Resistance II and amplifier 2 is Absorption III, both for 160 ticks.
        // Because it is finite, this Resistance is not removed by clearLegacyTelepathPlaceholders.
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 8 * 20, 1, false, true, true));
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 8 * 20, 2, false, true, true));
        for (Mob mob : nearbyMobs(level(player), player, NEURAL_SHIELD_RANGE, NEURAL_SHIELD_RANGE_SQR)) {
            if (!canAffectMob(mob)) {
                continue;
            }

            // Every affectable mob in range loses its target, not just mobs chasing the caster.
            mob.setTarget(null);
            mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 5 * 20, 3, false, true, true));
            mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 5 * 20, 1, false, true, true));
            pushAway(player, mob, 0.85D);
            addEcho(mob);
            affected++;
        }

        for (ServerPlayer other : level(player).players()) {
            if (other == player || other.distanceToSqr(player) > NEURAL_SHIELD_RANGE_SQR || !ModPowers.hasAnyPermanentVPower(other)) {
                continue;
            }
            other.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 3 * 20, 1, false, true, true));
            other.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 3 * 20, 0, false, true, true));
            pushAway(player, other, 0.55D);
            addEcho(other);
            affected++;
        }

        pulse(level(player), player, 70, 1.7D);
        level(player).playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.45F, 1.85F);
        sendOverlay(player, Component.translatable("compoundvmod.telepath.neural_shield.hit", affected));
        NEURAL_SHIELD_COOLDOWNS.put(playerId, GenericNodePerks.scaleCooldown(player, "effect.compoundvmod.telepath", NEURAL_SHIELD_COOLDOWN_TICKS));
    }

    /**
     * Reports how many living entities other than the caster lie within 24 blocks, and names the
     * one aimed at if there is one. The count includes players, allies and boss-like entities. The
     * cooldown is a flat 40 ticks that is not passed through scaleCooldown, and no echo is added.
     */
    public static void mindSense(ServerPlayer player) {
        UUID playerId = player.getUUID();
        if (!canUseTelepath(player) || isCoolingDown(MIND_SENSE_COOLDOWNS, player, "compoundvmod.telepath.mind_sense.cooldown")) {
            return;
        }

        LivingEntity lookedTarget = findLookedAtTarget(player, MIND_SENSE_RANGE, MIND_SENSE_RANGE_SQR);
        int count = 0;
        // This overload of getEntities tests the predicate against the level's entities without a
        // bounding box, so its cost grows with the number of loaded entities.
        for (LivingEntity target : level(player).getEntities(EntityTypeTest.forClass(LivingEntity.class), candidate ->
                candidate != player
                        && candidate.isAlive()
                        && candidate.distanceToSqr(player) <= MIND_SENSE_RANGE_SQR)) {
            count++;
        }

        if (lookedTarget == null) {
            sendOverlay(player, Component.translatable("compoundvmod.telepath.mind_sense.scan", count));
        } else {
            sendOverlay(player, Component.translatable("compoundvmod.telepath.mind_sense.target", lookedTarget.getDisplayName(), count));
        }

        level(player).playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.35F, 0.7F);
        MIND_SENSE_COOLDOWNS.put(playerId, MIND_SENSE_COOLDOWN_TICKS);
    }

    /**
     * Releases the player's puppet and defenders. A pending puppet selection and any mind execute
     * countdown are left untouched.
     */
    public static void disband(ServerPlayer player) {
        if (!canUseTelepath(player)) {
            return;
        }

        UUID playerId = player.getUUID();
        // The count must be taken before stopPlayerCommands, which removes the entries it reads.
        int released = commandedMobCount(playerId);
        stopPlayerCommands(level(player), playerId);
        if (released <= 0) {
            sendOverlay(player, Component.translatable("compoundvmod.telepath.disband.empty"));
            fail(player);
            return;
        }

        level(player).playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.55F, 0.85F);
        sendOverlay(player, Component.translatable("compoundvmod.telepath.disband.hit", released));
    }

    /**
     * Runs at the end of every server level's tick, so each player's timers advance once per tick
     * in the level they are in; a player who is in no level is not ticked at all.
     */
    private static void tickLevel(ServerLevel level) {
        // echoStacks rechecks expiry on read, so this purge keeps the map from growing rather than
        // deciding whether an echo counts.
        ECHOES.entrySet().removeIf(entry -> entry.getValue().expireGameTime <= level.getGameTime());
        tickExecutions(level);

        for (ServerPlayer player : level.players()) {
            UUID playerId = player.getUUID();
            if (!canUseTelepath(player)) {
                // Commands are stopped before clearPlayerState, because clearPlayerState drops the
                // PUPPETS and DEFENDERS entries that stopPlayerCommands needs to release the mobs.
                stopPlayerCommands(level, playerId);
                // Saved before the clear. Timers are only counted down in the branch below, so a
                // suppressed player's timer is frozen rather than running out, while a player who
                // loses the power outright loses the timer as well.
                Integer reincarnationReset = REINCARNATION_RESET_TIMERS.get(playerId);
                clearPlayerState(playerId);
                // Suppression keeps the reincarnation reset timer, so it cannot make reincarnation
                // ready again.
                if (reincarnationReset != null && PowerSuppressionHandler.isSuppressed(player)) {
                    REINCARNATION_RESET_TIMERS.put(playerId, reincarnationReset);
                }
                continue;
            }

            // Runs on every tick, so an infinite Night Vision or Resistance cannot stay on a
            // telepath.
            clearLegacyTelepathPlaceholders(player);
            tickCooldown(MIND_LOCK_COOLDOWNS, playerId);
            tickCooldown(SUGGESTION_COOLDOWNS, playerId);
            tickCooldown(MIND_EXECUTE_COOLDOWNS, playerId);
            tickCooldown(PUPPET_COOLDOWNS, playerId);
            tickCooldown(COLLECTIVE_COOLDOWNS, playerId);
            tickCooldown(NEURAL_SHIELD_COOLDOWNS, playerId);
            tickCooldown(MIND_SENSE_COOLDOWNS, playerId);
            tickCooldown(REINCARNATION_RESET_TIMERS, playerId);
            // Puppet and defenders are driven inside the per-player loop, so they advance only
            // while their owner is in this level and can use the power.
            tickPuppet(level, player, playerId);
            tickDefenders(level, player, playerId);
        }
    }

    /**
     * Advances each pending mind execute whose target is in this level. An entry whose target id
     * does not resolve here is left unchanged, so its countdown waits while the target is
     * elsewhere or unloaded. An entry is dropped once the target dies, or once the caster is
     * offline, in another level, unable to use the power or more than 16 blocks away.
     */
    private static void tickExecutions(ServerLevel level) {
        if (EXECUTIONS.isEmpty()) {
            return;
        }

        // Iterates a copy of the keys because entries are removed or replaced inside the loop.
        for (UUID targetUuid : List.copyOf(EXECUTIONS.keySet())) {
            ExecuteState state = EXECUTIONS.get(targetUuid);
            if (state == null) {
                continue;
            }

            Entity entity = level.getEntity(state.targetId);
            if (entity == null) {
                continue;
            }

            if (!(entity instanceof LivingEntity target) || !target.isAlive()) {
                EXECUTIONS.remove(targetUuid);
                continue;
            }

            ServerPlayer caster = level.getServer().getPlayerList().getPlayer(state.casterId);
            if (caster == null || caster.level() != level || !canUseTelepath(caster) || caster.distanceToSqr(target) > MIND_EXECUTE_RANGE_SQR) {
                EXECUTIONS.remove(targetUuid);
                continue;
            }

            // Decremented before the check, so a stored 60 strikes on the 60th tick after the
            // cast, when it reaches 0.
            int ticksLeft = state.ticksLeft - 1;
            // Slowness and Weakness last only 8 ticks and are renewed on every tick, so they wear
            // off soon after a countdown is cancelled.
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 8, isBossLike(target) ? 1 : 8, false, true, true));
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 8, 3, false, true, true));
            target.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 30, 1, false, true, true));
            shakeTarget(target);

            // Particles follow every fifth value of the countdown, not of game time.
            if (ticksLeft % 5 == 0) {
                pulse(level, target, 10, 0.28D);
            }

            if (ticksLeft <= 0) {
                executeTarget(level, caster, target);
                EXECUTIONS.remove(targetUuid);
            } else {
                // Records are immutable, so progress is saved by replacing the entry.
                EXECUTIONS.put(targetUuid, new ExecuteState(state.casterId, state.targetId, ticksLeft));
            }
        }
    }

    /**
     * Removes Night Vision and Resistance only when their duration is infinite, whatever granted
     * them; finite instances, such as the Resistance from neuralShield, are left alone.
     */
    private static void clearLegacyTelepathPlaceholders(ServerPlayer player) {
        MobEffectInstance nightVision = player.getEffect(MobEffects.NIGHT_VISION);
        if (nightVision != null && nightVision.isInfiniteDuration()) {
            player.removeEffect(MobEffects.NIGHT_VISION);
        }

        MobEffectInstance resistance = player.getEffect(MobEffects.RESISTANCE);
        if (resistance != null && resistance.isInfiniteDuration()) {
            player.removeEffect(MobEffects.RESISTANCE);
        }
    }

    /**
     * Keeps one puppet chasing and hitting its victim on each tick. A lost puppet or victim ends
     * control at once; the timer is checked only after that, so the final tick steers the puppet
     * one last time before releasing it.
     */
    private static void tickPuppet(ServerLevel level, ServerPlayer player, UUID playerId) {
        PuppetState state = PUPPETS.get(playerId);
        if (state == null) {
            return;
        }

        int ticks = state.ticksLeft - 1;
        Entity puppetEntity = level.getEntity(state.puppetId);
        // A puppet farther than 22 blocks from its controller is released.
        if (!(puppetEntity instanceof Mob puppet) || !puppet.isAlive() || puppet.distanceToSqr(player) > LOOK_RANGE_SQR) {
            stopPuppet(level, state);
            PUPPETS.remove(playerId);
            return;
        }

        // A negative target id means no fixed victim, and the puppet is then only held until its
        // time runs out.
        Entity targetEntity = state.targetId < 0 ? null : level.getEntity(state.targetId);
        if (targetEntity instanceof LivingEntity target && target.isAlive() && target != puppet) {
            puppet.setTarget(target);
            puppet.setAggressive(true);
            // Target, aggression and navigation are set again on every tick, overriding whatever
            // the mob's own AI chose since the previous tick.
            puppet.getNavigation().moveTo(target, 1.0D);
            forcePuppetAttack(level, puppet, target);
        } else if (state.targetId >= 0) {
            stopPuppet(level, state);
            PUPPETS.remove(playerId);
            return;
        }

        if (ticks <= 0) {
            stopPuppet(level, state);
            PUPPETS.remove(playerId);
            return;
        }

        PUPPETS.put(playerId, new PuppetState(state.puppetId, state.targetId, ticks));
        // Particles use game time, so all puppets pulse together every 10 ticks.
        if (level.getGameTime() % 10L == 0L) {
            pulse(level, puppet, 5, 0.18D);
        }
    }

    /**
     * Steers each remaining defender on every tick, either toward the nearest threat within 12
     * blocks of the player or back to its slot in an arc in front of the player. Defenders that
     * died, vanished or strayed beyond 18 blocks are dropped from the list without stopDefenders.
     * The group ends when none remain or when its time runs out.
     */
    private static void tickDefenders(ServerLevel level, ServerPlayer player, UUID playerId) {
        DefenderState state = DEFENDERS.get(playerId);
        if (state == null) {
            return;
        }

        int ticks = state.ticksLeft - 1;

        if (ticks <= 0) {
            stopDefenders(level, state);
            DEFENDERS.remove(playerId);
            return;
        }

        List<Integer> activeIds = new ArrayList<>();
        int slot = 0;
        // total is the size of the previous tick's list, while slot counts only this tick's
        // survivors. After losses, the arc is spaced for the old count for one tick, until the
        // pruned list is saved.
        int total = Math.max(1, state.mobIds.size());
        for (int mobId : state.mobIds) {
            Entity entity = level.getEntity(mobId);
            if (!(entity instanceof Mob defender) || !defender.isAlive() || defender.distanceToSqr(player) > SUGGESTION_RANGE_SQR) {
                continue;
            }

            LivingEntity threat = nearestThreatForDefense(player, defender);
            if (threat != null) {
                defender.setTarget(threat);
                defender.setAggressive(true);
                defender.getNavigation().moveTo(threat, 1.0D);
                forceDefenderAttack(level, defender, threat);
            } else {
                // Only a target equal to the player is cleared, so a defender keeps any other
                // target it has picked up.
                if (defender.getTarget() == player) {
                    defender.setTarget(null);
                }
                Vec3 guardPos = defenderFormationPosition(player, slot, total);
                defender.getNavigation().moveTo(guardPos.x, guardPos.y, guardPos.z, 1.0D);
            }
            activeIds.add(mobId);
            slot++;
        }

        if (activeIds.isEmpty()) {
            DEFENDERS.remove(playerId);
        } else {
            DEFENDERS.put(playerId, new DefenderState(List.copyOf(activeIds), ticks));
        }
    }

    /**
     * Returns whether the mob counts as affected. Attack mode only sets the target. Defend mode
     * always counts the mob, even when no threat is found. Ignore mode counts only mobs that were
     * targeting the player and clears that target. Any other mode value affects nothing.
     */
    private static boolean applySuggestion(ServerPlayer player, Mob mob, int mode, LivingEntity attackTarget) {
        if (mode == MODE_ATTACK) {
            if (attackTarget == null || attackTarget == player || attackTarget == mob) {
                return false;
            }

            mob.setTarget(attackTarget);
            return true;
        }

        if (mode == MODE_DEFEND) {
            LivingEntity threat = nearestThreatForDefense(player, mob);
            if (threat != null) {
                mob.setTarget(threat);
                mob.setAggressive(true);
                mob.getNavigation().moveTo(threat, 1.0D);
            } else if (mob.getTarget() == player) {
                mob.setTarget(null);
            }
            return true;
        }

        if (mode == MODE_IGNORE) {
            if (mob.getTarget() == player) {
                mob.setTarget(null);
                return true;
            }
            return false;
        }

        return false;
    }

    /**
     * Collective orders follow exactly the suggestion rules; they differ only in the range, cap
     * and filters that collectiveOrder applies before calling this.
     */
    private static boolean applyCollective(ServerPlayer player, Mob mob, int mode, LivingEntity attackTarget) {
        return applySuggestion(player, mob, mode, attackTarget);
    }

    /**
     * Called from the death hook. On success the player escapes death by taking the place of the
     * nearest eligible mob, which is removed without dying. Returns false with no side effects
     * when the reset timer is running, the player is suppressed or no host is found.
     */
    private static boolean tryReincarnate(ServerPlayer player) {
        UUID playerId = player.getUUID();
        if (REINCARNATION_RESET_TIMERS.containsKey(playerId) || PowerSuppressionHandler.isSuppressed(player)) {
            return false;
        }

        Mob host = nearestReincarnationHost(player);
        if (host == null) {
            return false;
        }

        ServerLevel level = level(player);
        // The player's puppet and defenders are released before the teleport.
        stopPlayerCommands(level, playerId);
        // The position is read before discard, so the teleport still has it once the host is gone.
        Vec3 hostPosition = host.position();
        addEcho(host);
        level.playSound(null, host.getX(), host.getY(), host.getZ(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.9F, 0.75F);
        pulse(level, host, 70, 0.85D);
        host.discard();

        player.teleportTo(level, hostPosition.x, hostPosition.y, hostPosition.z, Collections.emptySet(), player.getYRot(), player.getXRot(), false);
        // Health is set to 8 points, or to the maximum if that is lower.
        player.setHealth(Math.min(player.getMaxHealth(), 8.0F));
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0D;
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 5 * 20, 1, false, true, true));
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 12 * 20, 1, false, true, true));
        // A duration of -1 makes the TELEPATH effect infinite.
        player.addEffect(new MobEffectInstance(ModEffects.TELEPATH, -1, 0, false, true, true));
        sendOverlay(player, Component.translatable("compoundvmod.telepath.reincarnate.hit"));
        REINCARNATION_RESET_TIMERS.put(playerId, REINCARNATION_RESET_TICKS);
        return true;
    }

    /**
     * Picks the closest non-boss living mob within 18 blocks that the player can see; allied mobs
     * are not excluded. Because bestDistance starts at the range squared and the comparison is
     * strict, a mob at exactly 18 blocks passes the filter but is never chosen.
     */
    private static Mob nearestReincarnationHost(ServerPlayer player) {
        Mob best = null;
        double bestDistance = REINCARNATION_RANGE_SQR;
        for (Mob mob : level(player).getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(REINCARNATION_RANGE), candidate ->
                canAffectMob(candidate)
                        && candidate.distanceToSqr(player) <= REINCARNATION_RANGE_SQR
                        && player.hasLineOfSight(candidate))) {
            double distance = mob.distanceToSqr(player);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = mob;
            }
        }

        return best;
    }

    /**
     * Removes and releases the player's puppet and defender group; the puppet selection and the
     * cooldowns stay.
     */
    private static void stopPlayerCommands(ServerLevel level, UUID playerId) {
        PuppetState puppetState = PUPPETS.remove(playerId);
        if (puppetState != null) {
            stopPuppet(level, puppetState);
        }

        DefenderState defenderState = DEFENDERS.remove(playerId);
        if (defenderState != null) {
            stopDefenders(level, defenderState);
        }
    }

    /**
     * Counts one for an active puppet plus the ids in the defender group as last saved by
     * tickDefenders.
     */
    private static int commandedMobCount(UUID playerId) {
        int count = PUPPETS.containsKey(playerId) ? 1 : 0;
        DefenderState defenderState = DEFENDERS.get(playerId);
        if (defenderState != null) {
            count += defenderState.mobIds.size();
        }
        return count;
    }

    /**
     * Any living entity within 10 blocks of the puppet, other than the player and the puppet,
     * qualifies, including other players, allies, passive animals and boss-like entities. Distance
     * is measured from the puppet, and a candidate at exactly 10 blocks is never chosen because
     * the comparison is strict.
     */
    private static LivingEntity nearestEnemyForPuppet(ServerPlayer player, Mob puppet) {
        LivingEntity best = null;
        double bestDistance = 10.0D * 10.0D;

        for (LivingEntity target : level(player).getEntities(EntityTypeTest.forClass(LivingEntity.class), candidate ->
                candidate != player
                        && candidate != puppet
                        && candidate.isAlive()
                        && candidate.distanceToSqr(puppet) <= 10.0D * 10.0D)) {
            double distance = target.distanceToSqr(puppet);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = target;
            }
        }

        return best;
    }

    /**
     * Seeds the result with the player's last attacker if it is alive, within 18 blocks and not
     * allied; that attacker need not be a Mob. Any closer mob targeting the player then replaces
     * it. For example, a last attacker 10 blocks away sets bestDistance to 100, so a mob targeting
     * the player at 8 blocks (64) wins and one at 12 blocks does not.
     */
    private static LivingEntity nearestThreatForAttack(ServerPlayer player) {
        LivingEntity best = null;
        double bestDistance = SUGGESTION_RANGE_SQR;

        LivingEntity lastAttacker = player.getLastHurtByMob();
        if (lastAttacker != null
                && lastAttacker.isAlive()
                && lastAttacker.distanceToSqr(player) <= SUGGESTION_RANGE_SQR
                && !lastAttacker.isAlliedTo(player)) {
            best = lastAttacker;
            bestDistance = lastAttacker.distanceToSqr(player);
        }

        for (LivingEntity target : level(player).getEntities(EntityTypeTest.forClass(LivingEntity.class), candidate ->
                candidate != player
                        && candidate.isAlive()
                        && candidate.distanceToSqr(player) <= SUGGESTION_RANGE_SQR
                        && !candidate.isAlliedTo(player))) {
            if (!(target instanceof Mob mob) || mob.getTarget() != player) {
                continue;
            }

            double distance = target.distanceToSqr(player);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = target;
            }
        }

        return best;
    }

    /**
     * Searches within 12 blocks of the player but ranks candidates by distance to the defender.
     * Candidates are the last attacker plus each non-allied living entity that either is not a
     * Mob, such as another player, or is a Mob targeting the player; mobs hunting something else
     * are ignored.
     */
    private static LivingEntity nearestThreatForDefense(ServerPlayer player, Mob defender) {
        LivingEntity best = null;
        double bestDistance = 12.0D * 12.0D;

        LivingEntity lastAttacker = player.getLastHurtByMob();
        if (lastAttacker != null
                && lastAttacker != defender
                && lastAttacker.isAlive()
                && lastAttacker.distanceToSqr(player) <= 12.0D * 12.0D
                && !lastAttacker.isAlliedTo(player)) {
            best = lastAttacker;
            bestDistance = lastAttacker.distanceToSqr(defender);
        }

        for (LivingEntity target : level(player).getEntities(EntityTypeTest.forClass(LivingEntity.class), candidate ->
                candidate != player
                        && candidate != defender
                        && candidate.isAlive()
                        && candidate.distanceToSqr(player) <= 12.0D * 12.0D
                        && !candidate.isAlliedTo(player))) {
            if (!(target instanceof Mob mob) || mob.getTarget() == player) {
                double distance = target.distanceToSqr(defender);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = target;
                }
            }
        }

        return best;
    }

    /**
     * Spaces slots evenly on an arc around the player that runs from 95 degrees on one side to 95
     * degrees on the other, centred on the horizontal look direction, so a single defender stands
     * straight ahead. The radius grows by 0.08 per defender, up to 1.2 extra: 5 defenders stand
     * 3.0 blocks out, with slot 0 at -95 degrees, a little behind on the left, and slot 2 straight
     * ahead.
     */
    private static Vec3 defenderFormationPosition(ServerPlayer player, int slot, int total) {
        Vec3 forward = player.getLookAngle();
        forward = new Vec3(forward.x, 0.0D, forward.z);
        // Looking straight up or down leaves almost no horizontal component, so +Z is used instead
        // of normalizing a near-zero vector.
        if (forward.lengthSqr() < 0.001D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            forward = forward.normalize();
        }

        Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
        double progress = total <= 1 ? 0.5D : (double)slot / (double)(total - 1);
        double angle = Math.toRadians(-95.0D + progress * 190.0D);
        double radius = 2.6D + Math.min(1.2D, total * 0.08D);
        // The offset has no vertical part, so guard positions sit at the player's height.
        Vec3 offset = forward.scale(Math.cos(angle) * radius).add(right.scale(Math.sin(angle) * radius));
        return player.position().add(offset);
    }

    /**
     * The box query is a coarse prefilter; the predicate then keeps only living, non-allied mobs
     * within the true radius, which trims the box's corners.
     */
    private static List<Mob> nearbyMobs(ServerLevel level, ServerPlayer player, double range, double rangeSqr) {
        AABB searchArea = player.getBoundingBox().inflate(range);
        return level.getEntitiesOfClass(Mob.class, searchArea, mob -> mob.isAlive() && mob.distanceToSqr(player) <= rangeSqr && !mob.isAlliedTo(player));
    }

    /**
     * Uses the same aim test as findLookedAtTarget, but skips one given entity and accepts a wider
     * cone, a dot product above 0.9 (about 26 degrees off the ray) instead of 0.92.
     */
    private static LivingEntity findSecondLookedAtTarget(ServerPlayer player, LivingEntity excluded, double range, double rangeSqr) {
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 end = start.add(look.scale(range));
        AABB searchArea = player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.5D);
        LivingEntity bestTarget = null;
        double bestScore = 0.9D;

        for (LivingEntity target : level(player).getEntities(EntityTypeTest.forClass(LivingEntity.class), candidate ->
                candidate != player
                        && candidate != excluded
                        && candidate.isAlive()
                        && candidate.distanceToSqr(player) <= rangeSqr
                        && player.hasLineOfSight(candidate))) {
            Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
            if (!target.getBoundingBox().intersects(searchArea)) {
                continue;
            }

            Vec3 toTarget = targetCenter.subtract(start);
            double distance = toTarget.length();
            if (distance < 0.001D || distance > range) {
                continue;
            }

            double aimScore = look.dot(toTarget.normalize());
            if (aimScore > bestScore && target.getBoundingBox().inflate(0.6D).clip(start, end).isPresent()) {
                bestScore = aimScore;
                bestTarget = target;
            }
        }

        return bestTarget;
    }

    /**
     * Picks the living entity the player aims at most directly. It must be in line of sight,
     * within range both feet to feet and from the eyes to its mid-height, and inside a box swept
     * along the look ray, and the ray must cross its box grown by 0.6. Among those, the highest
     * dot product with the look direction wins, not the nearest, and it must exceed 0.92, about 23
     * degrees off the ray.
     */
    private static LivingEntity findLookedAtTarget(ServerPlayer player, double range, double rangeSqr) {
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 end = start.add(look.scale(range));
        // The player's box stretched along the look vector and grown by 1.5 cheaply rules out
        // entities far from the ray before the vector maths.
        AABB searchArea = player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.5D);
        LivingEntity bestTarget = null;
        double bestScore = 0.92D;

        for (LivingEntity target : level(player).getEntities(EntityTypeTest.forClass(LivingEntity.class), candidate ->
                candidate != player
                        && candidate.isAlive()
                        && candidate.distanceToSqr(player) <= rangeSqr
                        && player.hasLineOfSight(candidate))) {
            Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
            if (!target.getBoundingBox().intersects(searchArea)) {
                continue;
            }

            Vec3 toTarget = targetCenter.subtract(start);
            double distance = toTarget.length();
            // Skips a centre at the eye point, which could not be normalized, and any entity whose
            // centre lies beyond range even when its feet are within it.
            if (distance < 0.001D || distance > range) {
                continue;
            }

            double aimScore = look.dot(toTarget.normalize());
            if (aimScore > bestScore && target.getBoundingBox().inflate(0.6D).clip(start, end).isPresent()) {
                bestScore = aimScore;
                bestTarget = target;
            }
        }

        return bestTarget;
    }

    /**
     * Expiry is rechecked here because entries are purged only at the end of a level tick; null,
     * unknown and expired entities all give 0.
     */
    private static int echoStacks(LivingEntity entity) {
        if (entity == null) {
            return 0;
        }

        EchoState state = ECHOES.get(entity.getUUID());
        return state != null && state.expireGameTime > level(entity).getGameTime() ? state.stacks : 0;
    }

    /**
     * Refreshes the entity's echo: an unexpired entry gains a stack up to 4, anything else
     * restarts at 1, and either way the expiry moves to 280 ticks from now, so a hit on a 4-stack
     * target keeps 4 but extends it. Particles appear only on even game ticks and scale with
     * stacks: 4 stacks give 24 particles with a spread of 0.65.
     */
    private static void addEcho(LivingEntity target) {
        ServerLevel level = level(target);
        EchoState current = ECHOES.get(target.getUUID());
        int stacks = current != null && current.expireGameTime > level.getGameTime()
                ? Math.min(MAX_ECHO_STACKS, current.stacks + 1)
                : 1;
        ECHOES.put(target.getUUID(), new EchoState(stacks, level.getGameTime() + ECHO_DURATION_TICKS));
        if (level.getGameTime() % 2L == 0L) {
            pulse(level, target, 8 + stacks * 4, 0.25D + stacks * 0.10D);
        }
    }

    /**
     * Divides by 5 for boss-like targets and by 2 for players, never going below 20 ticks. The
     * boss test comes first, so a boss-like player gets the fifth. For 140 base ticks this gives
     * 28 for a boss, 70 for a player and 140 for anything else.
     */
    private static int scaledDuration(LivingEntity target, int baseTicks) {
        if (isBossLike(target)) {
            return Math.max(20, baseTicks / 5);
        }
        if (target instanceof ServerPlayer) {
            return Math.max(20, baseTicks / 2);
        }
        return baseTicks;
    }

    private static boolean canAffectMob(Mob mob) {
        return mob.isAlive() && !isBossLike(mob);
    }

    /**
     * Judged purely by stats: max health above 120, height of at least 3.4 or width of at least
     * 2.4. The same test is applied to players.
     */
    private static boolean isBossLike(LivingEntity target) {
        return target.getMaxHealth() > 120.0F || target.getBbHeight() >= 3.4F || target.getBbWidth() >= 2.4F;
    }

    /**
     * Pushes the target away from the player with a fixed upward 0.18. The direction keeps its
     * vertical part when normalized, so a height difference weakens the sideways push: a target 3
     * blocks up and 4 across gets 0.8 of strength horizontally. When the two positions coincide,
     * the player's look direction is used.
     */
    private static void pushAway(ServerPlayer player, LivingEntity target, double strength) {
        Vec3 away = target.position().subtract(player.position());
        if (away.lengthSqr() < 0.001D) {
            away = player.getLookAngle();
        }
        Vec3 push = away.normalize().scale(strength);
        target.push(push.x, 0.18D, push.z);
    }

    /**
     * Finds the puppet by id and resets its aggression, target and path; if the id no longer
     * resolves, nothing is done.
     */
    private static void stopPuppet(ServerLevel level, PuppetState state) {
        Entity puppetEntity = level.getEntity(state.puppetId);
        if (puppetEntity instanceof Mob puppet) {
            puppet.setAggressive(false);
            puppet.setTarget(null);
            puppet.getNavigation().stop();
        }
    }

    /**
     * Only player targets are cleared, so a defender fighting a mob keeps that target after
     * release, though its aggression flag and path are reset.
     */
    private static void stopDefenders(ServerLevel level, DefenderState state) {
        for (int mobId : state.mobIds) {
            Entity entity = level.getEntity(mobId);
            if (entity instanceof Mob defender) {
                defender.setAggressive(false);
                if (defender.getTarget() instanceof ServerPlayer) {
                    defender.setTarget(null);
                }
                defender.getNavigation().stop();
            }
        }
    }

    /**
     * Glowing for 60 ticks; the flags hide the effect's particles but keep its icon.
     */
    private static void markSelection(LivingEntity target) {
        target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 3 * 20, 0, false, false, true));
    }

    /**
     * Deals 4 damage credited to the puppet when it is within 3 blocks, only on game ticks
     * divisible by 10, so at most twice a second on top of whatever the mob's own AI does.
     */
    private static void forcePuppetAttack(ServerLevel level, Mob puppet, LivingEntity target) {
        if (puppet.distanceToSqr(target) > 3.0D * 3.0D || level.getGameTime() % 10L != 0L) {
            return;
        }

        target.hurtServer(level, puppet.damageSources().mobAttack(puppet), 4.0F);
        level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + target.getBbHeight() * 0.55D, target.getZ(), 8, 0.25D, 0.25D, 0.25D, 0.05D);
    }

    /**
     * Deals 3 damage within 3 blocks on every 12th game tick, so at most 100 hits a minute per
     * defender.
     */
    private static void forceDefenderAttack(ServerLevel level, Mob defender, LivingEntity target) {
        if (defender.distanceToSqr(target) > 3.0D * 3.0D || level.getGameTime() % 12L != 0L) {
            return;
        }

        target.hurtServer(level, defender.damageSources().mobAttack(defender), 3.0F);
        level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + target.getBbHeight() * 0.55D, target.getZ(), 5, 0.20D, 0.20D, 0.20D, 0.04D);
    }

    /**
     * Adds a random horizontal nudge of up to 0.08 per axis and a small lift on each countdown
     * tick.
     */
    private static void shakeTarget(LivingEntity target) {
        double x = (target.getRandom().nextDouble() - 0.5D) * 0.16D;
        double z = (target.getRandom().nextDouble() - 0.5D) * 0.16D;
        target.push(x, 0.04D, z);
    }

    /**
     * Boss-like targets take a flat 18 magic damage; others take the larger of four times their
     * max health and current health plus 6. A target with 20 max health and 12 health takes
     * max(80, 18) = 80.
     */
    private static void executeTarget(ServerLevel level, ServerPlayer caster, LivingEntity target) {
        pulse(level, target, 70, 0.75D);
        level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.85F, 0.65F);
        float damage = isBossLike(target) ? 18.0F : Math.max(target.getMaxHealth() * 4.0F, target.getHealth() + 6.0F);
        target.hurtServer(level, target.damageSources().magic(), damage);
        sendOverlay(caster, Component.translatable("compoundvmod.telepath.mind_execute.hit", target.getDisplayName()));
    }

    /**
     * Gates every ability and the per-tick upkeep: the player must have the power, not be
     * spectating and not be suppressed.
     */
    private static boolean canUseTelepath(ServerPlayer player) {
        return ModPowers.hasTelepathPower(player)
                && !player.isSpectator()
                && !PowerSuppressionHandler.isSuppressed(player);
    }

    /**
     * While ticks remain, shows the seconds left, rounded up, and plays the fail sound: 21 ticks
     * show 2 and 20 ticks show 1.
     */
    private static boolean isCoolingDown(Map<UUID, Integer> cooldowns, ServerPlayer player, String key) {
        int ticks = cooldowns.getOrDefault(player.getUUID(), 0);
        if (ticks <= 0) {
            return false;
        }

        sendOverlay(player, Component.translatable(key, (ticks + 19) / 20));
        fail(player);
        return true;
    }

    /**
     * Removing the entry at 1 instead of storing 0 keeps absence meaning ready. A fresh 80 reaches
     * 1 after 79 ticks and is removed on the 80th.
     */
    private static void tickCooldown(Map<UUID, Integer> cooldowns, UUID playerId) {
        Integer ticks = cooldowns.get(playerId);
        if (ticks == null) {
            return;
        }

        if (ticks <= 1) {
            cooldowns.remove(playerId);
        } else {
            cooldowns.put(playerId, ticks - 1);
        }
    }

    /**
     * Drops map entries only; callers that need the mobs released must run stopPlayerCommands
     * first. ECHOES and EXECUTIONS are keyed by target and stay: echoes expire by time, and
     * tickExecutions drops a countdown once its caster cannot use the power.
     */
    private static void clearPlayerState(UUID playerId) {
        SUGGESTION_MODES.remove(playerId);
        DEFENDERS.remove(playerId);
        PUPPET_SELECTIONS.remove(playerId);
        PUPPETS.remove(playerId);
        MIND_LOCK_COOLDOWNS.remove(playerId);
        SUGGESTION_COOLDOWNS.remove(playerId);
        MIND_EXECUTE_COOLDOWNS.remove(playerId);
        PUPPET_COOLDOWNS.remove(playerId);
        COLLECTIVE_COOLDOWNS.remove(playerId);
        NEURAL_SHIELD_COOLDOWNS.remove(playerId);
        MIND_SENSE_COOLDOWNS.remove(playerId);
        REINCARNATION_RESET_TIMERS.remove(playerId);
    }

    /**
     * Any value other than defend or ignore maps to the attack label.
     */
    private static String modeKey(int mode) {
        return switch (mode) {
            case MODE_DEFEND -> "compoundvmod.telepath.mode.defend";
            case MODE_IGNORE -> "compoundvmod.telepath.mode.ignore";
            default -> "compoundvmod.telepath.mode.attack";
        };
    }

    /**
     * Styles a copy, so a component passed in by the caller is not recoloured.
     */
    private static void sendOverlay(ServerPlayer player, Component text) {
        player.sendOverlayMessage(text.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * The fail sound plays at the player's position in the world, so nearby players hear it too.
     */
    private static void fail(ServerPlayer player) {
        level(player).playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.35F, 1.8F);
    }

    /**
     * Portal particles appear at 55% of the entity's height; spread sets the horizontal scatter,
     * and the vertical scatter is fixed at 0.35.
     */
    private static void pulse(ServerLevel level, LivingEntity entity, int count, double spread) {
        level.sendParticles(ParticleTypes.PORTAL, entity.getX(), entity.getY() + entity.getBbHeight() * 0.55D, entity.getZ(), count, spread, 0.35D, spread, 0.02D);
    }

    /**
     * Casts without a check, so it must only be given entities in a server level.
     */
    private static ServerLevel level(LivingEntity entity) {
        return (ServerLevel)entity.level();
    }

    /**
     * expireGameTime is an absolute game time, and an entry counts while the current time is below
     * it.
     */
    private record EchoState(int stacks, long expireGameTime) {
    }

    /**
     * Ids are entity ids of the running session, looked up through level.getEntity on each tick; a
     * targetId below 0 means no fixed victim.
     */
    private record PuppetState(int puppetId, int targetId, int ticksLeft) {
    }

    /**
     * mobIds is an immutable copy that tickDefenders replaces on every tick with the survivors.
     */
    private record DefenderState(List<Integer> mobIds, int ticksLeft) {
    }

    /**
     * The caster is kept by UUID and looked up through the server player list on each tick, so a
     * caster who respawns is found again.
     */
    private record ExecuteState(UUID casterId, int targetId, int ticksLeft) {
    }
}
