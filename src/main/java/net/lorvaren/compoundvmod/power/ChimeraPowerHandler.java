/*
 * Server-side engine for a shape-shifting power that keeps one PlayerState per player UUID,
 * advances it once per server tick, and pushes a ChimeraSyncPayload to the owning client. The
 * public ability methods (morph toggle, surge, signature, mimic, scent, imprint, form cycle) read
 * and change that state, usually ending with an overlay message and a sync. Imprints form a list
 * of at most six forms, each with a tier and a lifetime. A kill adds or upgrades one to tier 1,
 * and looking at a mob adds tier 0. Morph buffs are potion effects lasting 45 ticks that the tick
 * loop reapplies each tick, so they lapse once reapplication stops. register() must run once so
 * the tick, death and connection hooks exist.
 */
package net.lorvaren.compoundvmod.power;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.network.ChimeraSyncPayload;
import net.lorvaren.compoundvmod.util.ModTranslations;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ChimeraPowerHandler {
    /**
     * Every duration and cooldown here is in server ticks (20 per second): surge 8 s, surge
     * cooldown 28 s, revert 10 s, signature 4 s, mimic 10 s, scent 12 s, form swap 3 s.
     */
    private static final int SURGE_DURATION = 160;
    private static final int SURGE_COOLDOWN = 560;
    private static final int REVERT_DURATION = 200;
    private static final int SIGNATURE_COOLDOWN = 80;
    private static final int MIMIC_COOLDOWN = 200;
    private static final int SCENT_COOLDOWN = 240;
    private static final int FORM_SWAP_COOLDOWN = 60;
    /**
     * Ticks of continuous morph (45 s) after which smoke particles start appearing; the threshold
     * has no other effect in this class.
     */
    private static final int FRAYING_THRESHOLD = 20 * 45;
    /**
     * Each new or refreshed imprint lives 1200 ticks (60 s) before tickImprints drops it.
     */
    private static final int IMPRINT_LIFETIME = 20 * 60;
    /**
     * Both ranges are in blocks; SIGNATURE_RANGE also bounds the mimic steal raycast.
     */
    private static final double SCENT_RANGE = 28.0D;
    private static final double SIGNATURE_RANGE = 12.0D;
    /**
     * Lazily filled by getState and emptied by clearPlayer on disconnect or loss of the power, so
     * nothing here survives a reconnect.
     */
    private static final Map<UUID, PlayerState> STATES = new HashMap<>();

    private ChimeraPowerHandler() {
    }

    public static void register() {
        // Every level is visited at the end of each server tick, so each player is processed once
        // per tick by the level they are in.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerLevel level : server.getAllLevels()) {
                tickLevel(level);
            }
        });

        // Only a kill whose damage source entity is a player holding the power counts, and only
        // mob types that ChimeraForm maps to a form grant anything.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (!(source.getEntity() instanceof ServerPlayer killer)) return;
            if (!ModPowers.hasChimeraPower(killer)) return;
            ChimeraForm.fromEntityType(entity.getType())
                    .ifPresent(form -> addFullImprint(killer, form));
        });

        // Dropping the state here means imprints, cooldowns and a stolen power are all lost on
        // logout.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clearPlayer(handler.player.getUUID()));
        // On join the state is always brand new because of the disconnect hook, so this sync sends
        // an empty imprint list with the HUMAN form.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            if (ModPowers.hasChimeraPower(handler.player)) sync(handler.player);
        });
    }

    /**
     * Each addImprint call selects the form it just added, so the slot and form are reset
     * afterwards. Index 0 is the oldest entry, which is ZOMBIE only when the list was empty
     * beforehand. If ZOMBIE or SPIDER already existed, its tier is kept and its lifetime is
     * refreshed.
     */
    public static void grantStarterImprints(ServerPlayer player) {
        PlayerState state = getState(player.getUUID());
        addImprint(state, ChimeraForm.ZOMBIE, 0);
        addImprint(state, ChimeraForm.SPIDER, 0);
        state.selectedSlot = 0;
        state.activeForm = state.imprints.get(0).form;
        sync(player);
    }

    public static void toggleMorph(ServerPlayer player) {
        if (!canUse(player)) return;
        PlayerState state = getState(player.getUUID());
        // Surge and revert each lock the morph state: during a surge the toggle is silently
        // ignored, and during the revert window the player is told why.
        if (state.surgeTicks > 0) return;
        if (state.revertTicks > 0) {
            overlay(player, "compoundvmod.chimera.revert");
            return;
        }

        ChimeraForm target = state.activeForm;
        // Only the morph direction needs a usable form. Unmorphing always succeeds, even if the
        // active form's imprint has already expired.
        if (!state.morphed && (target.isHuman() || !hasImprint(state, target))) {
            overlay(player, "compoundvmod.chimera.no_form");
            return;
        }

        state.morphed = !state.morphed;
        // Effects are removed here because applyMorphState returns early when unmorphed, so
        // without this the buffs would linger until their 45 ticks run out.
        if (!state.morphed) {
            state.morphTicks = 0;
            clearMorphAttributes(player);
            overlay(player, "compoundvmod.chimera.unmorph");
        } else {
            overlay(player, "compoundvmod.chimera.morph", formName(target));
        }
        // When morphing, this gives the buffs at once instead of waiting for the next tick.
        applyMorphState(player, state);
        sync(player);
    }

    public static void surge(ServerPlayer player) {
        if (!canUse(player)) return;
        PlayerState state = getState(player.getUUID());
        // The cooldown is checked before the morph requirement, so a player on cooldown sees the
        // remaining time even when unmorphed.
        if (state.surgeCooldown > 0) {
            overlay(player, "compoundvmod.chimera.surge.cooldown", secondsLeft(state.surgeCooldown));
            return;
        }
        if (!state.morphed || state.activeForm.isHuman()) {
            overlay(player, "compoundvmod.chimera.surge.need_morph");
            return;
        }

        // The cooldown starts together with the surge and counts down during it and during the
        // revert. Of the 560 ticks, about 200 remain once the 200-tick revert after a 160-tick
        // surge has passed.
        state.surgeTicks = SURGE_DURATION;
        state.surgeCooldown = SURGE_COOLDOWN;
        overlay(player, "compoundvmod.chimera.surge");
        applyMorphState(player, state);
        sync(player);
    }

    public static void signature(ServerPlayer player) {
        if (!canUse(player)) return;
        PlayerState state = getState(player.getUUID());
        // A cooldown press is ignored without any message, unlike the other abilities.
        if (state.signatureCooldown > 0) return;

        // effectiveForm yields HUMAN whenever the player is neither morphed nor surging, whatever
        // activeForm holds.
        ChimeraForm form = effectiveForm(state);
        ServerLevel level = player.level();
        // In human form the cooldown only starts when the sample actually lands
        if (form.isHuman()) {
            if (humanSignature(player, level)) {
                state.signatureCooldown = SIGNATURE_COOLDOWN;
                overlay(player, "compoundvmod.chimera.human.sample");
                sync(player);
            }
            return;
        }

        // In animal forms the cooldown is spent before the attempt, so a miss (no target, no safe
        // teleport spot) still costs the full 80 ticks.
        state.signatureCooldown = SIGNATURE_COOLDOWN;
        boolean hit = switch (form) {
            case ZOMBIE -> zombieSignature(player, level);
            case SPIDER -> spiderSignature(player, level);
            case CREEPER -> creeperSignature(player, level);
            case ENDERMAN -> endermanSignature(player, level);
            case BLAZE -> blazeSignature(player, level);
            case WOLF -> wolfSignature(player, level);
            case SLIME -> slimeSignature(player, level);
            case SKELETON -> skeletonSignature(player, level);
            // HUMAN already returned above, so this branch only covers forms without a case of
            // their own.
            default -> humanSignature(player, level);
        };

        if (hit) {
            overlay(player, "compoundvmod.chimera.signature");
        } else {
            overlay(player, "compoundvmod.chimera.signature.miss");
        }
        sync(player);
    }

    public static void mimic(ServerPlayer player) {
        // canUseCombat also rejects players who are neither morphed nor surging, and it shows its
        // own message.
        if (!canUseCombat(player)) return;
        PlayerState state = getState(player.getUUID());
        if (state.mimicCooldown > 0) {
            overlay(player, "compoundvmod.chimera.mimic.cooldown", secondsLeft(state.mimicCooldown));
            return;
        }
        // The cooldown is consumed before either branch runs, so a failed steal and a cone attack
        // with no hits both cost it.
        state.mimicCooldown = MIMIC_COOLDOWN;
        ServerLevel level = player.level();

        // A steal is attempted only when the nearest living entity on the 12-block line of sight
        // is a player. A null result falls through to the cone attack below.
        LivingEntity directTarget = raycastLiving(player, SIGNATURE_RANGE);
        if (directTarget instanceof ServerPlayer victim) {
            ModPowers.StolenPowerResult stolen = ModPowers.tryStealVPowerDetailed(player, victim);
            if (stolen != null) {
                state.copiedPowerName = stolen.name();
                state.copiedPowerTicks = stolen.durationTicks();
                // A successful steal ends the morph at once, with no revert penalty, and it also
                // clears the buffs.
                if (state.morphed) {
                    state.morphed = false;
                    state.morphTicks = 0;
                    clearMorphAttributes(player);
                }
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, victim.getX(), victim.getY() + victim.getBbHeight() * 0.6D,
                        victim.getZ(), 18, 0.35D, 0.45D, 0.35D, 0.04D);
                level.playSound(null, victim.getX(), victim.getY(), victim.getZ(), SoundEvents.WARDEN_ATTACK_IMPACT,
                        SoundSource.PLAYERS, 0.75F, 0.65F);
                overlay(player, "compoundvmod.chimera.mimic.steal", stolen.name(), secondsLeft(stolen.durationTicks()));
                sync(player);
                return;
            }
        }

        Vec3 look = player.getLookAngle();
        // The broad box reaches 5 blocks along the look vector plus 2 blocks of padding on every
        // side, so it also catches entities beside and just behind the player; the dot test below
        // trims those.
        AABB cone = player.getBoundingBox().expandTowards(look.scale(5.0D)).inflate(2.0D);
        int hits = 0;
        for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
                e -> e != player && e.isAlive() && !e.isSpectator() && cone.intersects(e.getBoundingBox()))) {
            Vec3 toTarget = target.position().subtract(player.position()).normalize();
            // Both vectors are unit length, so the dot product is the cosine of the angle off the
            // look direction. 0.35 keeps targets within about 69.5 degrees of it, measured between
            // feet positions.
            if (toTarget.dot(look) < 0.35D) continue;
            // Damage scales only by the form's damageMult, not by imprint tier or surge. For
            // example, a form with damageMult 1.2 deals 6.0.
            target.hurtServer(level, player.damageSources().magic(), 5.0F * effectiveForm(state).damageMult());
            target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0, false, false, true));
            hits++;
        }

        level.sendParticles(ParticleTypes.ENCHANT, player.getX(), player.getY() + 1.0D, player.getZ(), 12, 0.5D, 0.4D, 0.5D, 0.10D);
        overlay(player, hits > 0 ? "compoundvmod.chimera.mimic.hit" : "compoundvmod.chimera.mimic.miss", hits);
        sync(player);
    }

    /**
     * Scent marks nearby mobs whose form the player has no imprint of, at any tier, as targets to
     * hunt for imprints. Entities whose type maps to no form are skipped.
     */
    public static void scent(ServerPlayer player) {
        if (!canUse(player)) return;
        PlayerState state = getState(player.getUUID());
        if (state.scentCooldown > 0) {
            overlay(player, "compoundvmod.chimera.scent.cooldown", secondsLeft(state.scentCooldown));
            return;
        }
        state.scentCooldown = SCENT_COOLDOWN;
        ServerLevel level = player.level();
        // The squared radius (784) is compared with distanceToSqr so that no square root is needed
        // per entity.
        double rangeSqr = SCENT_RANGE * SCENT_RANGE;
        int found = 0;
        for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
                e -> e != player && e.isAlive() && !e.isSpectator() && player.distanceToSqr(e) <= rangeSqr)) {
            Optional<ChimeraForm> form = ChimeraForm.fromEntityType(target.getType());
            if (form.isEmpty() || hasImprint(state, form.get())) continue;
            target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0, false, false, true));
            found++;
        }
        overlay(player, found > 0 ? "compoundvmod.chimera.scent.hit" : "compoundvmod.chimera.scent.none", found);
        sync(player);
    }

    /**
     * Imprinting has no cooldown. Each failure path shows a message but does not sync, because the
     * state is left unchanged.
     */
    public static void imprint(ServerPlayer player) {
        if (!canUse(player)) return;
        PlayerState state = getState(player.getUUID());
        LivingEntity target = raycastLiving(player, 16.0D);
        if (target == null) {
            overlay(player, "compoundvmod.chimera.imprint.miss");
            return;
        }
        Optional<ChimeraForm> form = ChimeraForm.fromEntityType(target.getType());
        if (form.isEmpty() || form.get().isHuman()) {
            overlay(player, "compoundvmod.chimera.imprint.invalid");
            return;
        }
        if (hasFullImprint(state, form.get())) {
            overlay(player, "compoundvmod.chimera.imprint.known");
            return;
        }
        // An existing glimpse is not refreshed here, so looking again does not extend its
        // 60-second lifetime; only a kill or a new addImprint call resets it.
        if (hasGlimpse(state, form.get())) {
            overlay(player, "compoundvmod.chimera.imprint.glimpse", formName(form.get()));
            return;
        }
        addImprint(state, form.get(), 0);
        overlay(player, "compoundvmod.chimera.imprint.new", formName(form.get()));
        sync(player);
    }

    public static void cycleForm(ServerPlayer player) {
        if (!canUse(player)) return;
        PlayerState state = getState(player.getUUID());
        if (!state.morphed) {
            overlay(player, "compoundvmod.chimera.cycle.need_morph");
            return;
        }
        if (state.formSwapCooldown > 0) {
            overlay(player, "compoundvmod.chimera.cycle.cooldown", secondsLeft(state.formSwapCooldown));
            return;
        }
        // Cycling needs at least two imprints, because with one the modulo would just land back on
        // the same slot.
        if (state.imprints.size() <= 1) {
            overlay(player, "compoundvmod.chimera.no_form");
            return;
        }

        // The slot wraps around, so with 3 imprints slot 2 goes back to 0.
        state.selectedSlot = (state.selectedSlot + 1) % state.imprints.size();
        state.activeForm = state.imprints.get(state.selectedSlot).form;
        state.formSwapCooldown = FORM_SWAP_COOLDOWN;
        overlay(player, "compoundvmod.chimera.cycle", formName(state.activeForm));
        // Clearing before reapplying drops effects that belong only to the old form, such as fire
        // resistance or jump boost, which would otherwise run out their 45 ticks.
        clearMorphAttributes(player);
        applyMorphState(player, state);
        sync(player);
    }

    private static void tickLevel(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            // Losing the power wipes the stored state every tick, so regaining it later starts
            // from nothing.
            if (!ModPowers.hasChimeraPower(player)) {
                clearPlayer(player.getUUID());
                continue;
            }

            PlayerState state = getState(player.getUUID());
            // Counters fall first, so a value set to N by an ability is seen as N-1 by the checks
            // below in the same tick.
            tickDown(state);
            if (tickImprints(player, state)) sync(player);
            if (state.copiedPowerTicks > 0) {
                state.copiedPowerTicks--;
                // Only the tick on which the counter reaches exactly 0 clears the name and
                // notifies the player, so this runs once per stolen power.
                if (state.copiedPowerTicks == 0) {
                    state.copiedPowerName = "";
                    overlay(player, "compoundvmod.chimera.mimic.fade");
                    sync(player);
                }
            }

            if (state.morphed) {
                state.morphTicks++;
                // After 900 morphed ticks the smoke shows on every 40th tick of the player's own
                // tick counter, not on a fixed rhythm from the morph start.
                if (state.morphTicks > FRAYING_THRESHOLD && player.tickCount % 40 == 0) {
                    level.sendParticles(ParticleTypes.SMOKE, player.getX(), player.getY() + 1.0D, player.getZ(),
                            3, 0.25D, 0.35D, 0.25D, 0.01D);
                }
            }
            // The decrement above already ran, so this fires on the tick when surgeTicks reaches
            // 1. endSurge sets it to 0 before the reapply step, so the buffs it just cleared are
            // not given back in the same tick.
            if (state.surgeTicks > 0 && state.surgeTicks <= 1) endSurge(player, state);

            // Reapplying every tick keeps the 45-tick effects topped up for as long as the morph
            // or surge lasts.
            if (state.morphed || state.surgeTicks > 0) applyMorphState(player, state);
            // The check uses activeForm rather than the effective form, so it also applies while
            // unmorphed with ENDERMAN selected. The 40-tick effect is refreshed each tick spent in
            // water.
            if (state.activeForm == ChimeraForm.ENDERMAN && player.isInWater()) {
                player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0, false, false, true));
            }
            // Besides the event-driven syncs, a periodic sync goes out every 4 ticks of the
            // player's tick counter, five times a second.
            if (player.tickCount % 4 == 0) sync(player);
        }
    }

    private static void endSurge(ServerPlayer player, PlayerState state) {
        state.surgeTicks = 0;
        state.revertTicks = REVERT_DURATION;
        state.morphed = false;
        state.morphTicks = 0;
        clearMorphAttributes(player);
        player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, REVERT_DURATION, 1, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, REVERT_DURATION, 0, false, false, true));
        overlay(player, "compoundvmod.chimera.revert.start");
        sync(player);
    }

    /**
     * Buff levels come from the form's multipliers scaled by imprint tier (1.0 for a full imprint,
     * 0.65 for a glimpse) and by 1.45 during a surge. Every effect lasts 45 ticks and is hidden
     * from particles but shows its icon.
     */
    private static void applyMorphState(ServerPlayer player, PlayerState state) {
        if (!state.morphed && state.surgeTicks <= 0) return;
        ChimeraForm form = effectiveForm(state);
        float tierMult = imprintStrength(state, form);
        float surgeMult = state.surgeTicks > 0 ? 1.45F : 1.0F;
        float speed = form.speedMult() * tierMult * surgeMult;
        float damage = form.damageMult() * tierMult * surgeMult;

        // Speed is always given, at least at amplifier 0, while Strength appears only above
        // amplifier 0. For example, speedMult 1.2 at full tier gives round(0.8) = 1, which is
        // Speed II. With a surge it gives round(0.74 * 4) = 3. As a glimpse, 1.2 * 0.65 = 0.78 is
        // clamped to 0.
        int ampSpeed = Math.max(0, Math.round((speed - 1.0F) * 4.0F));
        int ampStrength = Math.max(0, Math.round((damage - 1.0F) * 3.0F));
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, 45, ampSpeed, false, false, true));
        if (ampStrength > 0) {
            player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 45, ampStrength, false, false, true));
        }
        if (form.bonusArmor() > 0) {
            // Integer halving caps at 2: bonusArmor 1 gives amplifier 0, 4 gives 2, and 6 also
            // gives 2.
            player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 45, Math.min(2, form.bonusArmor() / 2), false, false, true));
        }
        if (form == ChimeraForm.BLAZE) {
            player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 45, 0, false, false, true));
        }
        if (form == ChimeraForm.SPIDER) {
            player.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 45, 1, false, false, true));
        }
        if (form == ChimeraForm.SLIME) {
            player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 45, 1, false, false, true));
        }
    }

    /**
     * Every effect that applyMorphState can add is removed, including copies the player got from
     * any other source, such as the wolf signature's Speed.
     */
    private static void clearMorphAttributes(ServerPlayer player) {
        player.removeEffect(MobEffects.SPEED);
        player.removeEffect(MobEffects.STRENGTH);
        player.removeEffect(MobEffects.RESISTANCE);
        player.removeEffect(MobEffects.FIRE_RESISTANCE);
        player.removeEffect(MobEffects.JUMP_BOOST);
    }

    private static ChimeraForm effectiveForm(PlayerState state) {
        // A surge keeps the active form in effect even if morphed was cleared meanwhile, for
        // example by tickImprints.
        if (!state.morphed && state.surgeTicks <= 0) return ChimeraForm.HUMAN;
        return state.activeForm;
    }

    // Full imprints (tier 1) give full strength, glimpses only part of it
    private static float imprintStrength(PlayerState state, ChimeraForm form) {
        // A form with no entry, such as HUMAN, gets the reduced glimpse factor.
        for (ImprintEntry entry : state.imprints) {
            if (entry.form == form) return entry.tier == 1 ? 1.0F : 0.65F;
        }
        return 0.65F;
    }

    private static boolean zombieSignature(ServerPlayer player, ServerLevel level) {
        LivingEntity target = raycastLiving(player, SIGNATURE_RANGE);
        if (target == null) return false;
        // The zombie strike deals 7 damage as a player attack, and the player heals 2 health (one
        // heart) only if a target was found.
        target.hurtServer(level, player.damageSources().playerAttack(player), 7.0F);
        player.heal(2.0F);
        level.sendParticles(ParticleTypes.HEART, player.getX(), player.getY() + 1.2D, player.getZ(), 4, 0.3D, 0.2D, 0.3D, 0.0D);
        return true;
    }

    private static boolean spiderSignature(ServerPlayer player, ServerLevel level) {
        LivingEntity target = raycastLiving(player, SIGNATURE_RANGE);
        if (target == null) return false;
        // The leap is a unit direction toward the target's feet scaled to 0.9, plus a 0.45 upward
        // kick. It replaces the player's current velocity rather than adding to it.
        Vec3 leap = target.position().subtract(player.position()).normalize().scale(0.9D).add(0.0D, 0.45D, 0.0D);
        player.setDeltaMovement(leap);
        target.hurtServer(level, player.damageSources().playerAttack(player), 5.0F);
        target.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0, false, false, true));
        return true;
    }

    private static boolean creeperSignature(ServerPlayer player, ServerLevel level) {
        // The blast centers on the player's feet with power 2.2, and MOB interaction makes block
        // damage follow the mob griefing game rule. It always counts as a hit, even when nothing
        // is nearby.
        level.explode(player, player.getX(), player.getY(), player.getZ(), 2.2F, Level.ExplosionInteraction.MOB);
        return true;
    }

    private static boolean endermanSignature(ServerPlayer player, ServerLevel level) {
        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
        // Looking almost straight up or down leaves too small a horizontal part to normalize
        // (length below about 0.03), so the body yaw with zero pitch is used instead.
        if (horizontal.lengthSqr() < 0.001D) horizontal = Vec3.directionFromRotation(0.0F, player.getYRot());
        else horizontal = horizontal.normalize();

        // A failed search still plays a small portal puff, and signature() has already spent the
        // cooldown by then.
        Optional<Vec3> safeDest = findSafeEndermanDestination(level, player, horizontal, 10.0D);
        if (safeDest.isEmpty()) {
            level.sendParticles(ParticleTypes.PORTAL, player.getX(), player.getY() + 1.0D, player.getZ(),
                    8, 0.25D, 0.35D, 0.25D, 0.02D);
            return false;
        }

        Vec3 from = player.position();
        Vec3 dest = safeDest.get();
        level.sendParticles(ParticleTypes.PORTAL, from.x, from.y + 1.0D, from.z, 18, 0.35D, 0.45D, 0.35D, 0.06D);
        player.teleportTo(dest.x, dest.y, dest.z);
        // Fall distance is reset so that landing after the jump deals no fall damage. The teleport
        // itself always costs 2 magic damage.
        player.resetFallDistance();
        player.hurtServer(level, player.damageSources().magic(), 2.0F);
        level.sendParticles(ParticleTypes.PORTAL, player.getX(), player.getY() + 1.0D, player.getZ(), 28, 0.45D, 0.55D, 0.45D, 0.07D);
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, player.getX(), player.getY() + 0.85D, player.getZ(), 12, 0.25D, 0.35D, 0.25D, 0.08D);
        level.sendParticles(ParticleTypes.CRIMSON_SPORE, player.getX(), player.getY() + 0.95D, player.getZ(), 18, 0.25D, 0.35D, 0.25D, 0.025D);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 0.7F, 0.82F);
        return true;
    }

    /**
     * The search tries distances 10 down to 3 in 1-block steps, and at each distance heights from
     * 2 above to 5 below the player's block Y. The farthest, highest valid spot wins, out of at
     * most 64 candidates, and an empty result means none passed.
     */
    private static Optional<Vec3> findSafeEndermanDestination(ServerLevel level, ServerPlayer player, Vec3 horizontal, double maxDistance) {
        int baseY = (int) Math.floor(player.getY());
        for (double distance = maxDistance; distance >= 3.0D; distance -= 1.0D) {
            double x = player.getX() + horizontal.x * distance;
            double z = player.getZ() + horizontal.z * distance;
            for (int dy = 2; dy >= -5; dy--) {
                double y = baseY + dy;
                if (isSafeEndermanSpot(level, player, x, y, z)) return Optional.of(new Vec3(x, y, z));
            }
        }
        return Optional.empty();
    }

    private static boolean isSafeEndermanSpot(ServerLevel level, ServerPlayer player, double x, double y, double z) {
        // Candidates below the world floor, or where the player's full height would poke above the
        // build limit, are rejected before any block lookup.
        if (y < level.getMinY() || y + player.getBbHeight() > level.getMaxY()) return false;
        BlockPos feet = BlockPos.containing(x, y, z);
        BlockPos head = feet.above();
        // Since y is a whole number here, y - 0.1 lands in the block directly under the feet. For
        // example, y = 64 gives the floor block 63.
        BlockPos floor = BlockPos.containing(x, y - 0.1D, z);
        // Unloaded positions are rejected so that the check never reads or loads chunks that are
        // not ready.
        if (!level.isLoaded(feet) || !level.isLoaded(head) || !level.isLoaded(floor)) return false;

        BlockState feetState = level.getBlockState(feet);
        BlockState headState = level.getBlockState(head);
        BlockState floorState = level.getBlockState(floor);
        if (!feetState.getCollisionShape(level, feet).isEmpty()) return false;
        if (!headState.getCollisionShape(level, head).isEmpty()) return false;
        // Water or lava in the feet, head or floor block rules the spot out, even where the block
        // would otherwise be passable.
        if (!feetState.getFluidState().isEmpty() || !headState.getFluidState().isEmpty() || !floorState.getFluidState().isEmpty()) {
            return false;
        }
        if (floorState.getCollisionShape(level, floor).isEmpty()) return false;

        // The block checks only cover the column at x,z. This final test uses the player's real
        // hitbox for the current pose, shrunk by 1e-5 so that merely touching a neighbouring face
        // does not count as a collision.
        AABB box = player.getDimensions(player.getPose()).makeBoundingBox(x, y, z).deflate(1.0E-5D);
        return level.noCollision(player, box);
    }

    private static boolean blazeSignature(ServerPlayer player, ServerLevel level) {
        LivingEntity target = raycastLiving(player, 16.0D);
        if (target == null) return false;
        // The target burns for 80 ticks (4 s) on top of 6 indirect magic damage, with a 16-block
        // reach.
        target.setRemainingFireTicks(80);
        target.hurtServer(level, player.damageSources().indirectMagic(player, player), 6.0F);
        level.sendParticles(ParticleTypes.FLAME, target.getX(), target.getY() + 1.0D, target.getZ(), 16, 0.3D, 0.4D, 0.3D, 0.04D);
        return true;
    }

    private static boolean wolfSignature(ServerPlayer player, ServerLevel level) {
        LivingEntity target = raycastLiving(player, SIGNATURE_RANGE);
        if (target == null) return false;
        // The strike deals 9 damage, and the player gets Speed II for 60 ticks. The next
        // applyMorphState pass can overlap it with its own Speed.
        target.hurtServer(level, player.damageSources().playerAttack(player), 9.0F);
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, 60, 1, false, false, true));
        return true;
    }

    private static boolean slimeSignature(ServerPlayer player, ServerLevel level) {
        // The area reaches 3.5 blocks beyond the player's hitbox on every side. Each entity inside
        // is pushed up by 0.55 on top of its current motion and takes 4 damage.
        AABB area = player.getBoundingBox().inflate(3.5D);
        int hits = 0;
        for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
                e -> e != player && e.isAlive() && area.intersects(e.getBoundingBox()))) {
            target.push(new Vec3(0.0D, 0.55D, 0.0D));
            target.hurtServer(level, player.damageSources().playerAttack(player), 4.0F);
            hits++;
        }
        // Unlike the raycast abilities, this one counts as a miss when the area is empty.
        return hits > 0;
    }

    private static boolean skeletonSignature(ServerPlayer player, ServerLevel level) {
        // The skeleton shot has the longest signature reach at 18 blocks and deals 8 indirect
        // magic damage.
        LivingEntity target = raycastLiving(player, 18.0D);
        if (target == null) return false;
        target.hurtServer(level, player.damageSources().indirectMagic(player, player), 8.0F);
        level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + 1.0D, target.getZ(), 10, 0.2D, 0.3D, 0.2D, 0.1D);
        return true;
    }

    /**
     * The human form's mark deals 3 damage, makes the target glow for 50 ticks and weakens it for
     * 45. In human form, signature() starts the cooldown only when this returns true.
     */
    private static boolean humanSignature(ServerPlayer player, ServerLevel level) {
        LivingEntity target = raycastLiving(player, SIGNATURE_RANGE);
        if (target == null) return false;
        target.hurtServer(level, player.damageSources().playerAttack(player), 3.0F);
        target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 50, 0, false, false, true));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 45, 0, false, false, true));
        level.sendParticles(ParticleTypes.ENCHANT, target.getX(), target.getY() + 1.0D, target.getZ(),
                10, 0.25D, 0.35D, 0.25D, 0.08D);
        return true;
    }

    /**
     * Returns the living entity whose hitbox, padded by 0.35, the eye ray enters first within
     * range, or null. Only entity boxes are tested; terrain between the eye and the target is not
     * considered.
     */
    private static LivingEntity raycastLiving(ServerPlayer player, double range) {
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = start.add(look.scale(range));
        // This broad-phase box only narrows the candidates for the exact segment test below.
        AABB scan = player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0D);
        LivingEntity best = null;
        double bestDist = range;

        for (LivingEntity target : player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class),
                t -> t != player && t.isAlive() && !t.isSpectator() && t.getBoundingBox().intersects(scan))) {
            Optional<Vec3> clip = target.getBoundingBox().inflate(0.35D).clip(start, end);
            if (clip.isEmpty()) continue;
            // Distance runs from the eye to the ray's entry point. Starting bestDist at range
            // keeps only strictly closer hits and lets the nearest one win.
            double d = clip.get().distanceTo(start);
            if (d < bestDist) {
                bestDist = d;
                best = target;
            }
        }
        return best;
    }

    private static void addFullImprint(ServerPlayer player, ChimeraForm form) {
        PlayerState state = getState(player.getUUID());
        // Tier 1 either creates a full imprint or upgrades an existing glimpse, and it also makes
        // the form active, even if the player is morphed into another form.
        addImprint(state, form, 1);
        overlay(player, "compoundvmod.chimera.imprint.full", formName(form));
        sync(player);
    }

    /**
     * Adds an entry or refreshes an existing one for the same form. Tier never goes down because
     * of the max, the lifetime is reset to IMPRINT_LIFETIME, and the form becomes both selected
     * and active.
     */
    private static void addImprint(PlayerState state, ChimeraForm form, int tier) {
        for (int i = 0; i < state.imprints.size(); i++) {
            ImprintEntry entry = state.imprints.get(i);
            if (entry.form == form) {
                entry.tier = Math.max(entry.tier, tier);
                entry.remainingTicks = IMPRINT_LIFETIME;
                state.activeForm = form;
                state.selectedSlot = i;
                return;
            }
        }
        // The list is capped at six entries by evicting the oldest (index 0) first. The new entry
        // is then appended and selected, even if the eviction removed the active form.
        while (state.imprints.size() >= 6) {
            state.imprints.remove(0);
            if (state.selectedSlot > 0) state.selectedSlot--;
        }
        state.imprints.add(new ImprintEntry(form, tier, IMPRINT_LIFETIME));
        state.selectedSlot = state.imprints.size() - 1;
        state.activeForm = form;
    }

    /**
     * Any tier counts as having the form, so a glimpse is enough to morph into it.
     */
    private static boolean hasImprint(PlayerState state, ChimeraForm form) {
        return hasGlimpse(state, form);
    }

    private static boolean hasGlimpse(PlayerState state, ChimeraForm form) {
        for (ImprintEntry entry : state.imprints) {
            if (entry.form == form) return true;
        }
        return false;
    }

    private static boolean hasFullImprint(PlayerState state, ChimeraForm form) {
        for (ImprintEntry entry : state.imprints) {
            if (entry.form == form && entry.tier == 1) return true;
        }
        return false;
    }

    /**
     * Walking backward lets entries be removed without skipping any that have not been visited. An
     * entry is removed on the tick its lifetime reaches 0, or at once if it already held 0.
     * Returns whether anything was removed, so the caller can sync.
     */
    private static boolean tickImprints(ServerPlayer player, PlayerState state) {
        boolean changed = false;
        for (int i = state.imprints.size() - 1; i >= 0; i--) {
            ImprintEntry entry = state.imprints.get(i);
            if (entry.remainingTicks > 0) entry.remainingTicks--;
            if (entry.remainingTicks > 0) continue;

            boolean wasActive = state.activeForm == entry.form;
            state.imprints.remove(i);
            changed = true;
            // The slot follows its entry when an earlier one is removed. If the selected entry
            // itself goes, the slot stays put and so points at the next entry, or is clamped to
            // the last. For example, [A,B,C] with slot 1 losing B leaves slot 1 on C.
            if (state.selectedSlot > i) state.selectedSlot--;
            else if (state.selectedSlot >= state.imprints.size()) {
                state.selectedSlot = Math.max(0, state.imprints.size() - 1);
            }
            // The active form is replaced only when its own entry expired or the list became
            // empty. An empty list falls back to HUMAN, which forces an unmorph with no revert
            // penalty.
            if (wasActive || state.imprints.isEmpty()) {
                state.activeForm = state.imprints.isEmpty() ? ChimeraForm.HUMAN : state.imprints.get(state.selectedSlot).form;
                if (state.morphed && state.activeForm.isHuman()) {
                    state.morphed = false;
                    state.morphTicks = 0;
                    clearMorphAttributes(player);
                }
            }
        }
        return changed;
    }

    /**
     * Each counter stops at 0 and never goes negative, so "> 0" checks elsewhere mean the timer is
     * still running.
     */
    private static void tickDown(PlayerState state) {
        if (state.surgeTicks > 0) state.surgeTicks--;
        if (state.revertTicks > 0) state.revertTicks--;
        if (state.surgeCooldown > 0) state.surgeCooldown--;
        if (state.signatureCooldown > 0) state.signatureCooldown--;
        if (state.mimicCooldown > 0) state.mimicCooldown--;
        if (state.scentCooldown > 0) state.scentCooldown--;
        if (state.formSwapCooldown > 0) state.formSwapCooldown--;
    }

    /**
     * Sends the full state each time, with the imprint list split into three parallel arrays of
     * the same index order. Form ids and tiers are narrowed to byte.
     */
    private static void sync(ServerPlayer player) {
        PlayerState state = getState(player.getUUID());
        byte[] formIds = new byte[state.imprints.size()];
        byte[] tiers = new byte[state.imprints.size()];
        int[] imprintTicks = new int[state.imprints.size()];
        for (int i = 0; i < state.imprints.size(); i++) {
            formIds[i] = (byte) state.imprints.get(i).form.id();
            tiers[i] = (byte) state.imprints.get(i).tier;
            imprintTicks[i] = state.imprints.get(i).remainingTicks;
        }
        ServerPlayNetworking.send(player, new ChimeraSyncPayload(
                state.activeForm.id(),
                state.morphed,
                state.surgeTicks > 0,
                state.selectedSlot,
                state.morphTicks,
                formIds,
                tiers,
                imprintTicks,
                state.copiedPowerName,
                state.copiedPowerTicks));
    }

    private static PlayerState getState(UUID id) {
        // Any lookup creates an empty state, so calling sync or an ability for an unknown player
        // gives them a fresh entry.
        return STATES.computeIfAbsent(id, ignored -> new PlayerState());
    }

    /**
     * Only the stored state is dropped; effects already on the player are left to run out.
     */
    public static void clearPlayer(UUID id) {
        STATES.remove(id);
    }

    private static boolean canUse(ServerPlayer player) {
        return ModPowers.hasChimeraPower(player) && !player.isSpectator();
    }

    /**
     * Gate for abilities that need an animal body: morphed, or still inside a surge.
     */
    private static boolean canUseCombat(ServerPlayer player) {
        if (!canUse(player)) return false;
        PlayerState state = getState(player.getUUID());
        if (!state.morphed && state.surgeTicks <= 0) {
            overlay(player, "compoundvmod.chimera.need_morph");
            return false;
        }
        return true;
    }

    /**
     * Ceiling division by 20 with a minimum of 1: 21 ticks shows 2 s, 20 shows 1 s, and 0 still
     * shows 1 s.
     */
    private static int secondsLeft(int ticks) {
        return Math.max(1, (ticks + 19) / 20);
    }

    private static Component formName(ChimeraForm form) {
        return Component.translatable(form.translationKey());
    }

    private static void overlay(ServerPlayer player, String key) {
        ModTranslations.overlay(player, key);
    }

    private static void overlay(ServerPlayer player, String key, Object arg) {
        ModTranslations.overlay(player, key, arg);
    }

    private static void overlay(ServerPlayer player, String key, Object arg1, Object arg2) {
        ModTranslations.overlay(player, key, arg1, arg2);
    }

    /**
     * Mutable per-player ability state. It is kept only in STATES and changed from the tick loop,
     * the event hooks and the ability methods.
     */
    private static final class PlayerState {
        /**
         * Ordered oldest first; addImprint appends and evicts from the front.
         */
        private final List<ImprintEntry> imprints = new ArrayList<>();
        /**
         * Normally the form of the entry at selectedSlot. It stays HUMAN until the first imprint,
         * and falls back to HUMAN when the list empties.
         */
        private ChimeraForm activeForm = ChimeraForm.HUMAN;
        private int selectedSlot;
        private boolean morphed;
        /**
         * Counts ticks spent morphed and is reset to 0 by every unmorph path. The client receives
         * it, and here it only drives the smoke after FRAYING_THRESHOLD.
         */
        private int morphTicks;
        private int surgeTicks;
        private int surgeCooldown;
        private int revertTicks;
        private int signatureCooldown;
        private int mimicCooldown;
        private int scentCooldown;
        private int formSwapCooldown;
        /**
         * An empty name together with zero ticks means no stolen power is held.
         */
        private String copiedPowerName = "";
        private int copiedPowerTicks;
    }

    /**
     * One remembered form. Tier 0 is a glimpse from imprint() or the starter set, and tier 1 is a
     * full imprint from a kill. remainingTicks counts down to removal.
     */
    private static final class ImprintEntry {
        private ChimeraForm form;
        private int tier;
        private int remainingTicks;

        private ImprintEntry(ChimeraForm form, int tier, int remainingTicks) {
            this.form = form;
            this.tier = tier;
            this.remainingTicks = remainingTicks;
        }
    }
}
