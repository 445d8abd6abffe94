/*
 * Runs a bone-themed power on the server: a toggled form, five abilities that need the form, an
 * on-hit bonus while in form, and a chance to counter-strike attackers while out of it. Each piece
 * of per-player state lives in static maps and a set keyed by UUID. Each map is counted down by
 * tick handlers that register() hooks up, and register() must run once at startup before anything
 * else works. Public ability methods check the form and a per-ability cooldown, then damage, push
 * and mark targets. Bone marks pile up on targets through addBoneMark until a fracture goes off,
 * and syncForm tells clients when a player's form starts or ends.
 */
package net.lorvaren.compoundvmod.power;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.network.BoneFormSyncPayload;
import net.lorvaren.compoundvmod.progression.GenericNodePerks;
import net.lorvaren.compoundvmod.util.ModTranslations;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BoneControlPowerHandler {
    /**
     * Cooldowns are in ticks, at 20 per second, so 80 is four seconds and 440 is twenty-two.
     */
    private static final int FORM_COOLDOWN = 80;
    private static final int SPEAR_COOLDOWN = 100;
    private static final int CAGE_COOLDOWN = 240;
    private static final int STEP_COOLDOWN = 140;
    private static final int SENSE_COOLDOWN = 300;
    private static final int ARMOR_COOLDOWN = 440;
    /**
     * A mark survives this many server ticks (eight seconds) after the last one added to the same
     * target.
     */
    private static final int MARK_DECAY_TICKS = 160;
    /**
     * Ranges are in blocks, and STEP_SPEED is the horizontal velocity added by the dash.
     */
    private static final double SPEAR_RANGE = 15.0;
    private static final double CAGE_RANGE = 14.0;
    private static final double SENSE_RANGE = 28.0;
    private static final double STEP_SPEED = 1.45;

    /**
     * Each map holds ticks left for a player; a missing key means ready, because readers use
     * getOrDefault(id, 0).
     */
    private static final Map<UUID, Integer> FORM_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> SPEAR_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> CAGE_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> STEP_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> SENSE_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> ARMOR_COOLDOWNS = new HashMap<>();
    /**
     * Holds the UUIDs of players currently in form; isFormActive and the abilities read only this
     * set.
     */
    private static final Set<UUID> FORM_ACTIVE = new HashSet<>();
    /**
     * Marks are keyed by the target's UUID, not the attacker's, so marks from different players
     * add up on one target.
     */
    private static final Map<UUID, Integer> BONE_MARKS = new HashMap<>();
    /**
     * Has exactly the same keys as BONE_MARKS: each add writes both maps, and each decay or
     * fracture removes both.
     */
    private static final Map<UUID, Integer> BONE_MARK_DECAY = new HashMap<>();

    private BoneControlPowerHandler() {
    }

    /**
     * Level ticks count down cooldowns for the players in each level, while the server tick decays
     * marks once per tick across all levels.
     */
    public static void register() {
        ServerTickEvents.END_LEVEL_TICK.register(BoneControlPowerHandler::tickLevel);
        ServerTickEvents.END_SERVER_TICK.register(server -> tickMarks());
        // Both the old and new player objects are cleared and synced as not in form, so viewers
        // drop the form state and cooldowns restart from zero after a respawn.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            syncForm(oldPlayer, false);
            clearPlayer(oldPlayer.getUUID());
            clearPlayer(newPlayer.getUUID());
            syncForm(newPlayer, false);
        });
        // Leaving the server ends the form for viewers and throws away the player's form state and
        // cooldowns; marks on targets are left to decay.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            syncForm(handler.player, false);
            clearPlayer(handler.player.getUUID());
        });
        // Returning PASS in every branch lets the normal melee hit go ahead after this bonus
        // damage.
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            if (!(player instanceof ServerPlayer serverPlayer) || !(level instanceof ServerLevel serverLevel)) {
                return InteractionResult.PASS;
            }
            if (!ModPowers.hasBoneControlPower(serverPlayer) || !isFormActive(serverPlayer)) {
                return InteractionResult.PASS;
            }
            if (!(entity instanceof LivingEntity target)) {
                return InteractionResult.PASS;
            }
            // Saving and restoring the damage-immunity timer keeps the extra 2 damage, and any
            // fracture it sets off, from blocking the normal hit that follows.
            int previousInvulnerableTime = target.invulnerableTime;
            target.hurtServer(serverLevel, serverPlayer.damageSources().playerAttack(serverPlayer), 2.0F);
            addBoneMark(serverPlayer, target, 1);
            target.invulnerableTime = previousInvulnerableTime;
            drawBoneLine(serverLevel, serverPlayer.getEyePosition().add(serverPlayer.getLookAngle().scale(0.55)),
                    target.position().add(0.0, target.getBbHeight() * 0.55, 0.0), 10);
            return InteractionResult.PASS;
        });
        // Always returns true, so this listener never cancels damage; it only adds the
        // counter-strike as a side effect.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (!(entity instanceof ServerPlayer player) || !ModPowers.hasBoneControlPower(player) || amount <= 0.0F) {
                return true;
            }
            Entity attackerSource = source.getEntity();
            if (!(attackerSource instanceof LivingEntity attacker)) {
                return true;
            }
            // Outside the form there is a chance to counter-strike the attacker
            if (!isFormActive(player) && ThreadLocalRandom.current().nextFloat() < 0.24F) {
                // The counter hits the attacker as a player attack for 1.5, and a roll below 0.24
                // means about one hit in four triggers it.
                attacker.hurtServer(player.level(), player.damageSources().playerAttack(player), 1.5F);
                pushAway(player, attacker, 0.85);
                drawBoneBurst(player.level(), player.position().add(0.0, 1.0, 0.0), 14, 0.35);
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.BONE_BLOCK_BREAK, SoundSource.PLAYERS, 0.75F, 1.3F);
                overlay(player, "compoundvmod.bone_control.counter");
            }
            return true;
        });
    }

    /**
     * Both entering and leaving the form start the form cooldown, because it is written before the
     * branch.
     */
    public static void toggleForm(ServerPlayer player) {
        if (!ModPowers.hasBoneControlPower(player)) {
            return;
        }
        UUID id = player.getUUID();
        int cooldown = FORM_COOLDOWNS.getOrDefault(id, 0);
        if (cooldown > 0) {
            overlay(player, "compoundvmod.bone_control.form.cooldown", secondsLeft(cooldown));
            return;
        }
        // The stored value comes from GenericNodePerks.scaleCooldown with base 80, so actual form,
        // spear and cage cooldowns can differ from the constants.
        FORM_COOLDOWNS.put(id, GenericNodePerks.scaleCooldown(player, "effect.compoundvmod.bone_control",
                FORM_COOLDOWN));
        // remove returns true only if the player was in form, so a single call both tests and
        // clears the flag.
        if (FORM_ACTIVE.remove(id)) {
            clearFormEffects(player);
            syncForm(player, false);
            overlay(player, "compoundvmod.bone_control.form.end");
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BONE_BLOCK_BREAK,
                    SoundSource.PLAYERS, 0.55F, 0.75F);
        } else {
            FORM_ACTIVE.add(id);
            applyFormEffects(player);
            syncForm(player, true);
            overlay(player, "compoundvmod.bone_control.form");
            drawBoneBurst(player.level(), player.position().add(0.0, 1.0, 0.0), 22, 0.45);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SKELETON_HURT,
                    SoundSource.PLAYERS, 0.8F, 0.55F);
        }
    }

    public static void boneSpear(ServerPlayer player) {
        if (!canUseActive(player, "compoundvmod.bone_control.form.required")) {
            return;
        }
        UUID id = player.getUUID();
        int cooldown = SPEAR_COOLDOWNS.getOrDefault(id, 0);
        if (cooldown > 0) {
            overlay(player, "compoundvmod.bone_control.spear.cooldown", secondsLeft(cooldown));
            return;
        }
        // A miss returns before the cooldown is written, so aiming at nothing costs no cooldown.
        LivingEntity target = raycastLiving(player, SPEAR_RANGE);
        if (target == null) {
            overlay(player, "compoundvmod.bone_control.spear.miss");
            return;
        }
        SPEAR_COOLDOWNS.put(id, GenericNodePerks.scaleCooldown(player, "effect.compoundvmod.bone_control",
                SPEAR_COOLDOWN));
        target.hurtServer(player.level(), player.damageSources().playerAttack(player), 6.0F);
        // Slowness with amplifier 1 is level II for 45 ticks; the three false/false/true flags
        // mean not ambient, no particles, show icon.
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 45, 1, false, false, true));
        addBoneMark(player, target, 1);
        drawBoneLine(player.level(), player.getEyePosition().add(player.getLookAngle().scale(0.45)),
                target.position().add(0.0, target.getBbHeight() * 0.55, 0.0), 18);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.TRIDENT_THROW,
                SoundSource.PLAYERS, 0.8F, 1.45F);
        player.level().playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.BONE_BLOCK_BREAK,
                SoundSource.PLAYERS, 0.55F, 1.2F);
        overlay(player, "compoundvmod.bone_control.spear");
    }

    /**
     * Same pattern as boneSpear, but it roots the target and adds two marks instead of one.
     */
    public static void ribCage(ServerPlayer player) {
        if (!canUseActive(player, "compoundvmod.bone_control.form.required")) {
            return;
        }
        UUID id = player.getUUID();
        int cooldown = CAGE_COOLDOWNS.getOrDefault(id, 0);
        if (cooldown > 0) {
            overlay(player, "compoundvmod.bone_control.cage.cooldown", secondsLeft(cooldown));
            return;
        }
        LivingEntity target = raycastLiving(player, CAGE_RANGE);
        if (target == null) {
            overlay(player, "compoundvmod.bone_control.cage.miss");
            return;
        }
        CAGE_COOLDOWNS.put(id, GenericNodePerks.scaleCooldown(player, "effect.compoundvmod.bone_control",
                CAGE_COOLDOWN));
        target.hurtServer(player.level(), player.damageSources().playerAttack(player), 3.0F);
        // Zeroing velocity and setting hurtMarked makes the server send the stopped motion to
        // clients right away.
        target.setDeltaMovement(Vec3.ZERO);
        target.hurtMarked = true;
        // Amplifier 10 is Slowness XI, which leaves the target almost unable to move for 75 ticks.
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 75, 10, false, false, true));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 75, 2, false, false, true));
        // Two marks mean a target that already holds one mark fractures at once: min(3, 1 + 2) =
        // 3.
        addBoneMark(player, target, 2);
        drawRibCage(target);
        player.level().playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.SKELETON_AMBIENT,
                SoundSource.PLAYERS, 0.75F, 0.65F);
        overlay(player, "compoundvmod.bone_control.cage");
    }

    /**
     * Dashes the player along their horizontal facing, costs 1 magic damage, and shoves nearby
     * entities out of the way.
     */
    public static void fractureStep(ServerPlayer player) {
        if (!canUseActive(player, "compoundvmod.bone_control.form.required")) {
            return;
        }
        UUID id = player.getUUID();
        int cooldown = STEP_COOLDOWNS.getOrDefault(id, 0);
        if (cooldown > 0) {
            overlay(player, "compoundvmod.bone_control.step.cooldown", secondsLeft(cooldown));
            return;
        }
        // Step, sense and armor store their base cooldowns directly, without the perk scaling that
        // form, spear and cage use.
        STEP_COOLDOWNS.put(id, STEP_COOLDOWN);
        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
        // A squared length below 0.01 means the player looks nearly straight up or down, so the
        // code dashes toward positive Z instead of normalizing a tiny vector.
        if (horizontal.lengthSqr() < 0.01) {
            horizontal = new Vec3(0.0, 0.0, 1.0);
        }
        // The result is 1.45 blocks per tick horizontally, plus 0.12 upward only when grounded, so
        // the dash lifts off the floor instead of dragging along it.
        Vec3 dash = horizontal.normalize().scale(STEP_SPEED).add(0.0, player.onGround() ? 0.12 : 0.0, 0.0);
        player.setDeltaMovement(player.getDeltaMovement().add(dash));
        player.hurtMarked = true;
        // The self-damage goes through hurtServer, so effects such as Resistance from the form can
        // reduce it.
        player.hurtServer(player.level(), player.damageSources().magic(), 1.0F);
        drawBoneBurst(player.level(), player.position().add(0.0, 0.7, 0.0), 16, 0.32);
        // The search box is the player's box grown 2.4 blocks on each side, and each living entity
        // inside it other than the player is pushed away.
        for (LivingEntity target : player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class),
                player.getBoundingBox().inflate(2.4), e -> e != player && e.isAlive() && !e.isSpectator())) {
            pushAway(player, target, 0.45);
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BONE_BLOCK_STEP,
                SoundSource.PLAYERS, 0.9F, 0.55F);
        overlay(player, "compoundvmod.bone_control.step");
    }

    public static void shatterSense(ServerPlayer player) {
        if (!canUseActive(player, "compoundvmod.bone_control.form.required")) {
            return;
        }
        UUID id = player.getUUID();
        int cooldown = SENSE_COOLDOWNS.getOrDefault(id, 0);
        if (cooldown > 0) {
            overlay(player, "compoundvmod.bone_control.sense.cooldown", secondsLeft(cooldown));
            return;
        }
        SENSE_COOLDOWNS.put(id, SENSE_COOLDOWN);
        int found = 0;
        // The box from inflate is a cube 28 blocks out, so the squared-distance test below trims
        // its corners to a sphere of radius 28 (784 squared).
        double rangeSqr = SENSE_RANGE * SENSE_RANGE;
        for (LivingEntity target : player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class),
                player.getBoundingBox().inflate(SENSE_RANGE), e -> e != player && e.isAlive()
                        && !e.isSpectator() && player.distanceToSqr(e) <= rangeSqr)) {
            // Reveal wounded or bone-marked targets
            if (target.getHealth() <= target.getMaxHealth() * 0.8F
                    || BONE_MARKS.getOrDefault(target.getUUID(), 0) > 0) {
                target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 120, 0, false, false, true));
                found++;
            }
        }
        // found fills the overlay's single argument; for the none key it is always 0.
        overlay(player, found > 0 ? "compoundvmod.bone_control.sense.hit" : "compoundvmod.bone_control.sense.none", found);
    }

    public static void boneArmor(ServerPlayer player) {
        if (!canUseActive(player, "compoundvmod.bone_control.form.required")) {
            return;
        }
        UUID id = player.getUUID();
        int cooldown = ARMOR_COOLDOWNS.getOrDefault(id, 0);
        if (cooldown > 0) {
            overlay(player, "compoundvmod.bone_control.armor.cooldown", secondsLeft(cooldown));
            return;
        }
        ARMOR_COOLDOWNS.put(id, ARMOR_COOLDOWN);
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 160, 1, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 160, 1, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 160, 0, false, false, true));
        drawBoneBurst(player.level(), player.position().add(0.0, 1.0, 0.0), 28, 0.6);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ARMOR_EQUIP_TURTLE,
                SoundSource.PLAYERS, 0.9F, 0.7F);
        overlay(player, "compoundvmod.bone_control.armor");
    }

    /**
     * Only players in this level are counted down, so a player's cooldowns advance once per tick
     * of the level they stand in.
     */
    private static void tickLevel(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            UUID id = player.getUUID();
            // A spectator, or a player who lost the power, goes to the else branch and loses form
            // and cooldowns that same tick.
            if (ModPowers.hasBoneControlPower(player) && !player.isSpectator()) {
                tickMap(FORM_COOLDOWNS, id);
                tickMap(SPEAR_COOLDOWNS, id);
                tickMap(CAGE_COOLDOWNS, id);
                tickMap(STEP_COOLDOWNS, id);
                tickMap(SENSE_COOLDOWNS, id);
                tickMap(ARMOR_COOLDOWNS, id);
                if (isFormActive(player)) {
                    // Form effects last 45 ticks and are reapplied every 40, so each renewal
                    // overlaps the old one by 5 ticks and the buffs never lapse.
                    if (player.tickCount % 40 == 0) {
                        applyFormEffects(player);
                    }
                    // Two crit particles every 12 ticks mark a player who is in form.
                    if (player.tickCount % 12 == 0) {
                        Vec3 pos = player.position().add(0.0, 1.0, 0.0);
                        level.sendParticles(ParticleTypes.CRIT, pos.x, pos.y, pos.z, 2, 0.25, 0.28, 0.25, 0.0);
                    }
                }
            } else {
                // Only a player who held the form loses its effects, so Strength, Resistance and
                // Speed from other sources stay.
                if (FORM_ACTIVE.contains(id)) {
                    syncForm(player, false);
                    clearFormEffects(player);
                }
                clearPlayer(id);
            }
        }
    }

    /**
     * Mark decay runs once per server tick, independent of whether the marked entity is still
     * loaded.
     */
    private static void tickMarks() {
        // Iterating a copy of the keys lets the loop remove entries without breaking the iterator
        // of the live map.
        for (UUID id : new HashSet<>(BONE_MARK_DECAY.keySet())) {
            int ticks = BONE_MARK_DECAY.getOrDefault(id, 0) - 1;
            // A fresh mark stored at 160 reaches 0 on the 160th call and is then dropped along
            // with its count.
            if (ticks <= 0) {
                BONE_MARK_DECAY.remove(id);
                BONE_MARKS.remove(id);
            } else {
                BONE_MARK_DECAY.put(id, ticks);
            }
        }
    }

    /**
     * Missing power, spectating or suppression fail silently; only a missing form shows failKey to
     * the player.
     */
    private static boolean canUseActive(ServerPlayer player, String failKey) {
        if (!ModPowers.hasBoneControlPower(player)
                || player.isSpectator()
                || PowerSuppressionHandler.isSuppressed(player)) {
            return false;
        }
        if (!isFormActive(player)) {
            overlay(player, failKey);
            return false;
        }
        return true;
    }

    /**
     * All three buffs are amplifier 0 (level I) and short-lived, so the tick loop in tickLevel
     * must keep renewing them.
     */
    private static void applyFormEffects(ServerPlayer player) {
        player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 45, 0, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 45, 0, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, 45, 0, false, false, true));
    }

    /**
     * Removes these effects whatever their source, which is why callers only run it for players
     * known to hold the form.
     */
    private static void clearFormEffects(ServerPlayer player) {
        player.removeEffect(MobEffects.STRENGTH);
        player.removeEffect(MobEffects.RESISTANCE);
        player.removeEffect(MobEffects.SPEED);
    }

    /**
     * Reads only the set, not the player's effects, so form state survives even if the buffs are
     * removed some other way.
     */
    private static boolean isFormActive(ServerPlayer player) {
        return FORM_ACTIVE.contains(player.getUUID());
    }

    // Three stacked marks trigger a fracture that consumes them
    private static void addBoneMark(ServerPlayer owner, LivingEntity target, int amount) {
        UUID id = target.getUUID();
        // The count is capped at 3, so a target at 2 marks hit by a two-mark cage gives min(3, 4)
        // = 3, not 4.
        int marks = Math.min(3, BONE_MARKS.getOrDefault(id, 0) + amount);
        BONE_MARKS.put(id, marks);
        BONE_MARK_DECAY.put(id, MARK_DECAY_TICKS);
        if (marks >= 3) {
            BONE_MARKS.remove(id);
            BONE_MARK_DECAY.remove(id);
            // The hit that added the mark has just set the target's damage-immunity timer, so
            // resetting it to 0 lets the 5 fracture damage land in the same tick.
            target.invulnerableTime = 0;
            target.hurtServer(owner.level(), owner.damageSources().playerAttack(owner), 5.0F);
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 70, 2, false, false, true));
            pushAway(owner, target, 0.55);
            drawBoneBurst(owner.level(), target.position().add(0.0, target.getBbHeight() * 0.55, 0.0), 22, 0.45);
            owner.level().playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.BONE_BLOCK_BREAK,
                    SoundSource.PLAYERS, 0.85F, 0.55F);
            overlay(owner, "compoundvmod.bone_control.fracture");
        }
    }

    // Nearest living entity whose slightly inflated box is crossed by the look ray
    private static LivingEntity raycastLiving(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = eye.add(look.scale(range));
        // A coarse search box that sweeps the player's box along the full ray and grows it 1.5
        // blocks gathers candidates before the exact per-target clip test.
        AABB box = player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.5);
        LivingEntity best = null;
        // Starting at range squared (225 for the spear) rejects any candidate whose position is
        // farther than range, even if its grown box touches the ray.
        double bestDist = range * range;
        for (LivingEntity target : player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class), box,
                e -> e != player && e.isAlive() && !e.isSpectator())) {
            AABB targetBox = target.getBoundingBox().inflate(0.75);
            // Each box is grown by 0.75 before the clip, so shots that narrowly miss a small
            // target still count as hits.
            if (targetBox.clip(eye, end).isEmpty()) {
                continue;
            }
            // Distance is measured between entity positions, not to the hit point, so the entity
            // closest to the player wins among those crossed.
            double dist = player.distanceToSqr(target);
            if (dist < bestDist) {
                bestDist = dist;
                best = target;
            }
        }
        return best;
    }

    /**
     * Sends particles at steps + 1 evenly spaced points from from to to inclusive; all callers
     * pass 10 or 18.
     */
    private static void drawBoneLine(ServerLevel level, Vec3 from, Vec3 to, int steps) {
        Vec3 delta = to.subtract(from);
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            Vec3 p = from.add(delta.scale(t));
            level.sendParticles(ParticleTypes.CRIT, p.x, p.y, p.z, 2, 0.025, 0.025, 0.025, 0.0);
            // Every third point (t = 0, 3/steps, ...) gets one extra particle, so the line looks
            // beaded.
            if (i % 3 == 0) {
                level.sendParticles(ParticleTypes.CRIT, p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0.0);
            }
        }
    }

    /**
     * Draws a ring of 26 columns, 0.72 blocks from the target's feet, each of four particles at
     * heights 0.25, 0.67, 1.09 and 1.51, for 104 particles in all.
     */
    private static void drawRibCage(LivingEntity target) {
        ServerLevel level = (ServerLevel) target.level();
        Vec3 base = target.position();
        for (int i = 0; i < 26; i++) {
            double angle = Math.PI * 2.0 * i / 26.0;
            double x = base.x + Math.cos(angle) * 0.72;
            double z = base.z + Math.sin(angle) * 0.72;
            for (int y = 0; y < 4; y++) {
                level.sendParticles(ParticleTypes.CRIT, x, base.y + 0.25 + y * 0.42, z, 1, 0.01, 0.01, 0.01, 0.0);
            }
        }
    }

    private static void drawBoneBurst(ServerLevel level, Vec3 center, int count, double spread) {
        level.sendParticles(ParticleTypes.CRIT, center.x, center.y, center.z, count, spread, spread * 0.65, spread, 0.02);
        // The second, tighter and faster burst has at least 3 particles: count 14 gives 3, 22
        // gives 5 and 28 gives 7.
        level.sendParticles(ParticleTypes.CRIT, center.x, center.y, center.z, Math.max(3, count / 4), spread * 0.45,
                spread * 0.35, spread * 0.45, 0.05);
    }

    /**
     * Adds velocity instead of replacing it, so the push stacks with the target's current motion.
     */
    private static void pushAway(ServerPlayer owner, LivingEntity target, double strength) {
        Vec3 push = target.position().subtract(owner.position());
        // When the two entities stand within 0.1 blocks of each other the offset is too small to
        // give a direction, so the owner's facing is used instead.
        if (push.lengthSqr() < 0.01) {
            push = owner.getLookAngle();
        }
        // The offset is normalized so strength is the horizontal push size whatever the distance,
        // and 0.18 upward lifts the target slightly.
        Vec3 motion = push.normalize().scale(strength).add(0.0, 0.18, 0.0);
        target.setDeltaMovement(target.getDeltaMovement().add(motion));
        target.hurtMarked = true;
    }

    /**
     * Called once per tick per map; a value of 1 or less is removed rather than stored as 0, so
     * ready players have no entry.
     */
    private static void tickMap(Map<UUID, Integer> map, UUID id) {
        int value = map.getOrDefault(id, 0);
        if (value <= 1) {
            map.remove(id);
        } else {
            map.put(id, value - 1);
        }
    }

    /**
     * Clears form and cooldowns only; bone marks are keyed by target and are left to decay through
     * tickMarks.
     */
    private static void clearPlayer(UUID id) {
        FORM_ACTIVE.remove(id);
        FORM_COOLDOWNS.remove(id);
        SPEAR_COOLDOWNS.remove(id);
        CAGE_COOLDOWNS.remove(id);
        STEP_COOLDOWNS.remove(id);
        SENSE_COOLDOWNS.remove(id);
        ARMOR_COOLDOWNS.remove(id);
    }

    /**
     * Sends to every player in the same level, including the player, and skips clients that cannot
     * receive this payload type.
     */
    private static void syncForm(ServerPlayer player, boolean active) {
        BoneFormSyncPayload payload = new BoneFormSyncPayload(player.getUUID(), active);
        for (ServerPlayer viewer : player.level().players()) {
            if (ServerPlayNetworking.canSend(viewer, BoneFormSyncPayload.TYPE)) {
                ServerPlayNetworking.send(viewer, payload);
            }
        }
    }

    // Ticks to whole seconds, rounded up, at least 1
    private static int secondsLeft(int ticks) {
        // For example 21 ticks give (21 + 19) / 20 = 2 seconds, and 0 ticks still give 1.
        return Math.max(1, (ticks + 19) / 20);
    }

    /**
     * Both overlay helpers pass straight through to ModTranslations.overlay, which turns keys into
     * the message shown above the player's hotbar.
     */
    private static void overlay(ServerPlayer player, String key) {
        ModTranslations.overlay(player, key);
    }

    private static void overlay(ServerPlayer player, String key, Object arg1) {
        ModTranslations.overlay(player, key, arg1);
    }
}
