/*
 * Turns hits and kills by players on the blood path into randomized echo effects and runs a timed
 * "shared form" in which a player's movement and strikes are driven automatically. The effects are
 * sounds, client VFX payloads, particle figures and nudges to mob behaviour. register hooks the
 * attack, damage and death events once, and tickLevel must be called each tick per level to expire
 * and draw figures, try to start shared forms and advance active ones. Per-player runtime state
 * lives in static maps keyed by UUID and is dropped by clearPlayer or clearAll, while cooldown
 * timestamps persist in a BloodCurseEchoMemory attachment. A shared form drains blood linearly
 * over its duration, then ends by draining what remains and applying exhaustion.
 */
package net.lorvaren.compoundvmod.blood;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.lorvaren.compoundvmod.config.ModConfig;
import net.lorvaren.compoundvmod.mary.MaryDialogueDeliveryManager;
import net.lorvaren.compoundvmod.network.BloodCurseVfxPayload;
import net.lorvaren.compoundvmod.sound.ModSounds;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder: the private constructor and final modifier keep it from being instantiated
 * or extended, and all state is class-level.
 */
public final class BloodCurseEchoHandler {
    /**
     * Blood needed to start a shared form, and also the zero point of the duration formula in
     * tryStartSharedForm.
     */
    private static final int SHARED_MIN_BLOOD = 80;
    /**
     * Duration bounds in ticks: blood 80 gives 160, and blood 100 gives 160 + 20 * 140 / 20 = 300,
     * so anything from 100 up clamps to 300.
     */
    private static final int SHARED_MIN_TICKS = 160;
    private static final int SHARED_MAX_TICKS = 300;
    /**
     * Used both as the base spacing of idle start checks and as the retarget and sync cadence
     * inside an active shared form.
     */
    private static final int SHARED_SCAN_INTERVAL = 10;
    private static final int SHARED_ATTACK_INTERVAL = 11;
    /**
     * Passed to applySharedFormExhaustion when a shared form runs its full course.
     */
    private static final int SHARED_BITE_LOCKOUT = 80;
    /**
     * Cooldowns in game ticks, compared against the timestamps held in each player's echo memory.
     */
    private static final int AMBIENT_MIN_COOLDOWN = 700;
    private static final int PHYSICAL_MIN_COOLDOWN = 4800;
    private static final int VISUAL_MIN_COOLDOWN = 360;
    /**
     * Horizontal reach of the threat scan, and the squared limit (324) beyond which a cached
     * target is dropped.
     */
    private static final double COMBAT_RADIUS = 18.0;

    private static final DustParticleOptions CRIMSON = new DustParticleOptions(0xa30f3e, 1.04f);
    private static final DustParticleOptions VIOLET = new DustParticleOptions(0x501044, 0.88f);
    private static final DustParticleOptions PALE = new DustParticleOptions(0xc08b9f, 0.62f);
    /**
     * Entries are remembered by index in LAST_ECHO_SOUND, so reordering this list changes which
     * sound counts as the previous one.
     */
    private static final List<SoundEvent> ECHO_SOUNDS = List.of(
            ModSounds.MARY_ECHO_AMUSED_01,
            ModSounds.MARY_ECHO_AMUSED_02,
            ModSounds.MARY_ECHO_PLEASED_04
    );

    /**
     * A key here is what makes sharedFormActive true, and that is what blocks the player's own
     * melee attacks.
     */
    private static final Map<UUID, SharedFormRuntime> SHARED_FORMS = new HashMap<>();
    /**
     * Game time of the last real damage taken by a blood-path player; scanThreats treats anything
     * within 160 ticks as recent.
     */
    private static final Map<UUID, Long> LAST_DAMAGED_AT = new HashMap<>();
    /**
     * Earliest game time of the next start attempt; a missing entry reads as 0, so a new player is
     * checked on their first tick.
     */
    private static final Map<UUID, Long> NEXT_SHARED_CHECK = new HashMap<>();
    private static final Map<UUID, Integer> LAST_ECHO_SOUND = new HashMap<>();
    /**
     * One list is shared by every level; each entry carries its dimension string so only the
     * matching level draws or expires it.
     */
    private static final List<ManifestationRuntime> MANIFESTATIONS = new ArrayList<>();
    /**
     * Guards register so the event listeners are added at most once.
     */
    private static boolean registered;

    private BloodCurseEchoHandler() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;

