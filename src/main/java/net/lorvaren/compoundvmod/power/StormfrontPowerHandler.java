/*
 * Server-side logic for a lightning power held by players: activated abilities, a multi-tick
 * finisher, granted flight with a lightspeed mode, a charge meter and damage hooks, with all
 * per-player state kept in static maps keyed by player UUID. register() must be called once to
 * hook the end-of-level tick, disconnect, respawn and damage events. The tick loop counts down
 * every cooldown, drives the finisher, flight, charge gain and passive effects, and wipes all
 * state for players who no longer hold the power. Each ability first checks canUseStormfront and
 * its cooldown, spends charge where it has a cost, deals damage through zapTarget or direct
 * hurtServer calls, stores its cooldown and sends visuals. Charge is earned by flying, lightspeed
 * travel, zapping and conducting through water, and it is spent by the shield, surge, storm call
 * and finisher. Every visual is a line-segment payload sent through sendStormVfx to nearby
 * clients, and the holder's meter is refreshed through syncStormfrontState.
 */
package net.lorvaren.compoundvmod.power;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.effect.ElectrifiedEffect;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.network.StormfrontFinisherSyncPayload;
import net.lorvaren.compoundvmod.network.StormfrontSyncPayload;
import net.lorvaren.compoundvmod.network.StormfrontVfxPayload;
import net.lorvaren.compoundvmod.progression.GenericNodePerks;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.lorvaren.compoundvmod.sound.ModSounds;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class StormfrontPowerHandler {
    /**
     * Perk key handed to GenericNodePerks by the sf* helpers below. sfHasNode does not use it, so
     * node ids passed to it carry their own prefix.
     */
    private static final String POWER_KEY = "effect.compoundvmod.stormfront";
    /**
     * Abilities store sfCd of the base tick count rather than the constant itself, so the
     * perk-scaled value is what tickCooldown counts down.
     */
    private static int sfCd(ServerPlayer p, int base) { return GenericNodePerks.scaleCooldown(p, POWER_KEY, base); }
    private static float sfDmg(ServerPlayer p, float base) { return GenericNodePerks.scaleDamage(p, POWER_KEY, base); }
    private static boolean sfHas(ServerPlayer p, String node) { return GenericNodePerks.has(p, POWER_KEY, node); }
    private static boolean sfHasNode(ServerPlayer p, String nodeId) { return PowerProgression.hasNode(p, nodeId); }

    /**
     * Cooldown lengths in server ticks (20 per second); isCoolingDown shows the remainder rounded
     * up to whole seconds.
     */
    private static final int BOLT_COOLDOWN_TICKS = 100;
    private static final int DASH_COOLDOWN_TICKS = 160;
    private static final int ARC_GRAB_COOLDOWN_TICKS = 200;
    private static final int STORM_SURGE_COOLDOWN_TICKS = 320;
    private static final int BURST_COOLDOWN_TICKS = 280;
    private static final int STORM_COOLDOWN_TICKS = 1300;
    private static final int SHIELD_COOLDOWN_TICKS = 360;
    /**
     * The shield lasts 80 ticks or until its hit budget is spent, whichever comes first. The
     * budget is 3 plus up to two perk bonuses.
     */
    private static final int SHIELD_DURATION_TICKS = 80;
    private static final int SHIELD_MAX_HITS = 3;
    private static final int TEMPEST_FINISHER_COOLDOWN_TICKS = 760;
    /**
     * The finisher runs 100 ticks. Targets are lifted over the first 24, pulsed every 10 ticks at
     * elapsed 30, 40, 50, 60 and 70, and hit by the final strike at elapsed 76; the remaining
     * ticks only hold them in place.
     */
    private static final int TEMPEST_FINISHER_DURATION_TICKS = 100;
    private static final int TEMPEST_FINISHER_LIFT_TICKS = 24;
    private static final int TEMPEST_FINISHER_EXECUTE_TICKS = 76;
    private static final int FAIL_SOUND_THROTTLE_TICKS = 10;
    private static final int OVERLAY_THROTTLE_TICKS = 8;
    private static final int FLIGHT_CONTACT_INTERVAL_TICKS = 12;
    /**
     * tickLevel also uses this as the period for syncStormfrontState, so the holder's client gets
     * its charge and lightspeed flag every other tick.
     */
    private static final int LIGHTSPEED_TRAIL_INTERVAL_TICKS = 2;
    /**
     * Blocks moved per tick in lightspeed. tickLightspeed picks the highest speed the player's
     * perks allow and can shrink it near walls.
     */
    private static final double LIGHTSPEED_BASE_SPEED = 2.55;
    private static final double LIGHTSPEED_MOBILITY_SPEED = 2.85;
    private static final double LIGHTSPEED_FLASH_STEP_SPEED = 3.15;
    /**
     * Amounts fed to healFromElectricity, which turns all of it into charge but only 20% into
     * health.
     */
    private static final float ELECTRIC_HEAL_PER_ZAP = 1.0F;
    private static final float ELECTRIC_HEAL_PER_CONTACT = 0.30F;
    /**
     * Base charge cap. maximumStormCharge raises it to 8 with overcharge and adds 1 more with the
     * storm crown node.
     */
    private static final float STORMFRONT_CHARGED_HEARTS_BASE_MAX = 6.0F;
    /**
     * Costs checked by consumeStormCharge, which rejects the ability without deducting anything
     * when the meter is short.
     */
    private static final float STATIC_SHIELD_CHARGE_COST = 2.0F;
    private static final float STORM_SURGE_CHARGE_COST = 2.0F;
    private static final float STORM_CALL_CHARGE_COST = 4.0F;
    private static final float TEMPEST_FINISHER_CHARGE_COST = 6.0F;
    /**
     * Each range has a squared copy so distance checks can compare against distanceToSqr without a
     * square root.
     */
    private static final double BOLT_RANGE = 26.0;
    private static final double BOLT_RANGE_SQR = BOLT_RANGE * BOLT_RANGE;
    private static final double CHAIN_RANGE = 7.0;
    private static final double CHAIN_RANGE_SQR = CHAIN_RANGE * CHAIN_RANGE;
    private static final double BURST_RANGE = 8.0;
    private static final double BURST_RANGE_SQR = BURST_RANGE * BURST_RANGE;
    private static final double ARC_GRAB_RANGE = 19.0;
    private static final double ARC_GRAB_RANGE_SQR = ARC_GRAB_RANGE * ARC_GRAB_RANGE;
    private static final double STORM_SURGE_RANGE = 7.5;
    private static final double STORM_SURGE_RANGE_SQR = STORM_SURGE_RANGE * STORM_SURGE_RANGE;
    private static final double STORM_RANGE = 15.0;
    private static final double STORM_RANGE_SQR = STORM_RANGE * STORM_RANGE;
    private static final double TEMPEST_FINISHER_RANGE = 14.0;
    private static final double TEMPEST_FINISHER_RANGE_SQR = TEMPEST_FINISHER_RANGE * TEMPEST_FINISHER_RANGE;
    /**
     * Caps before perks are applied. Storm call's 8 applies only with the signature perk,
     * otherwise it is 6. The finisher's 6 rises to 8 with overcharge.
     */
    private static final int STORM_CALL_MAX_TARGETS = 8;
    private static final int TEMPEST_FINISHER_MAX_TARGETS = 6;
    /**
     * Pulse and final damage before sfDmg scaling and the boss-like reductions in
     * chainTempestTargets and finalTempestStrike.
     */
    private static final float TEMPEST_FINISHER_DAMAGE = 1.6F;
    private static final float TEMPEST_FINISHER_FINAL_DAMAGE = 10.0F;

    /**
     * Remaining cooldown ticks per player. tickCooldown decrements each entry every tick and drops
     * it once it reaches zero, so a missing entry means ready.
     */
    private static final Map<UUID, Integer> BOLT_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> DASH_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> ARC_GRAB_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> STORM_SURGE_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> BURST_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> STORM_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> SHIELD_COOLDOWNS = new HashMap<>();
    /**
     * Shield lifetime and remaining blocks. hasShield needs both above zero, and tickLevel drops
     * the hit count once the lifetime runs out.
     */
    private static final Map<UUID, Integer> SHIELD_TICKS = new HashMap<>();
    private static final Map<UUID, Integer> SHIELD_HITS = new HashMap<>();
    private static final Map<UUID, Integer> TEMPEST_FINISHER_COOLDOWNS = new HashMap<>();
    /**
     * Active finishers by caster. While an entry is present a second cast is refused, until
     * tickTempestFinisher removes it.
     */
    private static final Map<UUID, TempestFinisherState> TEMPEST_FINISHERS = new HashMap<>();
    /**
     * Game time of each player's last throttled event. Readers default to -1000, so a player's
     * first event passes its throttle.
     */
    private static final Map<UUID, Long> LAST_FAIL_SOUND_TICK = new HashMap<>();
    private static final Map<UUID, Long> LAST_OVERLAY_TICK = new HashMap<>();
    private static final Map<UUID, Long> LAST_WATER_CONDUCT_TICK = new HashMap<>();
    private static final Map<UUID, Long> LAST_FLIGHT_CONTACT_TICK = new HashMap<>();
    /**
     * Current charge, where a missing entry reads as zero. Only chargeStormfrontHearts raises it
     * and only consumeStormCharge lowers it, apart from clear removing it.
     */
    private static final Map<UUID, Float> STORM_CHARGE = new HashMap<>();
    /**
     * Players whose mayfly flag ensureStormfrontFlight switched on, so revokeStormfrontFlight only
     * takes away flight that this class granted.
     */
    private static final Set<UUID> STORMFRONT_FLIGHT_GRANTED = new HashSet<>();
    /**
     * Players with lightspeed on. setLightspeed and tickLevel drop them when flight stops, when
     * they land or when they are suppressed.
     */
    private static final Set<UUID> LIGHTSPEED_PLAYERS = new HashSet<>();
    /**
     * UUIDs of entities currently being hit by a retaliation zap. The damage hook reads it so two
     * power holders cannot bounce counter-zaps back and forth without end.
     */
    private static final Set<UUID> RETALIATION_GUARD = new HashSet<>();

    private StormfrontPowerHandler() {
    }

    /**
     * Must run once at startup, because each call adds another set of listeners to the same
     * events.
     */
    public static void register() {
        ServerTickEvents.END_LEVEL_TICK.register(StormfrontPowerHandler::tickLevel);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Flight is revoked before clear because clear empties STORMFRONT_FLIGHT_GRANTED, and
            // revokeStormfrontFlight checks that set to decide whether to undo mayfly.
            revokeStormfrontFlight(handler.player);
            clear(handler.player);
        });
        // The old and new player objects share a UUID, so both calls wipe the same entries.
        // Charge, cooldowns, the shield and any running finisher all reset on respawn.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            clear(oldPlayer);
            clear(newPlayer);
        });
        // Returning false cancels the damage and returning true lets it through. The retaliation
        // branch therefore counter-hits without protecting the player.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (entity instanceof ServerPlayer player && ModPowers.hasStormfrontPower(player) && !PowerSuppressionHandler.isSuppressed(player)) {
                // All fall damage is cancelled while the power is held and not suppressed.
                if (source.is(DamageTypeTags.IS_FALL)) {
                    return false;
                }

                Entity attacker = source.getEntity();
                // If this player is the target of someone's retaliation zap, neither the shield
                // nor a counter-zap reacts, which ends the exchange after one counter-hit.
                boolean retaliationGuarded = RETALIATION_GUARD.contains(player.getUUID());
                // The shield blocks projectile damage and damage whose causing entity is living;
                // other sources, such as fire, pass through. Each block spends one hit through
                // consumeShieldHit.
                if (!retaliationGuarded && hasShield(player) && (source.is(DamageTypeTags.IS_PROJECTILE) || source.getEntity() instanceof LivingEntity)) {
                    ServerLevel level = player.level();
                    burst(level, player.position().add(0.0, 1.0, 0.0), 18, 0.55);
                    groundCrawl(level, player, player.position().add(0.0, 0.35, 0.0), 5, 1.55, 12);
                    level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.7F, 1.65F);
                    // The counter-hit only lands on a valid target, so hits from allies or the
                    // player's own pets are absorbed without a zap.
                    if (attacker instanceof LivingEntity living && isValidTarget(player, living)) {
                        retaliate(player, living, 2.5F, 40, 0.55);
                        arcBetween(level, player.position().add(0.0, 1.1, 0.0), living.position().add(0.0, living.getBbHeight() * 0.55, 0.0), 12, 0.08);
                    }
                    consumeShieldHit(player);
                    return false;
                }

                // Without a shield, any stored charge above zero triggers a weaker counter-zap.
                // The counter-zap costs no charge, and the incoming damage still goes through.
                if (!retaliationGuarded && stormCharge(player) > 0.0F && attacker instanceof LivingEntity living && isValidTarget(player, living)) {
                    ServerLevel level = player.level();
                    retaliate(player, living, 1.65F, 40, 0.32);
                    arcBetween(level, player.position().add(0.0, 0.9, 0.0), living.position().add(0.0, living.getBbHeight() * 0.55, 0.0), 10, 0.10);
                    playElectricSfx(level, player.position().add(0.0, 0.9, 0.0), 0.32F, 1.75F);
                }
            }
            return true;
        });
    }

    /**
     * Fires at the entity under the crosshair and chains to nearby ones. With no target it only
     * plays the throttled fail sound, and no cooldown starts.
     */
    public static void lightningBolt(ServerPlayer player) {
        UUID id = player.getUUID();
        if (!canUseStormfront(player) || isCoolingDown(BOLT_COOLDOWNS, player, "compoundvmod.stormfront.bolt.cooldown")) {
            return;
        }

        ServerLevel level = player.level();
        LivingEntity target = findLookedAtTarget(player, BOLT_RANGE, BOLT_RANGE_SQR);
        if (target == null) {
            fail(player);
            return;
        }

        // Chain length is 3, plus 1 with the control perk and 1 with the whiteout node, so 3 to 5
        // targets.
        int chainTargets = (sfHas(player, "control") ? 4 : 3) + (sfHasNode(player, "stormfront.whiteout") ? 1 : 0);
        // The returned count includes every collected target, even those whose damage was blocked,
        // and it is shown in the overlay.
        int affected = chainFrom(player, target, chainTargets, 5.5F, 40, true);

        BOLT_COOLDOWNS.put(id, sfCd(player, BOLT_COOLDOWN_TICKS));
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.8F, 1.85F);
        playElectricSfx(level, player.position().add(0.0, 1.0, 0.0), 0.75F, 1.35F);
        sendOverlay(player, Component.translatable("compoundvmod.stormfront.bolt.hit", affected));
    }

    /**
     * Launches the player along their look and zaps every valid entity near them. The hit box is
     * taken from the position at the moment of casting, not along the dash path.
     */
    public static void electricDash(ServerPlayer player) {
        UUID id = player.getUUID();
        if (!canUseStormfront(player) || isCoolingDown(DASH_COOLDOWNS, player, "compoundvmod.stormfront.dash.cooldown")) {
            return;
        }

        ServerLevel level = player.level();
        Vec3 look = player.getLookAngle().normalize();
        boolean mobility = sfHas(player, "mobility");
        // Example without mobility, standing on the ground and looking level: velocity is the look
        // vector times 1.48 plus 0.40 upward. In the air the upward part drops to 0.16.
        Vec3 velocity = look.scale(mobility ? 1.78 : 1.48).add(0.0, player.onGround() ? (mobility ? 0.48 : 0.40) : 0.16, 0.0);
        // Keeping only 15% of the prior motion lets the dash direction dominate. hurtMarked makes
        // the server send the new velocity to the player's client.
        player.setDeltaMovement(player.getDeltaMovement().scale(0.15).add(velocity));
        player.hurtMarked = true;

        int hit = 0;
        // The hit box grows 2.35 blocks on each side, or 2.75 with mobility, and has no distance
        // trim, so its corners reach further than its sides.
        AABB area = player.getBoundingBox().inflate(mobility ? 2.75 : 2.35);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, entity -> isValidTarget(player, entity))) {
            zapTarget(player, target, 3.2F, 40, 0.75);
            hit++;
        }

        DASH_COOLDOWNS.put(id, sfCd(player, DASH_COOLDOWN_TICKS));
        burst(level, player.position().add(0.0, 0.75, 0.0), 28, 0.8);
        groundCrawl(level, player, player.position().add(0.0, 0.35, 0.0), 8, 2.35, 13);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.TRIDENT_RIPTIDE_3, SoundSource.PLAYERS, 0.9F, 1.55F);
        playElectricSfx(level, player.position().add(0.0, 0.85, 0.0), 0.58F, 1.55F);
        sendOverlay(player, Component.translatable("compoundvmod.stormfront.dash", hit));
    }

    /**
     * Targets the looked-at entity up to 19 blocks away, or 23 with signature, strikes it, then
     * yanks it toward the caster and briefly floats and slows it.
     */
    public static void arcGrab(ServerPlayer player) {
        UUID id = player.getUUID();
        if (!canUseStormfront(player) || isCoolingDown(ARC_GRAB_COOLDOWNS, player, "compoundvmod.stormfront.arc_grab.cooldown")) {
            return;
        }

        ServerLevel level = player.level();
        boolean signature = sfHas(player, "signature");
        double range = signature ? ARC_GRAB_RANGE + 4.0 : ARC_GRAB_RANGE;
        LivingEntity target = findLookedAtTarget(player, range, range * range);
        if (target == null) {
            fail(player);
            return;
        }

        // Twin arcs run from points at each of the caster's hands, and each hand also grounds an
        // arc below it.
        Vec3 leftHand = handPoint(player, -0.42);
        Vec3 rightHand = handPoint(player, 0.42);
        Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.58, 0.0);
        arcBetween(level, leftHand, center, 22, 0.16);
        arcBetween(level, rightHand, center, 22, 0.16);
        // spawnLightningStrike only sends visuals; true selects its smaller variant. The damage
        // comes from zapTarget.
        spawnLightningStrike(level, target.position(), player, true);
        emitGroundedArc(level, player, leftHand, 10.0, 3, 9);
        emitGroundedArc(level, player, rightHand, 10.0, 3, 9);
        zapTarget(player, target, signature ? 5.25F : 4.5F, 60, 0.25);

        // The pull aims at a point 1.25 above the caster's feet. The length check avoids
        // normalizing a near-zero vector when the target already sits on that point.
        Vec3 pull = player.position().add(0.0, 1.25, 0.0).subtract(target.position());
        if (pull.lengthSqr() > 0.0001) {
            // Keeps 15% of the target's own motion, then adds 0.55 toward the caster and 0.35
            // upward.
            target.setDeltaMovement(target.getDeltaMovement().scale(0.15).add(pull.normalize().scale(0.55)).add(0.0, 0.35, 0.0));
        }
        target.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 20, 0, false, true, true));
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1, false, true, true));
        target.hurtMarked = true;

        ARC_GRAB_COOLDOWNS.put(id, sfCd(player, ARC_GRAB_COOLDOWN_TICKS));
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.TRIDENT_THUNDER, SoundSource.PLAYERS, 0.75F, 1.75F);
        playElectricSfx(level, target.position().add(0.0, target.getBbHeight() * 0.58, 0.0), 0.70F, 1.45F);
        sendOverlay(player, Component.translatable("compoundvmod.stormfront.arc_grab.hit", target.getDisplayName()));
    }

    /**
     * Charge is spent before any target search, so the surge, its movement and its cost happen
     * even when nobody is in range.
     */
    public static void stormSurge(ServerPlayer player) {
        UUID id = player.getUUID();
        if (!canUseStormfront(player) || isCoolingDown(STORM_SURGE_COOLDOWNS, player, "compoundvmod.stormfront.surge.cooldown")) {
            return;
        }
        if (!consumeStormCharge(player, STORM_SURGE_CHARGE_COST)) {
            return;
        }

        ServerLevel level = player.level();
        Vec3 look = player.getLookAngle().normalize();
        // Flying players get more forward push (0.55 instead of 0.35) and less upward push (0.42
        // instead of 0.68) than players who are not flying.
        Vec3 lift = look.scale(player.getAbilities().flying ? 0.55 : 0.35)
                .add(0.0, player.getAbilities().flying ? 0.42 : 0.68, 0.0);
        player.setDeltaMovement(player.getDeltaMovement().scale(0.35).add(lift));
        player.hurtMarked = true;
        player.fallDistance = 0.0;

        int affected = 0;
        // The box is inflated by the full range on each side, and the distanceToSqr filter trims
        // its corners to a 7.5-block sphere.
        AABB area = player.getBoundingBox().inflate(STORM_SURGE_RANGE);
        Vec3 core = player.position().add(0.0, 1.05, 0.0);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> isValidTarget(player, entity) && player.distanceToSqr(entity) <= STORM_SURGE_RANGE_SQR)) {
            Vec3 targetCenter = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
            zapTarget(player, target, 3.5F, 40, 0.75);
            arcBetween(level, core, targetCenter, 13, 0.18);
            affected++;
        }

        STORM_SURGE_COOLDOWNS.put(id, sfCd(player, STORM_SURGE_COOLDOWN_TICKS));
        ring(level, player, core, 90, 1.75);
        // Four arcs run from the hands and feet to the ground, with short random sparks where no
        // ground is found.
        lightningBody(level, player, 4);
        groundCrawl(level, player, player.position().add(0.0, 0.35, 0.0), 12, 3.25, 15);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.75F, 1.80F);
        playElectricSfx(level, core, 0.80F, 1.25F);
        sendOverlay(player, Component.translatable("compoundvmod.stormfront.surge.hit", affected));
    }

    /**
     * Hits every valid target within 8 blocks at no charge cost. Unlike the bolt, it starts its
     * cooldown even when nothing is hit.
     */
    public static void staticBurst(ServerPlayer player) {
        UUID id = player.getUUID();
        if (!canUseStormfront(player) || isCoolingDown(BURST_COOLDOWNS, player, "compoundvmod.stormfront.burst.cooldown")) {
            return;
        }

        ServerLevel level = player.level();
        int affected = 0;
        AABB area = player.getBoundingBox().inflate(BURST_RANGE);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> isValidTarget(player, entity) && player.distanceToSqr(entity) <= BURST_RANGE_SQR)) {
            zapTarget(player, target, 4.0F, 60, 0.85);
            arcBetween(level, player.position().add(0.0, 1.0, 0.0),
                    target.position().add(0.0, target.getBbHeight() * 0.55, 0.0), 8, 0.09);
            affected++;
        }

        BURST_COOLDOWNS.put(id, sfCd(player, BURST_COOLDOWN_TICKS));
        ring(level, player, player.position().add(0.0, 0.8, 0.0), 72, 1.35);
        groundCrawl(level, player, player.position().add(0.0, 0.35, 0.0), 10, 2.85, 14);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.65F, 1.85F);
        playElectricSfx(level, player.position().add(0.0, 0.8, 0.0), 0.70F, 1.60F);
        sendOverlay(player, Component.translatable("compoundvmod.stormfront.burst.hit", affected));
    }

    /**
     * Targets within 15 blocks are sorted nearest first and cut to 6, or 8 with signature, so the
     * closest are picked when a crowd exceeds the cap.
     */
    public static void stormCall(ServerPlayer player) {
        UUID id = player.getUUID();
        if (!canUseStormfront(player) || isCoolingDown(STORM_COOLDOWNS, player, "compoundvmod.stormfront.storm.cooldown")) {
            return;
        }

        ServerLevel level = player.level();
        AABB area = player.getBoundingBox().inflate(STORM_RANGE);
        List<LivingEntity> targets = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> isValidTarget(player, entity) && player.distanceToSqr(entity) <= STORM_RANGE_SQR));
        targets.sort(Comparator.comparingDouble(player::distanceToSqr));
        int targetLimit = sfHas(player, "signature") ? STORM_CALL_MAX_TARGETS : 6;
        if (targets.size() > targetLimit) {
            targets = new ArrayList<>(targets.subList(0, targetLimit));
        }
        // The empty check comes before consumeStormCharge, so a cast with nothing in range spends
        // no charge and starts no cooldown.
        if (targets.isEmpty()) {
            fail(player);
            return;
        }
        if (!consumeStormCharge(player, STORM_CALL_CHARGE_COST)) {
            return;
        }

        int affected = 0;
        for (LivingEntity target : targets) {
            Vec3 sky = target.position().add(0.0, target.getBbHeight() + 7.0, 0.0);
            Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
            spawnLightningStrike(level, target.position(), player, true);
            arcBetween(level, sky, center, 22, 0.24);
            // Each target takes 6.5 base damage with a 100-tick short-circuit and full push, on
            // top of 60 ticks of Slowness II.
            zapTarget(player, target, 6.5F, 100, 1.0);
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1, false, true, true));
            affected++;
        }

        STORM_COOLDOWNS.put(id, sfCd(player, STORM_COOLDOWN_TICKS));
        ring(level, player, player.position().add(0.0, 1.2, 0.0), 128, 2.6);
        groundCrawl(level, player, player.position().add(0.0, 0.35, 0.0), 16, 4.4, 18);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.0F, 1.25F);
        playElectricSfx(level, player.position().add(0.0, 1.2, 0.0), 0.90F, 0.95F);
        // The caster is also slowed for 60 ticks at level I.
        player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 0, false, true, true));
        sendOverlay(player, Component.translatable("compoundvmod.stormfront.storm.hit", affected));
    }

    /**
     * Costs 2 charge and starts the shield. A later cast overwrites the lifetime and hit count
     * instead of adding to them.
     */
    public static void staticShield(ServerPlayer player) {
        UUID id = player.getUUID();
        if (!canUseStormfront(player) || isCoolingDown(SHIELD_COOLDOWNS, player, "compoundvmod.stormfront.shield.cooldown")) {
            return;
        }
        if (!consumeStormCharge(player, STATIC_SHIELD_CHARGE_COST)) {
            return;
        }

        SHIELD_TICKS.put(id, SHIELD_DURATION_TICKS);
        // 3 hits, plus 1 with overcharge and 1 with the storm crown node, for at most 5.
        int shieldHits = SHIELD_MAX_HITS + (sfHas(player, "overcharge") ? 1 : 0)
                + (sfHasNode(player, "stormfront.storm_crown") ? 1 : 0);
        SHIELD_HITS.put(id, shieldHits);
        SHIELD_COOLDOWNS.put(id, sfCd(player, SHIELD_COOLDOWN_TICKS));

        ServerLevel level = player.level();
        ring(level, player, player.position().add(0.0, 1.0, 0.0), 54, 0.90);
        groundCrawl(level, player, player.position().add(0.0, 0.35, 0.0), 6, 1.80, 12);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.60F, 1.95F);
        playElectricSfx(level, player.position().add(0.0, 1.0, 0.0), 0.45F, 1.75F);
        sendOverlay(player, Component.translatable("compoundvmod.stormfront.shield.active"));
    }

    /**
     * Notifies every player within 96 blocks of the caster, the caster included, that a finisher
     * of the given length has started. Viewers that cannot receive the payload type are skipped.
     */
    private static void syncStormfrontFinisher(ServerLevel level, ServerPlayer player, int durationTicks) {
        StormfrontFinisherSyncPayload payload = new StormfrontFinisherSyncPayload(player.getUUID(), durationTicks);
        double rangeSqr = 96.0 * 96.0;
        for (ServerPlayer viewer : level.players()) {
            if (viewer.distanceToSqr(player) <= rangeSqr && ServerPlayNetworking.canSend(viewer, StormfrontFinisherSyncPayload.TYPE)) {
                ServerPlayNetworking.send(viewer, payload);
            }
        }
    }

    /**
     * Starts the multi-tick finisher. It is refused while one is already running and needs at
     * least one target within 14 blocks before it charges 6. It then hands the target list to
     * tickTempestFinisher for the next 100 ticks.
     */
    public static void tempestFinisher(ServerPlayer player) {
        UUID id = player.getUUID();
        if (!canUseStormfront(player)
                || isCoolingDown(TEMPEST_FINISHER_COOLDOWNS, player, "compoundvmod.stormfront.finisher.cooldown")
                || TEMPEST_FINISHERS.containsKey(id)) {
            return;
        }

        ServerLevel level = player.level();
        List<LivingEntity> targets = findTempestTargets(level, player);
        if (targets.isEmpty()) {
            fail(player);
            // With no targets the fail sound plays and a white action-bar notice is shown. No
            // charge or cooldown is spent.
            player.sendSystemMessage(Component.translatable("compoundvmod.stormfront.finisher.no_targets").withStyle(ChatFormatting.WHITE), true);
            return;
        }
        if (!consumeStormCharge(player, TEMPEST_FINISHER_CHARGE_COST)) {
            return;
        }

        // Entity ids are stored instead of references, so targets that die or unload are dropped
        // when resolveTempestTargets looks them up each tick.
        List<Integer> ids = new ArrayList<>();
        for (LivingEntity target : targets) {
            ids.add(target.getId());
        }
        TEMPEST_FINISHERS.put(id, new TempestFinisherState(ids, TEMPEST_FINISHER_DURATION_TICKS));
        TEMPEST_FINISHER_COOLDOWNS.put(id, sfCd(player, TEMPEST_FINISHER_COOLDOWN_TICKS));
        // Hops the caster up 0.55 while keeping 20% of prior motion. Resistance II for 120 ticks
        // outlasts the 100-tick finisher.
        player.setDeltaMovement(player.getDeltaMovement().scale(0.2).add(0.0, 0.55, 0.0));
        player.resetFallDistance();
        player.hurtMarked = true;
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 120, 1, false, true, true));

        Vec3 center = player.position().add(0.0, 1.1, 0.0);
        stormCage(level, center, 5.8, 4.6, 20);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1.35F, 0.62F);
        syncStormfrontFinisher(level, player, TEMPEST_FINISHER_DURATION_TICKS);
        playElectricSfx(level, center, 1.10F, 0.70F);
        player.sendSystemMessage(Component.translatable("compoundvmod.stormfront.finisher.start", targets.size()).withStyle(ChatFormatting.WHITE), true);
    }

    /**
     * Same selection as storm call: valid entities within 14 blocks, nearest first, trimmed to 6,
     * or 8 with overcharge.
     */
    private static List<LivingEntity> findTempestTargets(ServerLevel level, ServerPlayer player) {
        AABB area = player.getBoundingBox().inflate(TEMPEST_FINISHER_RANGE);
        List<LivingEntity> targets = new ArrayList<>();
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> isValidTarget(player, entity) && player.distanceToSqr(entity) <= TEMPEST_FINISHER_RANGE_SQR)) {
            targets.add(target);
        }
        targets.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(player)));
        int limit = sfHas(player, "overcharge") ? 8 : TEMPEST_FINISHER_MAX_TARGETS;
        if (targets.size() > limit) {
            return new ArrayList<>(targets.subList(0, limit));
        }
        return targets;
    }

    /**
     * Runs once per tick from tickLevel for each caster. elapsed is 0 on the first tick after the
     * cast and grows to 99; for example, with 24 ticks remaining elapsed is 76 and the final
     * strike fires. The finisher ends early once every stored target is gone.
     */
    private static void tickTempestFinisher(ServerLevel level, ServerPlayer player, UUID id) {
        TempestFinisherState state = TEMPEST_FINISHERS.get(id);
        if (state == null) {
            return;
        }

        int elapsed = TEMPEST_FINISHER_DURATION_TICKS - state.ticksRemaining();
        List<LivingEntity> targets = resolveTempestTargets(level, state.targetIds());
        if (targets.isEmpty()) {
            TEMPEST_FINISHERS.remove(id);
            return;
        }

        // The horizontal look and its perpendicular place the hold ellipse in front of the caster.
        // Looking straight up or down falls back to fixed axes, so normalize never sees a zero
        // vector.
        Vec3 look = player.getLookAngle().horizontal();
        if (look.lengthSqr() < 0.001) {
            look = new Vec3(0.0, 0.0, 1.0);
        }
        look = look.normalize();
        Vec3 right = look.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 0.001) {
            right = new Vec3(1.0, 0.0, 0.0);
        }
        right = right.normalize();

        hoverTempestPlayer(player, elapsed);
        holdTempestTargets(level, player, targets, look, right, elapsed);
        Vec3 cageCenter = player.position().add(look.scale(3.4)).add(0.0, 1.9, 0.0);
        // The cage is redrawn every 12 ticks with a 12-tick lifetime, so one copy expires as the
        // next appears.
        if (elapsed % 12 == 0) {
            stormCage(level, cageCenter, 5.4, 4.4, 12);
        }

        // Pulses fall in the window after lifting ends and before the final strike.
        if (elapsed >= TEMPEST_FINISHER_LIFT_TICKS && elapsed < TEMPEST_FINISHER_EXECUTE_TICKS && elapsed % 10 == 0) {
            chainTempestTargets(level, player, targets, elapsed);
        }

        if (elapsed == TEMPEST_FINISHER_EXECUTE_TICKS) {
            finalTempestStrike(level, player, targets, cageCenter);
        }

        // The record is immutable, so the state is replaced with one tick fewer. At zero the entry
        // is removed, which also allows the next cast.
        int next = state.ticksRemaining() - 1;
        if (next <= 0) {
            TEMPEST_FINISHERS.remove(id);
        } else {
            TEMPEST_FINISHERS.put(id, new TempestFinisherState(state.targetIds(), next));
        }
    }

    /**
     * Keeps only ids that still resolve to a living entity in this level, in the original order,
     * so slot positions in holdTempestTargets shift when a target drops out.
     */
    private static List<LivingEntity> resolveTempestTargets(ServerLevel level, List<Integer> ids) {
        List<LivingEntity> result = new ArrayList<>();
        for (Integer targetId : ids) {
            Entity entity = level.getEntity(targetId);
            if (entity instanceof LivingEntity target && target.isAlive()) {
                result.add(target);
            }
        }
        return result;
    }

    /**
     * Lifts by 0.18 per tick during the first 22 elapsed ticks and 0.03 afterwards to hold height.
     * Keeping 28% of motion damps drift, and fall distance is reset every tick.
     */
    private static void hoverTempestPlayer(ServerPlayer player, int elapsed) {
        double lift = elapsed < 22 ? 0.18 : 0.03;
        player.setDeltaMovement(player.getDeltaMovement().scale(0.28).add(0.0, lift, 0.0));
        player.resetFallDistance();
        player.hurtMarked = true;
    }

    /**
     * Each target is pulled toward its own slot on a rotating ellipse centred 3.8 blocks ahead and
     * 2.8 blocks up. The ellipse is 3.2 blocks across the caster and 2.1 along the look, turns
     * 0.035 radians per tick and bobs vertically. With three targets, the slots start 120 degrees
     * apart.
     */
    private static void holdTempestTargets(ServerLevel level, ServerPlayer player, List<LivingEntity> targets, Vec3 look, Vec3 right, int elapsed) {
        Vec3 center = player.position().add(look.scale(3.8)).add(0.0, 2.8, 0.0);
        // count is the same as targets.size() whenever the loop runs. The floor of 1 only guards
        // the division.
        int count = Math.max(1, targets.size());
        // Ramps from 0 to 1 over the 24 lift ticks, raising the pull gain from 0.42 to 0.60; for
        // example, at elapsed 12 the gain is 0.51.
        float liftProgress = Math.min(1.0F, elapsed / (float) Math.max(1, TEMPEST_FINISHER_LIFT_TICKS));
        for (int i = 0; i < targets.size(); i++) {
            LivingEntity target = targets.get(i);
            double angle = Math.PI * 2.0 * i / count + elapsed * 0.035;
            Vec3 point = center
                    .add(right.scale(Math.cos(angle) * 3.2))
                    .add(look.scale(Math.sin(angle) * 2.1))
                    .add(0.0, Math.sin(angle * 1.7) * 0.45, 0.0);
            Vec3 pull = point.subtract(target.position().add(0.0, target.getBbHeight() * 0.52, 0.0));
            // Only 6% of the target's own motion survives, so the pull toward the slot plus a
            // constant 0.10 upward dominate.
            target.setDeltaMovement(target.getDeltaMovement().scale(0.06)
                    .add(pull.scale(0.42 + liftProgress * 0.18))
                    .add(0.0, 0.10, 0.0));
            target.resetFallDistance();
            target.hurtMarked = true;

            // Every fifth tick an arc links the caster to each target, with a flash at the target.
            if (elapsed % 5 == 0) {
                arcBetween(level, player.position().add(0.0, 1.1, 0.0), target.position().add(0.0, target.getBbHeight() * 0.55, 0.0), 10, 0.16);
                whiteImpact(level, target.position().add(0.0, target.getBbHeight() * 0.55, 0.0), 4, 0.22);
            }
        }
    }

    /**
     * Arcs each target to the next, wrapping the last back to the first, and hurts each target for
     * the scaled pulse damage. With a single target the arc runs from the target to itself, which
     * sendStormVfx drops as too short.
     */
    private static void chainTempestTargets(ServerLevel level, ServerPlayer player, List<LivingEntity> targets, int elapsed) {
        for (int i = 0; i < targets.size(); i++) {
            LivingEntity current = targets.get(i);
            LivingEntity next = targets.get((i + 1) % targets.size());
            Vec3 a = current.position().add(0.0, current.getBbHeight() * 0.55, 0.0);
            Vec3 b = next.position().add(0.0, next.getBbHeight() * 0.55, 0.0);
            arcBetween(level, a, b, 12, 0.20);

            float pulseDamage = sfDmg(player, TEMPEST_FINISHER_DAMAGE);
            // Boss-like targets take 35% of the pulse. Electrified strength rises for targets in
            // water or rain.
            if (isBossLike(current)) {
                pulseDamage *= 0.35F;
            }
            current.hurtServer(level, player.damageSources().source(ModDamageTypes.STORMFRONT, player), pulseDamage);
            applyElectrified(player, current, 80, current.isInWaterOrRain() ? 2 : 1);
            // Only the first pulse, at elapsed 30, suppresses powered players, for 60 ticks.
            if (elapsed == TEMPEST_FINISHER_LIFT_TICKS + 6 && current instanceof ServerPlayer targetPlayer && isVPowered(targetPlayer)) {
                PowerSuppressionHandler.suppress(targetPlayer, 60);
            }
        }

        if (elapsed % 12 == 0) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 0.75F, 1.35F);
        }
    }

    /**
     * The final blow: a larger cage, then for each target vertical thunder, scaled damage (45% on
     * boss-like targets), 160 ticks of Electrified and a throw 0.80 away from the cage center plus
     * 0.35 upward.
     */
    private static void finalTempestStrike(ServerLevel level, ServerPlayer player, List<LivingEntity> targets, Vec3 cageCenter) {
        stormCage(level, cageCenter, 6.2, 5.2, 22);
        for (LivingEntity target : targets) {
            Vec3 pos = target.position().add(0.0, target.getBbHeight() * 0.52, 0.0);
            tempestVerticalThunder(level, player, pos);
            float finalDamage = sfDmg(player, TEMPEST_FINISHER_FINAL_DAMAGE);
            if (isBossLike(target)) {
                finalDamage *= 0.45F;
            }
            target.hurtServer(level, player.damageSources().source(ModDamageTypes.STORMFRONT, player), finalDamage);
            applyElectrified(player, target, 160, target.isInWaterOrRain() ? 2 : 1);
            target.setDeltaMovement(target.getDeltaMovement().scale(0.10).add(pos.subtract(cageCenter).normalize().scale(0.80)).add(0.0, 0.35, 0.0));
            target.resetFallDistance();
            target.hurtMarked = true;
            whiteImpact(level, pos, 22, 0.90);
            groundCrawl(level, target, Vec3.atCenterOf(target.blockPosition()), 9, 2.20, 14);
        }
        level.playSound(null, cageCenter.x, cageCenter.y, cageCenter.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1.45F, 0.45F);
        playElectricSfx(level, cageCenter, 1.25F, 0.55F);
    }

    /**
     * Draws 10 vertical bars from a bottom ring (82% of the radius, 0.20 up) to a top ring at full
     * radius and the given height, plus the edges of both rings. The kind and power values go to
     * the client unchanged.
     */
    private static void stormCage(ServerLevel level, Vec3 center, double radius, double height, int ttlTicks) {
        int segments = 10;
        Vec3[] top = new Vec3[segments];
        Vec3[] bottom = new Vec3[segments];
        for (int i = 0; i < segments; i++) {
            double angle = Math.PI * 2.0 * i / segments;
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            top[i] = center.add(x, height, z);
            bottom[i] = center.add(x * 0.82, 0.20, z * 0.82);
        }
        for (int i = 0; i < segments; i++) {
            int next = (i + 1) % segments;
            sendStormVfx(level, bottom[i], top[i], 1, 4, ttlTicks);
            sendStormVfx(level, top[i], top[next], 4, 3, ttlTicks);
            sendStormVfx(level, bottom[i], bottom[next], 6, 2, ttlTicks);
        }
    }

    /**
     * Runs on every unsuppressed tick but only acts while mayfly is off, so the message and the
     * grant record happen once per grant. Creative and spectator players are skipped.
     */
    private static void ensureStormfrontFlight(ServerPlayer player) {
        if (player.isCreative() || player.isSpectator()) {
            return;
        }

        UUID id = player.getUUID();
        Abilities abilities = player.getAbilities();
        if (!abilities.mayfly) {
            // Grants flight permission only. The player still has to press Space to enter the air.
            abilities.mayfly = true;
            player.onUpdateAbilities();
            sendOverlayThrottled(player, Component.translatable("compoundvmod.stormfront.flight.ready"));
            STORMFRONT_FLIGHT_GRANTED.add(id);
        }
    }

    /**
     * Set.remove returns false when this class never granted flight, so flight from other sources
     * is left untouched. Creative or spectator players lose the grant record but keep their
     * abilities.
     */
    private static void revokeStormfrontFlight(ServerPlayer player) {
        if (player == null) {
            return;
        }

        UUID id = player.getUUID();
        if (!STORMFRONT_FLIGHT_GRANTED.remove(id)) {
            return;
        }

        if (player.isCreative() || player.isSpectator()) {
            return;
        }

        Abilities abilities = player.getAbilities();
        abilities.mayfly = false;
        abilities.flying = false;
        player.onUpdateAbilities();
        // Fall distance restarts from zero when flight is removed, because a player who is
        // suppressed or has lost the power no longer gets the fall-damage cancel.
        player.fallDistance = 0.0;
    }

    /**
     * Public toggle. Turning lightspeed on needs a usable power and active flight. Every path
     * resyncs the client so its lightspeed flag matches the set.
     */
    public static void setLightspeed(ServerPlayer player, boolean active) {
        if (player == null) {
            return;
        }

        UUID id = player.getUUID();
        if (!active) {
            LIGHTSPEED_PLAYERS.remove(id);
            syncStormfrontState(player);
            return;
        }

        if (!canUseStormfront(player) || !player.getAbilities().flying) {
            LIGHTSPEED_PLAYERS.remove(id);
            syncStormfrontState(player);
            return;
        }

        // add returns true only when the player was not already in lightspeed, so the activation
        // burst and sounds play once per activation.
        if (LIGHTSPEED_PLAYERS.add(id)) {
            ServerLevel level = player.level();
            Vec3 center = player.position().add(0.0, 0.9, 0.0);
            burst(level, center, 24, 0.75);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.TRIDENT_RIPTIDE_3, SoundSource.PLAYERS, 0.8F, 1.72F);
            playElectricSfx(level, center, 0.64F, 1.68F);
        }
        syncStormfrontState(player);
    }

    /**
     * Called at the end of each level tick for every player in that level.
     */
    private static void tickLevel(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            UUID id = player.getUUID();
            // Players without the power, or spectating, get flight revoked and all state cleared
            // on every tick.
            if (!ModPowers.hasStormfrontPower(player) || player.isSpectator()) {
                revokeStormfrontFlight(player);
                clear(player);
                continue;
            }

            // Cooldowns, the shield lifetime and the finisher keep running while suppressed,
            // because they are handled before the suppression check.
            tickCooldown(BOLT_COOLDOWNS, id);
            tickCooldown(DASH_COOLDOWNS, id);
            tickCooldown(ARC_GRAB_COOLDOWNS, id);
            tickCooldown(STORM_SURGE_COOLDOWNS, id);
            tickCooldown(BURST_COOLDOWNS, id);
            tickCooldown(STORM_COOLDOWNS, id);
            tickCooldown(SHIELD_COOLDOWNS, id);
            tickCooldown(SHIELD_TICKS, id);
            // Once the lifetime runs out the hit count is dropped too, so the two shield maps stay
            // consistent.
            if (SHIELD_TICKS.getOrDefault(id, 0) <= 0) {
                SHIELD_HITS.remove(id);
            }
            tickCooldown(TEMPEST_FINISHER_COOLDOWNS, id);
            tickTempestFinisher(level, player, id);

            // Suppression ends lightspeed and granted flight, and skips the durability, charge,
            // contact and water effects in the other branch.
            if (PowerSuppressionHandler.isSuppressed(player)) {
                LIGHTSPEED_PLAYERS.remove(id);
                revokeStormfrontFlight(player);
            } else {
                // While unsuppressed, the holder keeps flight permission, gets the sustain perk's
                // Resistance, and has Electrified stripped on every tick.
                ensureStormfrontFlight(player);
                refreshStormfrontDurability(player);
                player.removeEffect(ModEffects.ELECTRIFIED);
                // Walking on the ground with flight off stops lightspeed and earns no charge.
                if (!player.getAbilities().flying && player.onGround()) {
                    LIGHTSPEED_PLAYERS.remove(id);
                    // Do not drain the circuit while walking.
                } else {
                    // Every other case is airborne and clears fall distance. Flying with
                    // lightspeed moves the player through tickLightspeed. Plain flying adds 0.08
                    // charge every 10 game ticks before perk multipliers. Airborne without flying,
                    // such as jumping or falling, drops lightspeed.
                    player.fallDistance = 0.0;
                    if (player.getAbilities().flying) {
                        if (LIGHTSPEED_PLAYERS.contains(id)) {
                            tickLightspeed(level, player);
                        } else if (level.getGameTime() % 10L == 0L) {
                            chargeStormfrontHearts(player, 0.08F);
                        }
                        shockFlightContacts(level, player);
                    } else {
                        LIGHTSPEED_PLAYERS.remove(id);
                    }
                }
                // Checked every 8 ticks; conductWaterTouch applies its own 30-tick throttle.
                if (level.getGameTime() % 8L == 0L) {
                    conductWaterTouch(level, player);
                }
            }
            // Shield sparks run every 8 ticks even while suppressed, but not during lightspeed,
            // and passiveSparks does nothing without a shield.
            if (!LIGHTSPEED_PLAYERS.contains(id) && level.getGameTime() % 8L == 0L) {
                passiveSparks(level, player, hasShield(player));
            }
            if (level.getGameTime() % LIGHTSPEED_TRAIL_INTERVAL_TICKS == 0L) {
                syncStormfrontState(player);
            }
        }
    }

    /**
     * Sets the velocity outright each tick rather than adding to it, so lightspeed moves at a
     * fixed speed along the look. A block ray reaching 0.85 past the step limits the step to 0.82
     * short of the hit; for example, a wall 2.0 blocks away cuts speed 2.55 to 1.18.
     */
    private static void tickLightspeed(ServerLevel level, ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        if (look.lengthSqr() < 0.0001) {
            return;
        }

        look = look.normalize();
        double speed = sfHasNode(player, "stormfront.flash_step") ? LIGHTSPEED_FLASH_STEP_SPEED
                : sfHas(player, "mobility") ? LIGHTSPEED_MOBILITY_SPEED : LIGHTSPEED_BASE_SPEED;
        Vec3 body = player.position().add(0.0, player.getBbHeight() * 0.52, 0.0);
        BlockHitResult hit = level.clip(new ClipContext(
                body,
                body.add(look.scale(speed + 0.85)),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        if (hit.getType() != HitResult.Type.MISS) {
            speed = Math.max(0.0, Math.min(speed, body.distanceTo(hit.getLocation()) - 0.82));
        }

        Vec3 velocity = look.scale(speed);
        AABB movedBox = player.getBoundingBox().move(velocity);
        int attempt = 0;
        // Next the moved bounding box is tested, with up to four halvings: 2.55 becomes 1.275,
        // 0.6375, 0.319 and 0.159. The loop stops early once speed is 0.1 or less, and if the box
        // still collides the player is stopped.
        while (attempt < 4 && speed > 0.1 && !level.noCollision(player, movedBox)) {
            speed *= 0.5;
            velocity = look.scale(speed);
            movedBox = player.getBoundingBox().move(velocity);
            attempt++;
        }
        if (!level.noCollision(player, movedBox)) {
            velocity = Vec3.ZERO;
        }

        player.setDeltaMovement(velocity);
        player.hurtMarked = true;
        player.fallDistance = 0.0;

        long now = level.getGameTime();
        // The trail and charge need a speed above about 0.45 blocks per tick (squared speed over
        // 0.2). Lightspeed earns 0.18 charge every 10 ticks, or 0.24 with grounding field, before
        // multipliers.
        if (now % LIGHTSPEED_TRAIL_INTERVAL_TICKS == 0L && velocity.lengthSqr() > 0.2) {
            emitLightspeedTrail(level, player, body, look, now);
        }
        if (now % 10L == 0L && velocity.lengthSqr() > 0.2) {
            chargeStormfrontHearts(player, sfHasNode(player, "stormfront.grounding_field") ? 0.24F : 0.18F);
        }
    }

    /**
     * Builds side and up axes perpendicular to the look and draws three streaks behind the body: a
     * center line and two offset lines that swing with a sine pulse.
     */
    private static void emitLightspeedTrail(ServerLevel level, ServerPlayer player, Vec3 body, Vec3 look, long tick) {
        Vec3 side = look.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 0.0001) {
            side = new Vec3(1.0, 0.0, 0.0);
        } else {
            side = side.normalize();
        }
        Vec3 up = side.cross(look);
        if (up.lengthSqr() < 0.0001) {
            up = new Vec3(0.0, 1.0, 0.0);
        } else {
            up = up.normalize();
        }

        // bodyScale compares the hitbox to 0.60 by 1.80, so a normal-size player gets 1.0.
        // speedScale compares the current speed to 2.55 and is clamped to 0.82–1.28.
        double bodyScale = Mth.clamp(Math.max(player.getBbWidth() / 0.60, player.getBbHeight() / 1.80), 0.75, 1.75);
        double speedScale = Mth.clamp(player.getDeltaMovement().length() / LIGHTSPEED_BASE_SPEED, 0.82, 1.28);
        double pulse = 0.24 * bodyScale * Math.sin(tick * 0.85);
        boolean flashStep = sfHasNode(player, "stormfront.flash_step");
        // At scales of 1.0 the wake reaches 9.5 blocks behind the body, or 12.5 with flash step.
        double wakeLength = bodyScale * speedScale * (flashStep ? 12.5 : 9.5);
        Vec3 wake = body.subtract(look.scale(wakeLength));
        Vec3 root = body.subtract(look.scale(0.28 * bodyScale));

        sendStormVfx(level, root, wake.add(side.scale(pulse * 0.35)), 10, 8, flashStep ? 11 : 9);
        sendStormVfx(level, root.add(side.scale(0.38 * bodyScale)).add(up.scale(0.18 * bodyScale)),
                wake.add(side.scale((0.95 + pulse) * bodyScale)).subtract(up.scale(0.34 * bodyScale)), 10, 6, 8);
        sendStormVfx(level, root.subtract(side.scale(0.38 * bodyScale)).subtract(up.scale(0.14 * bodyScale)),
                wake.subtract(side.scale((0.95 - pulse) * bodyScale)).add(up.scale(0.28 * bodyScale)), 10, 6, 8);
    }

    /**
     * Collects the whole chain first and then damages it, so pushes and deaths from zapTarget
     * cannot change which neighbours are picked. Each hop goes from the last target to the nearest
     * unseen valid target in sight, up to maxTargets. The return value is the chain length.
     */
    private static int chainFrom(ServerPlayer player, LivingEntity first, int maxTargets, float baseDamage, int shortCircuitTicks, boolean fromPlayer) {
        ServerLevel level = player.level();
        List<LivingEntity> targets = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        // Chained from the player, the first arc starts just in front of the eyes; otherwise it
        // starts at chest height.
        Vec3 previousPos = fromPlayer ? player.getEyePosition().add(player.getLookAngle().normalize().scale(0.35)) : player.position().add(0.0, 1.0, 0.0);
        LivingEntity current = first;
        for (int i = 0; i < maxTargets && current != null; i++) {
            targets.add(current);
            seen.add(current.getUUID());
            Vec3 center = current.position().add(0.0, current.getBbHeight() * 0.55, 0.0);
            // The first strike uses the full-size visual and later hops the smaller one.
            spawnLightningStrike(level, current.position(), player, i > 0);
            arcBetween(level, previousPos, center, 18, 0.18 + i * 0.035);
            previousPos = center;
            current = findNextChainTarget(level, player, current, seen);
        }

        int hit = 0;
        for (int i = 0; i < targets.size(); i++) {
            LivingEntity target = targets.get(i);
            // Falloff per hop: with base 5.5 and 40 ticks, hops deal 5.5, 4.25, 3.0, 2.5 and 2.5
            // and short-circuit for 40, 30, 20, 20 and 20 ticks, while the push grows by 0.10 per
            // hop.
            float damage = Math.max(2.5F, baseDamage - i * 1.25F);
            zapTarget(player, target, damage, Math.max(20, shortCircuitTicks - i * 10), 0.55 + i * 0.10);
            hit++;
        }
        return hit;
    }

    /**
     * Wet candidates count as 35% closer. One 6 blocks away in rain scores 36 × 0.65 = 23.4 and
     * beats a dry one at 5 blocks, which scores 25. Returns null when nothing unseen and visible
     * is within 7 blocks, which ends the chain.
     */
    private static LivingEntity findNextChainTarget(ServerLevel level, ServerPlayer owner, LivingEntity from, Set<UUID> seen) {
        AABB area = from.getBoundingBox().inflate(CHAIN_RANGE);
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, area,
                nearby -> isValidTarget(owner, nearby) && !seen.contains(nearby.getUUID()) && nearby.distanceToSqr(from) <= CHAIN_RANGE_SQR)) {
            if (!from.hasLineOfSight(candidate)) {
                continue;
            }
            double dist = candidate.distanceToSqr(from);
            if (candidate.isInWaterOrRain()) {
                dist *= 0.65;
            }
            if (dist < bestDist) {
                bestDist = dist;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Main damage path for most abilities. Boss-like targets take 45% damage and half the effect
     * time; wet targets then take 1.15 more. For example, 4.0 on a wet boss becomes 1.8 + 1.15 =
     * 2.95 before sfDmg. If hurtServer reports no damage, only a small flash is drawn, with no
     * effects, push, conduction or healing.
     */
    private static void zapTarget(ServerPlayer player, LivingEntity target, float damage, int shortCircuitTicks, double push) {
        ServerLevel level = player.level();
        boolean boss = isBossLike(target);
        boolean wet = target.isInWaterOrRain();
        if (boss) {
            damage *= 0.45F;
            shortCircuitTicks /= 2;
        }
        if (wet) {
            damage += 1.15F;
        }

        boolean hurt = target.hurtServer(level, player.damageSources().source(ModDamageTypes.STORMFRONT, player), sfDmg(player, damage));
        if (!hurt) {
            whiteImpact(level, target.position().add(0.0, target.getBbHeight() * 0.55, 0.0), 8, 0.25);
            return;
        }
        // Electrified lasts at least 30 ticks. Weakness is level II except on boss-like targets,
        // and Slowness runs for half the time, each with a 20-tick floor.
        applyElectrified(player, target, Math.max(30, shortCircuitTicks), wet ? 1 : 0);
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, Math.max(20, shortCircuitTicks), boss ? 0 : 1, false, true, true));
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, Math.max(20, shortCircuitTicks / 2), 0, false, true, true));
        // Powered players are suppressed. On boss-like targets the already halved ticks are halved
        // again, so 40 becomes 20 and then 10, which the floor raises back to 20.
        if (target instanceof ServerPlayer targetPlayer && isVPowered(targetPlayer)) {
            PowerSuppressionHandler.suppress(targetPlayer, Math.max(20, boss ? shortCircuitTicks / 2 : shortCircuitTicks));
            if (targetPlayer != player) {
                targetPlayer.sendSystemMessage(Component.translatable("compoundvmod.stormfront.short_circuit.victim", player.getDisplayName())
                        .copy().withStyle(ChatFormatting.AQUA), true);
            }
        }
        pushAway(player, target, push, 0.20);
        Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
        whiteImpact(level, center, 14, 0.38);
        groundCrawl(level, target, target.position().add(0.0, 0.25, 0.0), 6, wet ? 2.25 : 1.45, 11);

        // Wet targets conduct to wet neighbours within 5.25 blocks, at 38% of the unscaled damage
        // with a minimum of 1.2.
        if (wet) {
            conductWaterAround(player, target, 5.25, Math.max(1.2F, damage * 0.38F), Math.max(24, shortCircuitTicks / 2));
        }
        // Each landed zap feeds 1.0 into healFromElectricity, or 1.25 on a wet target.
        healFromElectricity(player, ELECTRIC_HEAL_PER_ZAP + (wet ? 0.25F : 0.0F));
    }

    /**
     * Marks the target's UUID for the duration of the zap. If the target also holds the power, its
     * damage hook sees the mark and skips both its shield and its counter-zap. A second
     * retaliation on a target already being hit is ignored, and finally removes the mark even if
     * the zap throws.
     */
    private static void retaliate(ServerPlayer player, LivingEntity target, float damage, int shortCircuitTicks, double push) {
        UUID targetId = target.getUUID();
        if (!RETALIATION_GUARD.add(targetId)) {
            return;
        }
        try {
            zapTarget(player, target, damage, shortCircuitTicks, push);
        } finally {
            RETALIATION_GUARD.remove(targetId);
        }
    }

    /**
     * Entities carrying the STORMFRONT effect never get Electrified, and any they already have is
     * removed. Otherwise the owner is recorded as the source, the whiteout node stretches the time
     * by 25% (80 becomes 100 ticks), and the effect lasts at least 24 ticks.
     */
    private static void applyElectrified(ServerPlayer owner, LivingEntity target, int ticks, int amplifier) {
        if (target.hasEffect(ModEffects.STORMFRONT)) {
            target.removeEffect(ModEffects.ELECTRIFIED);
            return;
        }

        ElectrifiedEffect.markStormfrontSource(target, owner);
        int duration = sfHasNode(owner, "stormfront.whiteout") ? Math.round(ticks * 1.25f) : ticks;
        target.addEffect(new MobEffectInstance(ModEffects.ELECTRIFIED, Math.max(24, duration), Math.max(0, amplifier), false, false, true));
    }

    /**
     * Public visual hook that draws a short arc between two entities, adding a small ground crawl
     * every other game tick. It applies no damage or effects.
     */
    public static void electrifiedJump(ServerLevel level, LivingEntity source, LivingEntity target) {
        Vec3 sourceCenter = source.position().add(0.0, source.getBbHeight() * 0.56, 0.0);
        Vec3 targetCenter = target.position().add(0.0, target.getBbHeight() * 0.54, 0.0);
        sendStormVfx(level, sourceCenter, targetCenter, 0, 3, 7);
        playElectricSfx(level, sourceCenter.add(targetCenter).scale(0.5), 0.28F, 1.85F);
        if (level.getGameTime() % 2L == 0L) {
            groundCrawl(level, target, target.position().add(0.0, 0.18, 0.0), 2, target.isInWaterOrRain() ? 1.75 : 1.05, 8);
        }
    }

    private static void refreshStormfrontDurability(ServerPlayer player) {
        if (!sfHas(player, "sustain")) {
            return;
        }
        MobEffectInstance current = player.getEffect(MobEffects.RESISTANCE);
        if (current == null || current.getDuration() < 40 || current.getAmplifier() < 0) {
            player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 60, 0, false, false, false));
        }
    }

    /**
     * Zaps anything within the flying player's box, grown by 1.55 sideways and 0.75 vertically.
     * The 12-tick throttle is stamped only after a hit lands, so with nobody near the check runs
     * every tick.
     */
    private static void shockFlightContacts(ServerLevel level, ServerPlayer player) {
        long now = level.getGameTime();
        long last = LAST_FLIGHT_CONTACT_TICK.getOrDefault(player.getUUID(), -1000L);
        if (now - last < FLIGHT_CONTACT_INTERVAL_TICKS) {
            return;
        }

        AABB area = player.getBoundingBox().inflate(1.55, 0.75, 1.55);
        int affected = 0;
        Vec3 source = player.position().add(0.0, 0.45, 0.0);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, entity -> isValidTarget(player, entity))) {
            // Contact damage is 0.90, or 0.35 on boss-like targets, plus 0.30 when the target is
            // wet.
            float damage = isBossLike(target) ? 0.35F : 0.90F;
            if (target.isInWaterOrRain()) {
                damage += 0.30F;
            }
            boolean hurt = target.hurtServer(level, player.damageSources().source(ModDamageTypes.STORMFRONT, player), sfDmg(player, damage));
            if (!hurt) {
                continue;
            }
            applyElectrified(player, target, 40, target.isInWaterOrRain() ? 1 : 0);
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0, false, true, true));
            pushAway(player, target, 0.18, 0.08);
            Vec3 targetCenter = target.position().add(0.0, target.getBbHeight() * 0.48, 0.0);
            arcBetween(level, source, targetCenter, 8, 0.11);
            affected++;
        }

        if (affected > 0) {
            LAST_FLIGHT_CONTACT_TICK.put(player.getUUID(), now);
            // Healing input is 0.30 per target, capped at 1.50, so five or more targets give the
            // same amount.
            healFromElectricity(player, Math.min(1.50F, affected * ELECTRIC_HEAL_PER_CONTACT));
            playElectricSfx(level, source, 0.32F, 1.75F);
        }
    }

    /**
     * Public entry for damage dealt through the Electrified effect. It feeds 42% of that damage
     * with a floor of 0.18; for example, 2.0 damage feeds 0.84.
     */
    public static void healFromElectrifiedDamage(ServerPlayer player, float damage) {
        healFromElectricity(player, Math.max(0.18F, damage * 0.42F));
    }

    /**
     * The whole amount becomes charge, but only 20% becomes health, capped at the missing health;
     * for example, a wet zap's 1.25 restores 0.25 health.
     */
    private static void healFromElectricity(ServerPlayer player, float amount) {
        if (amount <= 0.0F || player.isDeadOrDying()) {
            return;
        }
        chargeStormfrontHearts(player, amount);
        if (player.getHealth() < player.getMaxHealth()) {
            float restrainedHealing = amount * 0.20F;
            player.heal(Math.min(restrainedHealing, player.getMaxHealth() - player.getHealth()));
        }
    }

    /**
     * Multipliers stack: with core and grounding field, 0.18 becomes 0.18 × 1.20 × 1.18 ≈ 0.255.
     * Gains stop at the perk-dependent maximum. A value already above a lowered maximum is left in
     * place, not reduced.
     */
    private static void chargeStormfrontHearts(ServerPlayer player, float amount) {
        if (amount <= 0.0F) {
            return;
        }
        if (sfHas(player, "core")) {
            amount *= 1.20F;
        }
        if (sfHasNode(player, "stormfront.grounding_field")) {
            amount *= 1.18F;
        }
        float current = stormCharge(player);
        float maximum = maximumStormCharge(player);
        if (current >= maximum) {
            return;
        }
        STORM_CHARGE.put(player.getUUID(), Math.min(maximum, current + amount));
    }

    /**
     * Acts only while the holder is wet. The time is stamped before conducting, so this fires at
     * most once per 30 ticks whether or not anything was hit.
     */
    private static void conductWaterTouch(ServerLevel level, ServerPlayer player) {
        if (!player.isInWaterOrRain()) {
            return;
        }
        long now = level.getGameTime();
        long last = LAST_WATER_CONDUCT_TICK.getOrDefault(player.getUUID(), -1000L);
        if (now - last < 30L) {
            return;
        }
        LAST_WATER_CONDUCT_TICK.put(player.getUUID(), now);
        int affected = conductWaterAround(player, player, 5.25, 1.0F, 40);
        if (affected > 0) {
            groundCrawl(level, player, player.position().add(0.0, 0.20, 0.0), 7, 2.55, 12);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS, 0.45F, 1.9F);
        }
    }

    /**
     * Hurts wet valid entities other than source within radius of it; source is either the owner
     * or a zapped target. The distance check trims the box corners, and boss-like targets take
     * 35%. Returns how many were actually hurt, and heals 0.30 for each, capped at 1.25.
     */
    private static int conductWaterAround(ServerPlayer owner, LivingEntity source, double radius, float damage, int ticks) {
        ServerLevel level = owner.level();
        AABB area = source.getBoundingBox().inflate(radius);
        Vec3 sourceCenter = source.position().add(0.0, source.getBbHeight() * 0.45, 0.0);
        int affected = 0;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity != source && isValidTarget(owner, entity) && entity.isInWaterOrRain())) {
            if (target.distanceToSqr(source) > radius * radius) {
                continue;
            }
            float dealt = isBossLike(target) ? damage * 0.35F : damage;
            boolean hurt = target.hurtServer(level, owner.damageSources().source(ModDamageTypes.STORMFRONT, owner), sfDmg(owner, dealt));
            if (!hurt) {
                continue;
            }
            applyElectrified(owner, target, ticks, 1);
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, Math.max(20, ticks), 0, false, true, true));
            pushAway(owner, target, 0.22, 0.05);
            Vec3 targetCenter = target.position().add(0.0, target.getBbHeight() * 0.45, 0.0);
            arcBetween(level, sourceCenter, targetCenter, 10, 0.12);
            groundCrawl(level, target, target.position().add(0.0, 0.18, 0.0), 3, 1.15, 9);
            affected++;
        }
        if (affected > 0) {
            healFromElectricity(owner, Math.min(1.25F, affected * 0.30F));
        }
        return affected;
    }

    /**
     * Projects each candidate's center onto the look ray: along is its distance down the ray and
     * miss is the squared sideways gap. Candidates behind the eye or past range, too far off the
     * ray or out of sight are skipped.
     */
    private static LivingEntity findLookedAtTarget(ServerPlayer player, double range, double rangeSqr) {
        ServerLevel level = player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        // The search box sweeps the player's box along the look for the full range and pads it by
        // 1.6, so wide targets beside the ray are found.
        AABB search = player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.6);
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, search,
                entity -> isValidTarget(player, entity) && player.distanceToSqr(entity) <= rangeSqr)) {
            Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
            Vec3 toTarget = center.subtract(eye);
            double along = toTarget.dot(look);
            if (along < 0.0 || along > range) {
                continue;
            }
            Vec3 closest = eye.add(look.scale(along));
            double miss = center.distanceToSqr(closest);
            // The sideways allowance is max(0.85, width + 0.55), compared against the squared
            // miss; a 0.6-wide mob allows 1.15, or 1.3225 squared.
            double allowance = Math.max(0.85, target.getBbWidth() + 0.55);
            if (miss > allowance * allowance || !player.hasLineOfSight(target)) {
                continue;
            }
            // Missing the ray costs three times as much as distance; a target at along 10 with
            // miss 0.5 (score 11.5) beats one at along 8 with miss 1.2 (score 11.6).
            double score = along + miss * 3.0;
            if (score < bestScore) {
                bestScore = score;
                best = target;
            }
        }
        return best;
    }

    /**
     * Gate for every ability. A missing power or spectator mode fails silently, while ink blocking
     * and suppression each send their own notice; when both apply, only the ink notice is sent.
     */
    private static boolean canUseStormfront(ServerPlayer player) {
        if (!ModPowers.hasStormfrontPower(player) || player.isSpectator()) {
            return false;
        }
        if (InkPowerHandler.blocksPowers(player)) {
            InkPowerHandler.notifyPowerBlocked(player);
            return false;
        }
        if (PowerSuppressionHandler.isSuppressed(player)) {
            PowerSuppressionHandler.notifyPowerBlocked(player);
            return false;
        }
        return true;
    }

    /**
     * Returns 6, 7, 8 or 9 depending on the overcharge perk and the storm crown node.
     */
    private static float maximumStormCharge(ServerPlayer player) {
        float maximum = STORMFRONT_CHARGED_HEARTS_BASE_MAX + (sfHas(player, "overcharge") ? 2.0F : 0.0F);
        return maximum + (sfHasNode(player, "stormfront.storm_crown") ? 1.0F : 0.0F);
    }

    /**
     * Sends only to the holder. Charge is clamped to the current maximum so a value above a
     * lowered cap is not shown over-full.
     */
    private static void syncStormfrontState(ServerPlayer player) {
        if (ServerPlayNetworking.canSend(player, StormfrontSyncPayload.TYPE)) {
            ServerPlayNetworking.send(player, new StormfrontSyncPayload(Math.min(stormCharge(player), maximumStormCharge(player)),
                    maximumStormCharge(player), LIGHTSPEED_PLAYERS.contains(player.getUUID())));
        }
    }

    private static float stormCharge(ServerPlayer player) {
        return STORM_CHARGE.getOrDefault(player.getUUID(), 0.0F);
    }

    /**
     * The 0.001 slack absorbs float drift from many small gains, so 1.9995 still pays a cost of 2.
     * On a shortfall the required amount is shown truncated to a whole number, the fail sound
     * plays and nothing is deducted.
     */
    private static boolean consumeStormCharge(ServerPlayer player, float amount) {
        float available = stormCharge(player);
        if (available + 0.001F < amount) {
            sendOverlayThrottled(player, Component.translatable("compoundvmod.stormfront.charge.required", (int) amount));
            fail(player);
            return false;
        }
        STORM_CHARGE.put(player.getUUID(), Math.max(0.0F, available - amount));
        syncStormfrontState(player);
        return true;
    }

    private static boolean hasShield(ServerPlayer player) {
        UUID id = player.getUUID();
        return SHIELD_TICKS.getOrDefault(id, 0) > 0 && SHIELD_HITS.getOrDefault(id, 0) > 0;
    }

    /**
     * Spending the last hit ends the shield at once, removing its lifetime as well as the hit
     * count.
     */
    private static void consumeShieldHit(ServerPlayer player) {
        UUID id = player.getUUID();
        int remaining = SHIELD_HITS.getOrDefault(id, 0) - 1;
        if (remaining > 0) {
            SHIELD_HITS.put(id, remaining);
        } else {
            SHIELD_HITS.remove(id);
            SHIELD_TICKS.remove(id);
            sendOverlay(player, Component.translatable("compoundvmod.stormfront.shield.broken"));
        }
    }

    /**
     * Excludes the owner, dead entities, spectators, allies in either direction and tamed animals
     * owned by the caster.
     */
    private static boolean isValidTarget(ServerPlayer owner, LivingEntity target) {
        return target != null
                && target != owner
                && target.isAlive()
                && !target.isSpectator()
                && !owner.isAlliedTo(target)
                && !target.isAlliedTo(owner)
                && !(target instanceof TamableAnimal tamable && tamable.isOwnedBy(owner));
    }

    private static boolean isVPowered(LivingEntity target) {
        return ModEffects.hasVPower(target);
    }

    /**
     * Max health of 80 or more marks an entity for the reduced-damage rules used throughout.
     */
    private static boolean isBossLike(LivingEntity target) {
        return target.getMaxHealth() >= 80.0F;
    }

    /**
     * Keeps 35% of the target's motion and adds a push away from the player. When both stand on
     * the same point, the player's look direction is used instead.
     */
    private static void pushAway(ServerPlayer player, LivingEntity target, double strength, double yBoost) {
        Vec3 away = target.position().subtract(player.position());
        if (away.lengthSqr() < 0.0001) {
            away = player.getLookAngle();
        }
        target.setDeltaMovement(target.getDeltaMovement().scale(0.35).add(away.normalize().scale(strength)).add(0.0, yBoost, 0.0));
    }

    /**
     * Shows the remaining time in whole seconds, rounded up: 21 ticks shows 2, and 20 shows 1.
     */
    private static boolean isCoolingDown(Map<UUID, Integer> cooldowns, ServerPlayer player, String messageKey) {
        int ticks = cooldowns.getOrDefault(player.getUUID(), 0);
        if (ticks <= 0) {
            return false;
        }
        sendOverlayThrottled(player, Component.translatable(messageKey, (ticks + 19) / 20));
        return true;
    }

    /**
     * Values at or below zero are removed rather than decremented, so finished cooldowns do not
     * leave entries behind.
     */
    private static void tickCooldown(Map<UUID, Integer> cooldowns, UUID id) {
        int ticks = cooldowns.getOrDefault(id, 0);
        if (ticks <= 0) {
            cooldowns.remove(id);
            return;
        }
        cooldowns.put(id, ticks - 1);
    }

    /**
     * Plays the burnout sound at most once per 10 ticks for each player.
     */
    private static void fail(ServerPlayer player) {
        long now = player.level().getGameTime();
        long last = LAST_FAIL_SOUND_TICK.getOrDefault(player.getUUID(), -1000L);
        if (now - last < FAIL_SOUND_THROTTLE_TICKS) {
            return;
        }
        LAST_FAIL_SOUND_TICK.put(player.getUUID(), now);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.REDSTONE_TORCH_BURNOUT, SoundSource.PLAYERS, 0.28F, 1.55F);
    }

    /**
     * All throttled messages share one timestamp, so any one of them blocks the others for 8
     * ticks.
     */
    private static void sendOverlayThrottled(ServerPlayer player, Component message) {
        long now = player.level().getGameTime();
        long last = LAST_OVERLAY_TICK.getOrDefault(player.getUUID(), -1000L);
        if (now - last < OVERLAY_THROTTLE_TICKS) {
            return;
        }
        LAST_OVERLAY_TICK.put(player.getUUID(), now);
        sendOverlay(player, message);
    }

    /**
     * The true flag sends the message to the action bar instead of chat.
     */
    private static void sendOverlay(ServerPlayer player, Component message) {
        player.sendSystemMessage(message.copy().withStyle(ChatFormatting.AQUA), true);
    }

    private static void playElectricSfx(ServerLevel level, Vec3 position, float volume, float pitch) {
        level.playSound(null, position.x, position.y, position.z, ModSounds.STORMFRONT_ELECTRIC, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Draws a four-segment diamond around the player's chest while a shield is up.
     */
    private static void passiveSparks(ServerLevel level, ServerPlayer player, boolean shield) {
        if (!shield) {
            return;
        }
        Vec3 core = player.position().add(0.0, 1.0, 0.0);
        Vec3 look = player.getLookAngle().normalize();
        Vec3 right = horizontalRight(look);
        Vec3 left = core.add(right.scale(-0.72));
        Vec3 rightPoint = core.add(right.scale(0.72));
        Vec3 top = core.add(0.0, 0.72, 0.0);
        Vec3 bottom = core.add(0.0, -0.62, 0.0);
        sendStormVfx(level, left, top, 3, 3, 7);
        sendStormVfx(level, top, rightPoint, 3, 3, 7);
        sendStormVfx(level, rightPoint, bottom, 3, 3, 7);
        sendStormVfx(level, bottom, left, 3, 3, 7);
    }

    /**
     * Draws sparks from both feet to a field below the player every 5 ticks of the player's age,
     * and adds hand sparks on every 10th tick.
     */
    private static void flightSparks(ServerLevel level, ServerPlayer player) {
        if (player.tickCount % 5 != 0) {
            return;
        }
        Vec3 look = player.getLookAngle().normalize();
        if (look.lengthSqr() < 0.0001) {
            look = new Vec3(0.0, 0.0, 1.0);
        }
        Vec3 right = horizontalRight(look);
        Vec3 base = player.position();
        Vec3 leftFoot = footPoint(player, -0.14);
        Vec3 rightFoot = footPoint(player, 0.14);
        Vec3 leftHand = handPoint(player, -0.48);
        Vec3 rightHand = handPoint(player, 0.48);
        Vec3 field = base.add(0.0, -0.44, 0.0);

        sendStormVfx(level, leftFoot, field.add(right.scale(-0.34)).add(look.scale(-0.04)), 2, 5, 7);
        sendStormVfx(level, rightFoot, field.add(right.scale(0.34)).add(look.scale(-0.04)), 2, 5, 7);
        if (player.tickCount % 10 == 0) {
            sendStormVfx(level, leftHand, field.add(right.scale(-0.48)).add(look.scale(0.12)), 2, 4, 6);
            sendStormVfx(level, rightHand, field.add(right.scale(0.48)).add(look.scale(0.12)), 2, 4, 6);
        }
    }

    /**
     * A point 0.58 above the feet, pushed sideways by side (negative values go to the left) and
     * 0.20 forward.
     */
    private static Vec3 handPoint(ServerPlayer player, double side) {
        Vec3 look = player.getLookAngle().normalize();
        Vec3 right = horizontalRight(look);
        return player.position().add(0.0, 0.58, 0.0).add(right.scale(side)).add(look.scale(0.20));
    }

    private static Vec3 footPoint(ServerPlayer player, double side) {
        Vec3 look = player.getLookAngle().normalize();
        Vec3 right = horizontalRight(look);
        return player.position().add(0.0, 0.03, 0.0).add(right.scale(side)).add(look.scale(0.24));
    }

    /**
     * (-z, 0, x) is the look turned 90 degrees in the horizontal plane. Looking straight up or
     * down gives a near-zero vector, so the x axis is used.
     */
    private static Vec3 horizontalRight(Vec3 look) {
        Vec3 right = new Vec3(-look.z, 0.0, look.x);
        if (right.lengthSqr() < 0.0001) {
            return new Vec3(1.0, 0.0, 0.0);
        }
        return right.normalize();
    }

    /**
     * Arcs 0 and 1 start at the left and right hands and the later ones near the feet. Each is
     * grounded if ground lies within 7.5 blocks below; otherwise a short random downward spark is
     * drawn.
     */
    private static void lightningBody(ServerLevel level, ServerPlayer player, int arcs) {
        for (int i = 0; i < arcs; i++) {
            double side = i % 2 == 0 ? -0.48 : 0.48;
            Vec3 start = i < 2 ? handPoint(player, side) : footPoint(player, side * 0.55);
            if (!emitGroundedArc(level, player, start, 7.5, 3, 8)) {
                Vec3 end = start.add(
                        (level.getRandom().nextDouble() - 0.5) * 1.4,
                        -0.55 - level.getRandom().nextDouble() * 1.1,
                        (level.getRandom().nextDouble() - 0.5) * 1.4
                );
                sendStormVfx(level, start, end, 2, 3, 7);
            }
        }
    }

    /**
     * A blast wave plus radial arcs. The arc count is count/5 kept within 4–12, so 18 gives 4 and
     * 28 gives 5.
     */
    private static void burst(ServerLevel level, Vec3 center, int count, double spread) {
        blastWave(level, center, Math.max(0.65, spread * 1.45), Math.max(3, count / 5), 12);
        int arcs = Math.min(12, Math.max(4, count / 5));
        for (int i = 0; i < arcs; i++) {
            double angle = Math.PI * 2.0 * i / arcs + level.getRandom().nextDouble() * 0.18;
            double radius = spread * (0.65 + level.getRandom().nextDouble() * 0.65);
            Vec3 end = center.add(
                    Math.cos(angle) * radius,
                    (level.getRandom().nextDouble() - 0.35) * spread * 0.85,
                    Math.sin(angle) * radius
            );
            sendStormVfx(level, center, end, 5, 3, 8);
        }
    }

    /**
     * The flash at the top of a strike: a blast wave, 6–16 radial arcs (count/2) and five short
     * flat spokes.
     */
    private static void originBloom(ServerLevel level, Vec3 center, int count, double spread) {
        blastWave(level, center, Math.max(0.80, spread * 1.20), Math.max(4, count / 3), 15);
        int arcs = Math.min(16, Math.max(6, count / 2));
        for (int i = 0; i < arcs; i++) {
            double angle = Math.PI * 2.0 * i / arcs + level.getRandom().nextDouble() * 0.24;
            double lift = (level.getRandom().nextDouble() - 0.5) * spread * 0.65;
            double radius = spread * (0.28 + level.getRandom().nextDouble() * 0.72);
            Vec3 end = center.add(Math.cos(angle) * radius, lift, Math.sin(angle) * radius);
            sendStormVfx(level, center, end, 7, 4 + level.getRandom().nextInt(3), 10);
        }
        for (int i = 0; i < 5; i++) {
            double angle = Math.PI * 2.0 * i / 5.0;
            Vec3 end = center.add(Math.cos(angle) * spread * 0.48, 0.0, Math.sin(angle) * spread * 0.48);
            sendStormVfx(level, center.add(0.0, -0.18, 0.0), end.add(0.0, 0.18, 0.0), 7, 5, 9);
        }
    }

    /**
     * Impact flash with 3–10 radial arcs (count/5) that spread a little vertically.
     */
    private static void whiteImpact(ServerLevel level, Vec3 center, int count, double spread) {
        blastWave(level, center, Math.max(0.32, spread * 1.35), Math.max(2, count / 6), 9);
        int arcs = Math.min(10, Math.max(3, count / 5));
        for (int i = 0; i < arcs; i++) {
            double angle = Math.PI * 2.0 * i / arcs + level.getRandom().nextDouble() * 0.28;
            double radius = spread * (0.45 + level.getRandom().nextDouble() * 0.85);
            Vec3 end = center.add(Math.cos(angle) * radius, (level.getRandom().nextDouble() - 0.5) * spread, Math.sin(angle) * radius);
            sendStormVfx(level, center, end, 5, 4, 9);
        }
    }

    /**
     * Draws a ground-hugging ring when solid ground or fluid lies within about 4 blocks below
     * center+1.2. Otherwise it draws a floating ring of count/5 segments (10–32) with count/12
     * spokes (4–12); for example, count 90 gives 18 segments and 7 spokes.
     */
    private static void ring(ServerLevel level, Entity source, Vec3 center, int count, double spread) {
        Vec3 groundCenter = groundPoint(level, source, center.add(0.0, 1.2, 0.0), 4.0);
        if (groundCenter != null) {
            groundRing(level, source, groundCenter, count, spread);
            return;
        }
        int segments = Math.min(32, Math.max(10, count / 5));
        Vec3[] points = new Vec3[segments];
        for (int i = 0; i < segments; i++) {
            double angle = Math.PI * 2.0 * i / segments;
            points[i] = center.add(
                    Math.cos(angle) * spread,
                    (level.getRandom().nextDouble() - 0.5) * 0.24,
                    Math.sin(angle) * spread
            );
        }
        for (int i = 0; i < segments; i++) {
            sendStormVfx(level, points[i], points[(i + 1) % segments], 4, 3, 10);
        }

        int radial = Math.min(12, Math.max(4, count / 12));
        for (int i = 0; i < radial; i++) {
            int idx = i * segments / radial;
            sendStormVfx(level, center, points[idx], 4, 2, 8);
        }
    }

    /**
     * Casts straight down, by at least 0.25, against block colliders and any fluid, so water
     * surfaces count as ground. The hit is raised 0.055 so visuals sit just above the surface, and
     * null means nothing was hit.
     */
    private static Vec3 groundPoint(ServerLevel level, Entity source, Vec3 from, double maxDrop) {
        BlockHitResult hit = level.clip(new ClipContext(
                from,
                from.add(0.0, -Math.max(0.25, maxDrop), 0.0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY,
                source
        ));
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().add(0.0, 0.055, 0.0) : null;
    }

    /**
     * Returns false when no ground lies below, so callers can draw a fallback. A ground crawl is
     * added only on every fourth game tick.
     */
    private static boolean emitGroundedArc(ServerLevel level, Entity source, Vec3 start, double maxDrop, int power, int ttlTicks) {
        Vec3 ground = groundPoint(level, source, start.add(0.0, 0.12, 0.0), maxDrop);
        if (ground == null) {
            return false;
        }
        sendStormVfx(level, start, ground, 2, power, ttlTicks);
        if (level.getGameTime() % 4L == 0L) {
            groundCrawl(level, source, ground, 2 + level.getRandom().nextInt(3), 1.15 + level.getRandom().nextDouble() * 0.85, ttlTicks + 5);
        }
        return true;
    }

    /**
     * Sends 2–28 branches out from the ground below center, each taking 2–4 steps. Every step is
     * re-snapped to the ground from 1.05 above, and the remaining reach shrinks by 28% per step.
     * Each step has a 38% chance to fork sideways, and points with no ground stay just above the
     * previous height.
     */
    private static void groundCrawl(ServerLevel level, Entity source, Vec3 center, int branches, double radius, int ttlTicks) {
        Vec3 groundCenter = groundPoint(level, source, center.add(0.0, 1.0, 0.0), 3.0);
        if (groundCenter == null) {
            groundCenter = center.add(0.0, 0.035, 0.0);
        }
        int safeBranches = Math.max(2, Math.min(28, branches));
        for (int i = 0; i < safeBranches; i++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
            Vec3 current = groundCenter;
            int steps = 2 + level.getRandom().nextInt(3);
            double remaining = radius * (0.45 + level.getRandom().nextDouble() * 0.85);
            for (int step = 0; step < steps; step++) {
                angle += (level.getRandom().nextDouble() - 0.5) * 1.18;
                // Dividing by the steps left spreads the reach across the branch, with a random
                // factor of 0.65–1.5 per step.
                double stepLength = remaining / (steps - step) * (0.65 + level.getRandom().nextDouble() * 0.85);
                Vec3 raw = current.add(Math.cos(angle) * stepLength, 1.05, Math.sin(angle) * stepLength);
                Vec3 next = groundPoint(level, source, raw, 2.8);
                if (next == null) {
                    next = current.add(Math.cos(angle) * stepLength, 0.035 + level.getRandom().nextDouble() * 0.035, Math.sin(angle) * stepLength);
                }
                sendStormVfx(level, current, next, 6, 2 + level.getRandom().nextInt(4), ttlTicks);

                if (level.getRandom().nextDouble() < 0.38) {
                    double forkAngle = angle + (level.getRandom().nextBoolean() ? 1.15 : -1.15) + (level.getRandom().nextDouble() - 0.5) * 0.55;
                    Vec3 forkRaw = next.add(Math.cos(forkAngle) * stepLength * 0.58, 0.95, Math.sin(forkAngle) * stepLength * 0.58);
                    Vec3 fork = groundPoint(level, source, forkRaw, 2.4);
                    if (fork == null) {
                        fork = next.add(Math.cos(forkAngle) * stepLength * 0.58, 0.035, Math.sin(forkAngle) * stepLength * 0.58);
                    }
                    sendStormVfx(level, next, fork, 6, 2, Math.max(5, ttlTicks - 3));
                }
                current = next;
                remaining *= 0.72;
            }
        }
    }

    /**
     * Places count/5 ground-snapped nodes (10–30) at jittered radii around a random start angle.
     * Each node links to the next, or skips one with an 18% chance, and spokes from the center
     * appear 55% of the time. The ring ends with a crawl from the center.
     */
    private static void groundRing(ServerLevel level, Entity source, Vec3 center, int count, double spread) {
        int nodes = Math.min(30, Math.max(10, count / 5));
        Vec3[] points = new Vec3[nodes];
        double drift = level.getRandom().nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < nodes; i++) {
            double t = i / (double) nodes;
            double angle = drift + Math.PI * 2.0 * t + (level.getRandom().nextDouble() - 0.5) * 0.52;
            double r = spread * (0.46 + level.getRandom().nextDouble() * 0.72);
            Vec3 raw = center.add(Math.cos(angle) * r, 1.05, Math.sin(angle) * r);
            Vec3 ground = groundPoint(level, source, raw, 2.5);
            points[i] = ground != null ? ground : center.add(Math.cos(angle) * r, 0.04, Math.sin(angle) * r);
        }
        for (int i = 0; i < nodes; i++) {
            int next = (i + 1 + (level.getRandom().nextDouble() < 0.18 ? 1 : 0)) % nodes;
            sendStormVfx(level, points[i], points[next], 6, 2 + level.getRandom().nextInt(3), 10 + level.getRandom().nextInt(5));
            if (level.getRandom().nextDouble() < 0.55) {
                sendStormVfx(level, center, points[i], 6, 2, 8 + level.getRandom().nextInt(4));
            }
        }
        groundCrawl(level, source, center, Math.max(4, count / 18), spread * 1.05, 12);
    }

    /**
     * Visual only: a bolt from 7–9.5 blocks above pos with a side branch, a flash at each end and,
     * when ground is found, a ground contact and crawl. visualOnly picks the smaller sizes and
     * lifetimes.
     */
    private static void spawnLightningStrike(ServerLevel level, Vec3 pos, ServerPlayer cause, boolean visualOnly) {
        Vec3 end = pos.add(0.0, 0.22, 0.0);
        Vec3 start = pos.add(
                (level.getRandom().nextDouble() - 0.5) * 1.0,
                7.0 + level.getRandom().nextDouble() * 2.5,
                (level.getRandom().nextDouble() - 0.5) * 1.0
        );
        originBloom(level, start, visualOnly ? 12 : 20, visualOnly ? 0.72 : 1.05);
        sendStormVfx(level, start, end, 1, visualOnly ? 4 : 6, visualOnly ? 12 : 16);
        sendStormVfx(level, start.add(0.25, -1.35, -0.15), end.add(-0.35, 0.25, 0.25), 1, visualOnly ? 2 : 4, visualOnly ? 10 : 14);
        whiteImpact(level, pos.add(0.0, 0.75, 0.0), visualOnly ? 18 : 28, visualOnly ? 0.70 : 1.05);
        Vec3 ground = groundPoint(level, cause, pos.add(0.0, 1.1, 0.0), 4.5);
        if (ground != null) {
            sendStormVfx(level, end, ground, 5, visualOnly ? 2 : 3, visualOnly ? 8 : 11);
            groundCrawl(level, cause, ground, visualOnly ? 5 : 9, visualOnly ? 1.65 : 2.55, visualOnly ? 11 : 15);
        }
    }

    /**
     * The same layout as spawnLightningStrike at a fixed larger size, starting 8–10.5 blocks up
     * and ending 0.65 above pos.
     */
    private static void tempestVerticalThunder(ServerLevel level, ServerPlayer cause, Vec3 pos) {
        Vec3 start = pos.add(
                (level.getRandom().nextDouble() - 0.5) * 1.25,
                8.0 + level.getRandom().nextDouble() * 2.5,
                (level.getRandom().nextDouble() - 0.5) * 1.25
        );
        Vec3 end = pos.add(0.0, 0.65, 0.0);
        originBloom(level, start, 18, 0.90);
        sendStormVfx(level, start, end, 1, 6, 16);
        sendStormVfx(level, start.add(0.28, -1.2, -0.18), end.add(-0.26, 0.24, 0.20), 1, 4, 13);
        whiteImpact(level, end, 26, 1.0);
        Vec3 ground = groundPoint(level, cause, pos.add(0.0, 1.0, 0.0), 4.5);
        if (ground != null) {
            sendStormVfx(level, end, ground, 5, 3, 11);
            groundCrawl(level, cause, ground, 9, 2.35, 14);
        }
    }

    /**
     * Maps point count and jitter onto payload power and lifetime. For 18 points and jitter 0.18,
     * power is round(2 + 1.8 + 1.5) = 5 and the lifetime is 9 ticks.
     */
    private static void arcBetween(ServerLevel level, Vec3 start, Vec3 end, int points, double jitter) {
        int power = Math.max(1, Math.min(6, (int) Math.round(2.0 + jitter * 10.0 + points / 12.0)));
        sendStormVfx(level, start, end, 0, power, Math.max(5, Math.min(16, points / 2)));
    }

    /**
     * Segments shorter than 0.05 blocks are dropped. Power is clamped to 1–8 and lifetime to 2–40
     * ticks, and the payload goes to each player within 176 blocks of any point on the segment who
     * can receive it.
     */
    private static void sendStormVfx(ServerLevel level, Vec3 start, Vec3 end, int kind, int power, int ttlTicks) {
        if (start.distanceToSqr(end) < 0.0025) {
            return;
        }
        StormfrontVfxPayload payload = new StormfrontVfxPayload(start, end, kind, Math.max(1, Math.min(8, power)), Math.max(2, Math.min(40, ttlTicks)));
        for (ServerPlayer viewer : level.players()) {
            if (isViewerNearVfx(viewer, start, end, 176.0) && ServerPlayNetworking.canSend(viewer, StormfrontVfxPayload.TYPE)) {
                ServerPlayNetworking.send(viewer, payload);
            }
        }
    }

    /**
     * The radius travels as the length of a segment along +x, clamped to 0.25–8 blocks.
     */
    private static void blastWave(ServerLevel level, Vec3 center, double radius, int power, int ttlTicks) {
        double clampedRadius = Mth.clamp(radius, 0.25, 8.0);
        sendStormVfx(level, center, center.add(clampedRadius, 0.0, 0.0), 9, power, ttlTicks);
    }

    /**
     * Tests a point 1 block above the viewer's feet against both ends and the midpoint, then
     * against the closest point on the segment, found by clamping the projection to 0–1.
     */
    private static boolean isViewerNearVfx(ServerPlayer viewer, Vec3 start, Vec3 end, double range) {
        if (viewer == null) {
            return false;
        }
        Vec3 viewerPos = viewer.position();
        double rangeSqr = range * range;
        Vec3 viewerEye = viewerPos.add(0.0, 1.0, 0.0);
        if (viewerEye.distanceToSqr(start) <= rangeSqr || viewerEye.distanceToSqr(end) <= rangeSqr) {
            return true;
        }

        Vec3 mid = start.add(end).scale(0.5);
        if (viewerEye.distanceToSqr(mid) <= rangeSqr) {
            return true;
        }

        Vec3 arc = end.subtract(start);
        double lengthSqr = arc.lengthSqr();
        if (lengthSqr < 0.0001) {
            return false;
        }

        double t = Math.max(0.0, Math.min(1.0, viewerEye.subtract(start).dot(arc) / lengthSqr));
        Vec3 closest = start.add(arc.scale(t));
        return viewerEye.distanceToSqr(closest) <= rangeSqr;
    }

    /**
     * Removes every per-player entry, mayfly grant records included, but does not change the
     * player's abilities; callers revoke flight first when that matters.
     */
    private static void clear(ServerPlayer player) {
        if (player == null) {
            return;
        }
        UUID id = player.getUUID();
        BOLT_COOLDOWNS.remove(id);
        DASH_COOLDOWNS.remove(id);
        ARC_GRAB_COOLDOWNS.remove(id);
        STORM_SURGE_COOLDOWNS.remove(id);
        BURST_COOLDOWNS.remove(id);
        STORM_COOLDOWNS.remove(id);
        SHIELD_COOLDOWNS.remove(id);
        SHIELD_TICKS.remove(id);
        SHIELD_HITS.remove(id);
        TEMPEST_FINISHER_COOLDOWNS.remove(id);
        TEMPEST_FINISHERS.remove(id);
        LAST_FAIL_SOUND_TICK.remove(id);
        LAST_OVERLAY_TICK.remove(id);
        LAST_WATER_CONDUCT_TICK.remove(id);
        LAST_FLIGHT_CONTACT_TICK.remove(id);
        STORM_CHARGE.remove(id);
        STORMFRONT_FLIGHT_GRANTED.remove(id);
        LIGHTSPEED_PLAYERS.remove(id);
        RETALIATION_GUARD.remove(id);
    }

    /**
     * Target entity ids plus ticks left. A new record replaces the old one on every tick.
     */
    private record TempestFinisherState(List<Integer> targetIds, int ticksRemaining) {
    }
}