        // FAIL cancels the player's own attack while a shared form runs, so only sharedStrike
        // deals damage during it.
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            if (player instanceof ServerPlayer serverPlayer && sharedFormActive(serverPlayer)) {
                return InteractionResult.FAIL;
            }
            return InteractionResult.PASS;
        });

        // Blocked hits and hits that did no damage count neither as recent damage nor as cursed
        // attacks.
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamage, damageTaken, blocked) -> {
            if (blocked || damageTaken <= 0.0f) {
                return;
            }

            if (entity instanceof ServerPlayer hurtPlayer && BloodPathHandler.hasBloodPath(hurtPlayer)) {
                LAST_DAMAGED_AT.put(hurtPlayer.getUUID(), hurtPlayer.level().getGameTime());
            }

            // sharedStrike damage also arrives here with the player as source, but onCursedAttack
            // returns at once while a shared form is active.
            if (source.getEntity() instanceof ServerPlayer attacker && entity != attacker) {
                onCursedAttack(attacker, entity);
            }
        });

        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // Death drops runtime state without draining blood or showing the separation figure.
            if (entity instanceof ServerPlayer player) {
                clearPlayer(player, false, false);
            }
            if (source.getEntity() instanceof ServerPlayer killer) {
                firstEchoKill(killer, entity);
            }
        });
    }

    /**
     * Figures are advanced before any player work, so one spawned during this tick first draws on
     * the next even tick.
     */
    public static void tickLevel(ServerLevel level, long gameTime) {
        tickManifestations(level, gameTime);

        List<ServerPlayer> players = level.players();
        for (ServerPlayer player : players) {
            SharedFormRuntime runtime = SHARED_FORMS.get(player.getUUID());
            // A player with an active form skips start attempts, and an idle one is checked only
            // when its scheduled time arrives.
            if (runtime != null) {
                tickSharedForm(player, runtime, gameTime);
            } else {
                long nextCheck = NEXT_SHARED_CHECK.getOrDefault(player.getUUID(), 0L);
                if (gameTime >= nextCheck) {
                    // Schedules the next attempt 10 to 30 ticks ahead; the random spread keeps
                    // players from being checked on the same tick.
                    NEXT_SHARED_CHECK.put(player.getUUID(), gameTime + SHARED_SCAN_INTERVAL + player.getRandom().nextInt(21));
                    tryStartSharedForm(player, gameTime);
                }
            }

            // Runs every tick whatever the shared-form state; updateSharedFormReadiness returns
            // early once the flag is already set.
            updateSharedFormReadiness(player);
        }
    }

    public static boolean sharedFormActive(ServerPlayer player) {
        return player != null && SHARED_FORMS.containsKey(player.getUUID());
    }

    public static int sharedFormTicksRemaining(ServerPlayer player) {
        SharedFormRuntime runtime = player == null ? null : SHARED_FORMS.get(player.getUUID());
        if (runtime == null) {
            return 0;
        }
        // The clamp keeps the result between 0 and the duration even if elapsed ticks overshoot.
        return Mth.clamp(runtime.durationTicks - runtime.elapsedTicks, 0, runtime.durationTicks);
    }

    /**
     * Removes the shared form before anything else, and clears the transient maps even when no
     * form was running. Blood drain, the separation figure and the VFX only follow when a form was
     * active, and the last two need the player alive.
     */
    public static void clearPlayer(ServerPlayer player, boolean drainBlood, boolean separation) {
        SharedFormRuntime runtime = player == null ? null : SHARED_FORMS.remove(player.getUUID());
        if (player == null) {
            return;
        }

        LAST_DAMAGED_AT.remove(player.getUUID());
        NEXT_SHARED_CHECK.remove(player.getUUID());
        LAST_ECHO_SOUND.remove(player.getUUID());

        if (runtime == null) {
            return;
        }

        restoreControllerState(player, runtime);
        if (drainBlood) {
            BloodPathHandler.drainAllBloodForSharedForm(player);
        }

        if (separation && player.isAlive()) {
            spawnBehindPlayer(player, 20, 1.0f);
            BloodCurseVfxPayload.send(player, 5, 24);
        }
    }

    /**
     * Only empties the maps; players keep whatever sprint state and velocity the shared form last
     * gave them.
     */
    public static void clearAll() {
        SHARED_FORMS.clear();
        LAST_DAMAGED_AT.clear();
        NEXT_SHARED_CHECK.clear();
        LAST_ECHO_SOUND.clear();
        MANIFESTATIONS.clear();
    }

    /**
     * Ends any shared form without draining blood, then shows a figure behind the player, sends a
     * VFX payload and asks for a critical dialogue interrupt keyed to the player's bond level.
     */
    public static void presentSecondPulse(ServerPlayer player) {
        if (player == null) {
            return;
        }

        clearPlayer(player, false, false);
        spawnBehindPlayer(player, 18, 1.0f);
        BloodCurseVfxPayload.send(player, 3, 22);
        MaryDialogueDeliveryManager.requestCriticalInterrupt(
                player,
                "mary.curse_echo.not_yet",
                BloodPathHandler.state(player).bondLevel()
        );
    }

    /**
     * Makes three independent rolls (ambient sound, visual manifestation with perception
     * disturbance, positional physical echo), each behind its own cooldown in the player's echo
     * memory.
     */
    private static void onCursedAttack(ServerPlayer player, LivingEntity target) {
        if (!curseEchoAvailable(player) || sharedFormActive(player) || !target.isAlive()) {
            return;
        }

        long now = player.level().getGameTime();
        BloodCurseEchoMemory memory = memory(player);
        BloodPathState state = BloodPathHandler.state(player);
        int bond = state.bondLevel();

        if (now - memory.lastAmbientEchoAt() >= AMBIENT_MIN_COOLDOWN
                && player.getRandom().nextInt(bond == 2 ? 13 : bond == 1 ? 19 : 29) == 0) {
            SoundEvent sound = nextEchoSound(player);
            player.playSound(sound, bond == 2 ? 0.52f : 0.38f, 0.94f + player.getRandom().nextFloat() * 0.10f);
            setMemory(player, memory.ambientAt(now));
            // Re-reads the stored memory so the following checks build on the record just written
            // rather than the older one.
            memory = memory(player);
        }

        if (now - memory.lastVisualManifestAt() >= VISUAL_MIN_COOLDOWN
                && player.getRandom().nextInt(bond == 2 ? 17 : 28) == 0) {
            setMemory(player, memory.manifestedAt(now, false));
            BloodCurseVfxPayload.send(player, 1, 15);
            disturbEnemyPerception(player, target, bond);
            memory = memory(player);
        }

        if (now - memory.lastPhysicalEchoAt() >= PHYSICAL_MIN_COOLDOWN
                && player.getRandom().nextInt(bond == 2 ? 22 : 34) == 0) {
            playPhysicalEcho(player, target);
            setMemory(player, memory.physicalAt(now));
        }
    }

    /**
     * Plays a world sound 2 to 6 blocks behind where the player faces and up to 1.5 blocks to
     * either side. With a 1 in 5 roll, if the target is within 12 blocks (144 squared), the sound
     * comes from beside the target instead.
     */
    private static void playPhysicalEcho(ServerPlayer player, LivingEntity target) {
        Vec3 forward = player.getLookAngle().multiply(1.0, 0.0, 1.0);
        // Looking straight up or down leaves almost no horizontal component, so a fixed direction
        // stands in before normalizing.
        if (forward.lengthSqr() < 0.01) {
            forward = new Vec3(0.0, 0.0, 1.0);
        }
        forward = forward.normalize();
        // Forward turned 90 degrees in the horizontal plane.
        Vec3 side = new Vec3(-forward.z, 0.0, forward.x);
        double back = 2.0 + player.getRandom().nextDouble() * 4.0;
        double lateral = (player.getRandom().nextDouble() - 0.5) * 3.0;
        Vec3 position = player.position().subtract(forward.scale(back)).add(side.scale(lateral));
        if (player.getRandom().nextInt(5) == 0 && target.distanceToSqr(player) <= 144.0) {
            position = target.position().add(side.scale(1.5));
        }

        // The null player argument means the sound is sent to everyone nearby, including the
        // attacker.
        player.level().playSound(null, position.x, position.y + 1.0, position.z,
                nextEchoSound(player), SoundSource.AMBIENT, 0.44f, 0.92f + player.getRandom().nextFloat() * 0.12f);
    }

    /**
     * Picks a random index and re-rolls to a different one if it matches the last sound. Example
     * with 3 sounds, previous 1, roll 1: (1 + 1 + nextInt(2)) % 3 is 2 or 0, never 1.
     */
    private static SoundEvent nextEchoSound(ServerPlayer player) {
        int previous = LAST_ECHO_SOUND.getOrDefault(player.getUUID(), -1);
        int index = player.getRandom().nextInt(ECHO_SOUNDS.size());
        if (ECHO_SOUNDS.size() > 1 && index == previous) {
            index = (index + 1 + player.getRandom().nextInt(ECHO_SOUNDS.size() - 1)) % ECHO_SOUNDS.size();
        }
        LAST_ECHO_SOUND.put(player.getUUID(), index);
        return ECHO_SOUNDS.get(index);
    }

    /**
     * Acts only on mobs that are neither players nor undead. Bosses are just made to look at the
     * phantom point. Other mobs, on a 1 in 3 (bond 2) or 1 in 5 roll, look at it, back away from
     * it and, if they are enemies, sometimes lose their target.
     */
    private static void disturbEnemyPerception(ServerPlayer player, LivingEntity target, int bond) {
        if (!(target instanceof Mob mob) || target instanceof ServerPlayer || isUndead(target)) {
            return;
        }

        if (isBoss(target)) {
            Vec3 fake = phantomPosition(player, target);
            mob.getLookControl().setLookAt(fake.x, fake.y, fake.z, 36.0f, 30.0f);
            return;
        }

        int chance = bond == 2 ? 3 : 5;
        if (player.getRandom().nextInt(chance) != 0) {
            return;
        }

        Vec3 fake = phantomPosition(player, target);
        mob.getLookControl().setLookAt(fake.x, fake.y, fake.z, 70.0f, 55.0f);
        // The phantom point sits on the far side of the player from the target, so moving away
        // from it also moves the target away from the player.
        Vec3 away = target.position().subtract(fake);
        if (away.lengthSqr() < 0.01) {
            away = target.position().subtract(player.position());
        }
        if (away.lengthSqr() > 0.01) {
            // Mobs at or below 28% health retreat 5.5 blocks instead of 2.2.
            double distance = target.getHealth() <= target.getMaxHealth() * 0.28f ? 5.5 : 2.2;
            Vec3 destination = target.position().add(away.normalize().scale(distance));
            mob.getNavigation().moveTo(destination.x, destination.y, destination.z, target instanceof Enemy ? 1.05 : 1.22);
        }
        // Enemies drop their target only on a further 1 in 4 roll.
        if (target instanceof Enemy && player.getRandom().nextInt(4) == 0) {
            mob.setTarget(null);
        }
    }

    /**
     * Puts the phantom 1.3 blocks from the player on the side away from the target, at head
     * height. Example: player at the origin and target at (5, 0, 0) give (-1.3, 1.45, 0).
     */
    private static Vec3 phantomPosition(ServerPlayer player, LivingEntity target) {
        Vec3 away = target.position().subtract(player.position()).multiply(1.0, 0.0, 1.0);
        if (away.lengthSqr() < 0.01) {
            away = player.getLookAngle().multiply(1.0, 0.0, 1.0);
        }
        if (away.lengthSqr() < 0.01) {
            away = new Vec3(0.0, 0.0, 1.0);
        }
        return player.position().subtract(away.normalize().scale(1.3)).add(0.0, 1.45, 0.0);
    }

    /**
     * Checks firstEchoKillConsumed before doing anything and writes the memory update before
     * spawning effects. The figure appears 0.85 blocks past the victim as seen from the killer and
     * lasts 10 to 18 ticks.
     */
    private static void firstEchoKill(ServerPlayer killer, LivingEntity victim) {
        if (!curseEchoAvailable(killer) || sharedFormActive(killer) || victim == killer || !qualifiesForFirstEchoKill(victim)) {
            return;
        }

        BloodCurseEchoMemory memory = memory(killer);
        if (memory.firstEchoKillConsumed()) {
            return;
        }

        long now = killer.level().getGameTime();
        setMemory(killer, memory.manifestedAt(now, true));

        Vec3 direction = victim.position().subtract(killer.position()).multiply(1.0, 0.0, 1.0);
        if (direction.lengthSqr() < 0.01) {
            direction = killer.getLookAngle().multiply(1.0, 0.0, 1.0);
        }
        if (direction.lengthSqr() < 0.01) {
            direction = new Vec3(0.0, 0.0, 1.0);
        }
        Vec3 position = victim.position().add(direction.normalize().scale(0.85));
        int duration = 10 + killer.getRandom().nextInt(9);
        spawnManifestation(killer.level(), position, killer.getYRot(), duration, killer.level().dimension().identifier().toString(),
                BloodPathHandler.state(killer).bondLevel() == 2 ? 0.92f : 0.68f);
        BloodCurseVfxPayload.send(killer, 2, 20);
    }

    /**
     * && binds tighter than ||, so any Enemy qualifies, and any other mob qualifies only if it is
     * not a tamed animal and has at least 20 max health.
     */
    private static boolean qualifiesForFirstEchoKill(LivingEntity victim) {
        return victim instanceof Enemy
                || victim instanceof Mob && !(victim instanceof TamableAnimal tamed && tamed.isTame()) && victim.getMaxHealth() >= 20.0f;
    }

    /**
     * Sets the shared-form ready flag once every condition holds; the ready check makes later
     * ticks return at once.
     */
    private static void updateSharedFormReadiness(ServerPlayer player) {
        BloodPathState state = BloodPathHandler.state(player);
        if (!BloodPathHandler.hasBloodPath(player)
                || !state.maryIntroduced()
                || state.progression().isReady("heart.shared_form")
                || !state.progression().isOpened("crimson.curse_echo")
                || !state.progression().isOpened("heart.predators_scent")
                || state.bondLevel() != 2
                || state.mastery() < 60
                || !state.memory().remembers("curse.second_pulse.consumed")) {
            return;
        }

        BloodPathHandler.setProgression(player, state.progression().makeReady("heart.shared_form"));
    }

    /**
     * Start attempt: a long list of player and progression gates, then a serious threat with at
     * least one target, then a 1 in 7 roll when a boss is engaged, otherwise 1 in 13.
     */
    private static void tryStartSharedForm(ServerPlayer player, long now) {
        BloodPathState state = BloodPathHandler.state(player);
        BloodCurseEchoMemory memory = memory(player);

        if (!BloodPathHandler.hasBloodPath(player)
                || !player.isAlive()
                || player.isCreative()
                || player.isSpectator()
                || player.isPassenger()
                || player.noPhysics
                || state.bondLevel() != 2
                || state.blood() < SHARED_MIN_BLOOD
                || !state.progression().isOpened("heart.shared_form")
                || now < memory.sharedFormCooldownUntil()
                || BloodPathHandler.secondPulseAvailable(player)) {
            return;
        }

        ThreatSnapshot threat = scanThreats(player, now);
        if (!threat.serious() || threat.targets().isEmpty()) {
            return;
        }

        int chance = threat.bossEngaged() ? 7 : 13;
        if (player.getRandom().nextInt(chance) != 0) {
            return;
        }

        int ticks = Mth.clamp(SHARED_MIN_TICKS + ((state.blood() - SHARED_MIN_BLOOD) * 140 / 20), SHARED_MIN_TICKS, SHARED_MAX_TICKS);
        // Cooldown is 1200 times 12 to 16 ticks, that is 14400 to 19200 ticks, and it is stored
        // before the form begins.
        long cooldown = now + 1200L * (12L + player.getRandom().nextInt(5));
        setMemory(player, memory.withSharedFormCooldown(cooldown));
        BloodPathHandler.prepareBodyForSharedForm(player);

        SharedFormRuntime runtime = new SharedFormRuntime(
                player.level().dimension().identifier().toString(),
                ticks,
                state.blood(),
                player.position(),
                player.isSprinting(),
                player.getRandom().nextBoolean() ? 1.0 : -1.0
        );
        SHARED_FORMS.put(player.getUUID(), runtime);

        BloodCurseVfxPayload.send(player, 4, ticks);
        MaryDialogueDeliveryManager.requestCriticalInterrupt(player, "mary.shared_form.my_turn", state.bondLevel());
        spawnManifestation(player.level(), player.position(), player.getYRot(), 12, runtime.dimension, 0.78f);
        BloodPathHandler.sync(player);
    }

    /**
     * Collects threats within 18 blocks horizontally and 8 vertically. The scan counts as serious
     * only with damage in the last 160 ticks plus low health (30% or less), an engaged boss, or a
     * swarm of at least 4 threats with at least 2 targeting the player.
     */
    private static ThreatSnapshot scanThreats(ServerPlayer player, long now) {
        AABB box = player.getBoundingBox().inflate(COMBAT_RADIUS, 8.0, COMBAT_RADIUS);
        List<LivingEntity> candidates = player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class), box,
                entity -> legitimateThreat(player, entity));

        LivingEntity lastAttacker = player.getLastHurtByMob();
        // Half of Long.MIN_VALUE keeps the subtraction from overflowing when no damage was recorded.
        boolean recentDamage = now - LAST_DAMAGED_AT.getOrDefault(player.getUUID(), Long.MIN_VALUE / 2) <= 160L;
        boolean bossEngaged = candidates.stream().anyMatch(entity -> isBoss(entity)
                && (entity == lastAttacker || entity == player.getLastHurtMob() || entity instanceof Mob mob && mob.getTarget() == player));
        long focused = candidates.stream().filter(entity -> entity instanceof Mob mob && mob.getTarget() == player).count();
        boolean lowHealth = player.getHealth() <= player.getMaxHealth() * 0.30f;
        boolean swarmed = candidates.size() >= 4 && focused >= 2;
        boolean serious = recentDamage && (lowHealth || bossEngaged || swarmed);

        // Ascending score, so the most pressing threat comes first and the 12-entry cap keeps the
        // best ones.
        candidates.sort(Comparator.comparingDouble(entity -> threatScore(player, entity, lastAttacker)));
        if (candidates.size() > 12) {
            candidates = new ArrayList<>(candidates.subList(0, 12));
        }
        return new ThreatSnapshot(List.copyOf(candidates), serious, bossEngaged);
    }

    /**
     * Lower scores rank first. A role tier (last attacker 0, boss 1000, mob targeting the player
     * 2000, other 3000) is added to squared distance and health fraction times 80. Example: a
     * full-health zombie targeting the player 5 blocks away gives 2000 + 25 + 80 = 2105.
     */
    private static double threatScore(ServerPlayer player, LivingEntity entity, LivingEntity lastAttacker) {
        double role = entity == lastAttacker ? 0.0 : isBoss(entity) ? 1000.0 : entity instanceof Mob mob && mob.getTarget() == player ? 2000.0 : 3000.0;
        // The max with 1 keeps a zero max health from dividing by zero.
        double health = entity.getHealth() / Math.max(1.0f, entity.getMaxHealth()) * 80.0;
        return role + player.distanceToSqr(entity) + health;
    }

    /**
     * Other players count only when config lets powers affect players and they were the player's
     * last attacker or last victim. Non-players count when they are enemies, mobs targeting the
     * player, or bosses.
     */
    private static boolean legitimateThreat(ServerPlayer player, LivingEntity entity) {
        if (entity == player || !entity.isAlive() || entity.isInvulnerable() || entity.isSpectator() || player.isAlliedTo(entity)) {
            return false;
        }
        if (entity instanceof TamableAnimal tamed && tamed.isTame()) {
            return false;
        }
        if (entity instanceof ServerPlayer other) {
            ModConfig config = ModConfig.get();
            return config.powersAffectPlayers()
                    && (config.friendlyFire() || !player.isAlliedTo(other))
                    && (entity == player.getLastHurtByMob() || entity == player.getLastHurtMob());
        }
        return entity instanceof Enemy
                || entity instanceof Mob mob && mob.getTarget() == player
                || isBoss(entity);
    }

    /**
     * Ends the form with a blood drain, and no separation figure, if the player dies, leaves the
     * path or changes mode or dimension, or moves more than 10 blocks (100 squared) since the
     * previous tick.
     */
    private static void tickSharedForm(ServerPlayer player, SharedFormRuntime runtime, long now) {
        if (!player.isAlive()
                || !BloodPathHandler.hasBloodPath(player)
                || player.isSpectator()
                || player.isCreative()
                || !runtime.dimension.equals(player.level().dimension().identifier().toString())
                || player.position().distanceToSqr(runtime.lastPosition) > 100.0) {
            clearPlayer(player, true, false);
            BloodPathHandler.sync(player);
            return;
        }

        runtime.elapsedTicks++;
        // Linear drain target: with initial blood 100 and duration 300, at elapsed tick 150 it is
        // 100 - ceil(100 * 150 / 300) = 50.
        int intendedBlood = Math.max(0, runtime.initialBlood - Mth.ceil((float) (runtime.initialBlood * runtime.elapsedTicks)
                / (float) runtime.durationTicks));
        BloodPathState state = BloodPathHandler.state(player);
        // Only lowers blood, so blood already below the curve is left as it is.
        if (state.blood() > intendedBlood) {
            BloodPathHandler.setSharedFormBlood(player, intendedBlood);
        }

        // Blood is read again after the write so that reaching zero ends the form on this same
        // tick.
        if (runtime.elapsedTicks >= runtime.durationTicks
                || intendedBlood <= 0
                || BloodPathHandler.state(player).blood() <= 0) {
            finishSharedForm(player, runtime);
            return;
        }

        LivingEntity target = resolveTarget(player, runtime.targetId);
        // Keeps the cached target while it is still valid, and rescans when it is lost and on
        // elapsed ticks 1, 11, 21 and so on.
        if (target == null || runtime.elapsedTicks % SHARED_SCAN_INTERVAL == 1) {
            ThreatSnapshot threat = scanThreats(player, now);
            target = threat.targets().isEmpty() ? null : threat.targets().getFirst();
            runtime.targetId = target == null ? null : target.getUUID();
        }

        if (target != null) {
            controlBody(player, runtime, target);
        } else {
            // With nothing to chase, momentum decays to 55% per tick.
            player.setDeltaMovement(player.getDeltaMovement().scale(0.55));
        }

        if (runtime.elapsedTicks % 4 == 0) {
            Vec3 bodyParticle = player.position().add(0.0, player.getBbHeight() * 0.48, 0.0);
            player.level().sendParticles(VIOLET, bodyParticle.x, bodyParticle.y, bodyParticle.z,
                    3, 0.26, 0.48, 0.26, 0.006);
        }

        // Marks the entity so the server-set velocity is pushed to the client.
        player.hurtMarked = true;
        // The forced movement must not build fall distance that would hurt the player on landing.
        player.resetFallDistance();
        // Refreshed every tick, so the 10-block abort check measures movement within one tick.
        runtime.lastPosition = player.position();

        if (runtime.elapsedTicks % SHARED_SCAN_INTERVAL == 0) {
            BloodPathHandler.sync(player);
        }
    }

    /**
     * Turns the body to face the target. Beyond 2.45 blocks horizontally it dashes at 0.42 blocks
     * per tick; closer in it circles sideways and strikes whenever the attack tick comes due.
     */
    private static void controlBody(ServerPlayer player, SharedFormRuntime runtime, LivingEntity target) {
        Vec3 toTarget = target.position().subtract(player.position());
        double horizontalDistance = Math.sqrt(toTarget.x * toTarget.x + toTarget.z * toTarget.z);
        if (horizontalDistance > 0.01) {
            // The constant converts radians to degrees, and subtracting 90 maps the atan2 angle
            // onto Minecraft yaw.
            float yaw = (float) (Mth.atan2(toTarget.z, toTarget.x) * 57.2957763671875) - 90.0f;
            player.setYRot(yaw);
            player.setYHeadRot(yaw);
        }

        if (horizontalDistance > 2.45) {
            // The vertical part is cut to 35% before normalizing, then clamped so the dash does
            // not launch or plunge.
            Vec3 movement = toTarget.multiply(1.0, 0.35, 1.0).normalize().scale(0.42);
            player.setDeltaMovement(movement.x, Mth.clamp(movement.y + 0.05, -0.18, 0.24), movement.z);
            player.setSprinting(true);
            return;
        }

        // A perpendicular to the target direction in the horizontal plane, scaled to 0.11 in the
        // orbit direction.
        Vec3 orbit = new Vec3(-toTarget.z, 0.0, toTarget.x);
        if (orbit.lengthSqr() > 0.01) {
            orbit = orbit.normalize().scale(0.11 * runtime.orbitSign);
        }
        player.setDeltaMovement(orbit);

        // nextAttackTick starts at 0, so the first strike lands on the first tick in range,
        // followed by one every 11 ticks.
        if (runtime.elapsedTicks >= runtime.nextAttackTick) {
            sharedStrike(player, target, runtime.attackCount++);
            runtime.nextAttackTick = runtime.elapsedTicks + SHARED_ATTACK_INTERVAL;
        }
    }

    /**
     * Hits only a still-valid target within 5 blocks for 4.5 + mastery * 0.018 damage, times 0.58
     * against bosses, before config scaling. Example: mastery 100 gives 6.3, or about 3.65 against
     * a boss.
     */
    private static void sharedStrike(ServerPlayer player, LivingEntity primary, int attackNumber) {
        if (!legitimateThreat(player, primary) || player.distanceToSqr(primary) > 25.0) {
            return;
        }

        float base = 4.5f + BloodPathHandler.state(player).mastery() * 0.018f;
        if (isBoss(primary)) {
            base *= 0.58f;
        }
        float scaled = ModConfig.get().scaleDamage("blood_path", base, primary instanceof Player);
        if (primary.hurtServer(player.level(), player.damageSources().playerAttack(player), scaled)) {
            drawTendril(player.level(), player.position().add(0.0, 1.0, 0.0), primary.position().add(0.0, primary.getBbHeight() * 0.58, 0.0));
        }

        // Only strikes numbered 2, 5, 8 and so on splash onto nearby threats.
        if (attackNumber % 3 != 2) {
            return;
        }

        // Counts attempts, not successful hits, so at most two nearby threats within 4 blocks of
        // the primary are tried.
        int splash = 0;
        List<LivingEntity> nearby = player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class),
                primary.getBoundingBox().inflate(4.0), candidate -> candidate != primary && legitimateThreat(player, candidate));
        for (LivingEntity entity : nearby) {
            float value = ModConfig.get().scaleDamage("blood_path", isBoss(entity) ? 1.6f : 2.75f, entity instanceof Player);
            if (entity.hurtServer(player.level(), player.damageSources().playerAttack(player), value)) {
                drawTendril(player.level(), primary.position().add(0.0, 0.8, 0.0), entity.position().add(0.0, entity.getBbHeight() * 0.55, 0.0));
            }
            if (++splash >= 2) {
                break;
            }
        }
    }

    /**
     * Returns null when the id is unset, the entity is gone or no longer a threat, or it is more
     * than 18 blocks away.
     */
    private static LivingEntity resolveTarget(ServerPlayer player, UUID id) {
        if (id == null) {
            return null;
        }
        Entity entity = player.level().getEntity(id);
        return entity instanceof LivingEntity living && legitimateThreat(player, living)
                && player.distanceToSqr(living) <= COMBAT_RADIUS * COMBAT_RADIUS ? living : null;
    }

    /**
     * Leaving the map first makes sharedFormActive false before the drain, exhaustion and effects
     * run.
     */
    private static void finishSharedForm(ServerPlayer player, SharedFormRuntime runtime) {
        SHARED_FORMS.remove(player.getUUID());
        restoreControllerState(player, runtime);
        BloodPathHandler.drainAllBloodForSharedForm(player);
        BloodPathHandler.applySharedFormExhaustion(player, SHARED_BITE_LOCKOUT);
        spawnBehindPlayer(player, 20, 1.0f);
        BloodCurseVfxPayload.send(player, 5, 24);
        BloodPathHandler.sync(player);
    }

    private static void restoreControllerState(ServerPlayer player, SharedFormRuntime runtime) {
        // Restores the sprint state captured at the start and cuts leftover velocity to 18%.
        player.setSprinting(runtime.wasSprinting);
        player.setDeltaMovement(player.getDeltaMovement().scale(0.18));
        player.hurtMarked = true;
    }

    private static void drawTendril(ServerLevel level, Vec3 from, Vec3 to) {
        // Draws 2.2 points per block, clamped to 6 to 22 steps. A 3-block gap gives ceil(6.6) = 7
        // steps and 8 particles, arcing up to 0.22 at the middle.
        int steps = Mth.clamp(Mth.ceil(from.distanceTo(to) * 2.2), 6, 22);
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            Vec3 point = from.lerp(to, t).add(0.0, Mth.sin((float) (t * Math.PI)) * 0.22, 0.0);
            level.sendParticles(i % 3 == 0 ? VIOLET : CRIMSON, point.x, point.y, point.z, 1, 0.015, 0.015, 0.015, 0.001);
        }
    }

    private static void spawnBehindPlayer(ServerPlayer player, int duration, float clarity) {
        // Places the figure 0.72 blocks behind the player's facing direction.
        Vec3 away = player.getLookAngle().multiply(1.0, 0.0, 1.0);
        if (away.lengthSqr() < 0.01) {
            away = new Vec3(0.0, 0.0, 1.0);
        }
        Vec3 position = player.position().subtract(away.normalize().scale(0.72));
        spawnManifestation(player.level(), position, player.getYRot(), duration, player.level().dimension().identifier().toString(), clarity);
    }

    private static void spawnManifestation(ServerLevel level, Vec3 position, float yaw, int duration, String dimension, float clarity) {
        // until is an absolute game time of the given level; duration is raised to at least 1, and
        // clarity is clamped to 0.35 to 1.
        MANIFESTATIONS.add(new ManifestationRuntime(dimension, position, yaw, level.getGameTime() + Math.max(1, duration), Mth.clamp(clarity, 0.35f, 1.0f)));
    }

    private static void tickManifestations(ServerLevel level, long now) {
        String dimension = level.dimension().identifier().toString();
        Iterator<ManifestationRuntime> iterator = MANIFESTATIONS.iterator();
        while (iterator.hasNext()) {
            ManifestationRuntime runtime = iterator.next();
            // Entries from other dimensions are skipped here without expiring; they expire when
            // their own level ticks.
            if (!runtime.dimension.equals(dimension)) {
                continue;
            }
            if (now >= runtime.until) {
                iterator.remove();
                continue;
            }
            // Drawing happens only on even ticks, which halves the particle traffic.
            if ((now & 1L) != 0L) {
                continue;
            }
            drawManifestation(level, runtime, now);
        }
    }

    /**
     * Builds a figure facing along the stored yaw: a ring of 8 points for the head, 7 paired torso
     * rows narrowing upward, and 4 points per side sloping from the shoulders.
     */
    private static void drawManifestation(ServerLevel level, ManifestationRuntime runtime, long now) {
        double radians = Math.toRadians(runtime.yaw);
        Vec3 right = new Vec3(Math.cos(radians), 0.0, Math.sin(radians));
        // Flicker swings between 0.44 and 1.0 and scales the torso width along with clarity.
        float flicker = 0.72f + 0.28f * Mth.sin((float) (now * 1.73));

        for (int i = 0; i < 8; i++) {
            double angle = Math.PI * 2.0 * i / 8.0;
            Vec3 point = runtime.base.add(right.scale(Math.cos(angle) * 0.20)).add(0.0, 1.66 + Math.sin(angle) * 0.23, 0.0);
            level.sendParticles(i % 3 == 0 ? PALE : VIOLET, point.x, point.y, point.z, 1, 0.01, 0.01, 0.01, 0.0);
        }

        for (int i = 0; i < 7; i++) {
            double y = 0.48 + i * 0.16;
            // Row 0 at clarity 1 and flicker 1 is 0.27 either side, shrinking by 0.012 for each
            // row up.
            double half = (0.27 - i * 0.012) * runtime.clarity * flicker;
            for (int side = -1; side <= 1; side += 2) {
                Vec3 point = runtime.base.add(right.scale(half * side)).add(0.0, y, 0.0);
                level.sendParticles(side < 0 ? VIOLET : CRIMSON, point.x, point.y, point.z, 1, 0.012, 0.012, 0.012, 0.0);
            }
        }

        Vec3 shoulders = runtime.base.add(0.0, 1.35, 0.0);
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 1; i <= 4; i++) {
                Vec3 point = shoulders.add(right.scale(side * i * 0.14)).add(0.0, -i * 0.07, 0.0);
                level.sendParticles(CRIMSON, point.x, point.y, point.z, 1, 0.008, 0.008, 0.008, 0.0);
            }
        }

        // Smoke appears only on brighter figures and, combined with the even-tick rule, every
        // fourth tick.
        if (runtime.clarity > 0.85f && now % 4L == 0L) {
            level.sendParticles(ParticleTypes.SMOKE, runtime.base.x, runtime.base.y + 1.15, runtime.base.z, 2, 0.20, 0.45, 0.20, 0.006);
        }
    }

    private static boolean curseEchoAvailable(ServerPlayer player) {
        BloodPathState state = BloodPathHandler.state(player);
        return BloodPathHandler.hasBloodPath(player)
                && state.maryIntroduced()
                && state.progression().isOpened("crimson.curse_echo");
    }

    private static boolean isUndead(LivingEntity entity) {
        return BuiltInRegistries.ENTITY_TYPE
                .wrapAsHolder(entity.getType())
                .is(EntityTypeTags.UNDEAD);
    }

    /**
     * Any Warden, Wither or Ender Dragon counts, and so does any entity with 180 or more max
     * health.
     */
    private static boolean isBoss(LivingEntity entity) {
        return entity instanceof Warden
                || entity instanceof WitherBoss
                || entity instanceof EnderDragon
                || entity.getMaxHealth() >= 180.0f;
    }

    /**
     * A missing attachment reads as EMPTY, so callers never receive null.
     */
    private static BloodCurseEchoMemory memory(ServerPlayer player) {
        BloodCurseEchoMemory memory = player.getAttached(BloodPathAttachments.CURSE_ECHO);
        return memory == null ? BloodCurseEchoMemory.EMPTY : memory;
    }

    private static void setMemory(ServerPlayer player, BloodCurseEchoMemory memory) {
        // Null is stored as EMPTY, so the attachment is never set to null.
        player.setAttached(BloodPathAttachments.CURSE_ECHO, memory == null ? BloodCurseEchoMemory.EMPTY : memory);
    }

    /**
     * targets is score-sorted, holds at most 12 entries and is an unmodifiable copy.
     */
    private record ThreatSnapshot(List<LivingEntity> targets, boolean serious, boolean bossEngaged) {
    }

    /**
     * Mutable runtime for one active shared form, created in tryStartSharedForm and advanced once
     * per tick by tickSharedForm.
     */
    private static final class SharedFormRuntime {
        private final String dimension;
        private final int durationTicks;
        private final int initialBlood;
        private final boolean wasSprinting;
        private final double orbitSign;
        private int elapsedTicks;
        private int nextAttackTick;
        private int attackCount;
        /**
         * Cached primary target, refreshed by tickSharedForm whenever it is invalid or a rescan is
         * due.
         */
        private UUID targetId;
        /**
         * Position from the previous tick, used to abort the form on large jumps.
         */
        private Vec3 lastPosition;

        private SharedFormRuntime(String dimension, int durationTicks, int initialBlood, Vec3 start, boolean wasSprinting, double orbitSign) {
            this.dimension = dimension;
            this.durationTicks = durationTicks;
            this.initialBlood = initialBlood;
            this.lastPosition = start;
            this.wasSprinting = wasSprinting;
            this.orbitSign = orbitSign;
        }
    }

    /**
     * until is the absolute game time at which tickManifestations removes the entry.
     */
    private record ManifestationRuntime(String dimension, Vec3 base, float yaw, long until, float clarity) {
    }
}
