/*
 * Runs a server-side "water life" power built around a per-player ocean accord score that stays
 * between 0 and 100 and defaults to 50. Attacks, kills, feeding and riding move the score up or
 * down. The score in turn decides passives, protection from ocean hostiles, wrath curses and the
 * tone of creature chatter. register wires game events into these handlers, and the end-of-level
 * tick drives the ongoing state: cooldown countdown, wrath forgiveness, mount steering, passives
 * and curses. tidalDash, abyssPull and pressureBurst are the public ability entry points, each
 * gated by the same in-water check and by its own cooldown map. Every piece of state sits in
 * static UUID-keyed maps that all methods share.
 */
package net.lorvaren.compoundvmod.power;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.effect.ServerMobEffectEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.combat.MeleeBonus;
import net.lorvaren.compoundvmod.mixin.AbstractNautilusInvoker;
import net.lorvaren.compoundvmod.network.WaterLifeDialoguePayload;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.nautilus.AbstractNautilus;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Every member is static, so one set of maps serves all players and all levels. Each map is keyed
 * by player UUID and is read and written from the tick callback and the event callbacks that
 * register installs.
 */
public class WaterLifePowerHandler {
    /**
     * Base period of the passive loop at 20 ticks. The heal intervals come from it (14, 20 or 30
     * ticks), as do the curse and rain-boost cadence, the 40-tick guardian trust cooldown and the
     * 240-tick aid chatter gate.
     */
    private static final int PASSIVE_INTERVAL_TICKS = 20;
    /**
     * Ability cooldowns are in server ticks and are counted down once per game tick by
     * tickCooldowns. 60 ticks is three seconds at 20 ticks per second, and the riptide node lowers
     * the dash cooldown to 42.
     */
    private static final int TIDAL_DASH_COOLDOWN_TICKS = 60;
    private static final int ABYSS_PULL_COOLDOWN_TICKS = 120;
    private static final int PRESSURE_BURST_COOLDOWN_TICKS = 140;
    /**
     * Consecutive out-of-water ticks a player in wrath must spend before the sea resets their
     * accord. Re-entering water restarts the count.
     */
    private static final int WRATH_FORGIVENESS_TICKS = 600;
    private static final int WRATH_DARKNESS_TICKS = 100;
    private static final int OCEAN_CHATTER_COOLDOWN_TICKS = 260;
    private static final int OCEAN_HARM_CHAT_COOLDOWN_TICKS = 100;
    private static final int RIDE_LINE_COOLDOWN_TICKS = 80;
    /**
     * Accord thresholds. getAccord also returns 50 for a player with no stored score. At 80 or
     * more a player is honored: ocean hostiles cannot damage them and mining fatigue is blocked.
     * At 0 or less a player is in wrath. breakOceanAccord drops a player straight to 10.
     */
    private static final int STARTING_ACCORD = 50;
    private static final int ELDER_INVITE_ACCORD = 80;
    private static final int WRATH_ACCORD = 0;
    private static final int BETRAYAL_ACCORD = 10;
    /**
     * One minute of ticks between the +2 accord rewards for mounting. Mounting more often only
     * produces a chat line.
     */
    private static final int MOUNT_ACCORD_COOLDOWN_TICKS = 20 * 60;
    /**
     * Every mount and fish line table has four entries per row, so variant values are reduced
     * modulo this count before indexing.
     */
    private static final int FISH_CHAT_VARIANTS = 4;
    private static final double TIDAL_DASH_RANGE = 6.0D;
    private static final double ABYSS_PULL_RANGE = 10.0D;
    private static final double PRESSURE_BURST_RANGE = 7.0D;
    private static final double DOLPHIN_MOUNT_SPEED = 0.58D;
    private static final float OCEAN_HOSTILE_BONUS_DAMAGE = 4.0F;
    private static final float PRESSURE_BURST_DAMAGE = 5.0F;
    /**
     * In each cooldown map, a present key means the action is cooling down and the value is the
     * ticks remaining. tickCooldown deletes the entry instead of storing zero, so readiness is
     * always tested with containsKey.
     */
    private static final Map<UUID, Integer> TIDAL_DASH_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> ABYSS_PULL_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> PRESSURE_BURST_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> GUARDIAN_TRUST_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> MOUNT_ACCORD_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> OCEAN_CHATTER_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> OCEAN_HARM_CHAT_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> RIDE_LINE_COOLDOWNS = new HashMap<>();
    /**
     * Accord scores live only in memory. clearTransientState never touches this map, so a score
     * survives disconnects and rejoins while the server keeps running.
     */
    private static final Map<UUID, Integer> OCEAN_ACCORD = new HashMap<>();
    /**
     * Last tier announced to each player. updateAccordTier compares against it so that the bond
     * message appears only when the tier actually changes.
     */
    private static final Map<UUID, Integer> ACCORD_TIERS = new HashMap<>();
    /**
     * Counts the out-of-water ticks a player in wrath has accumulated toward forgiveness.
     */
    private static final Map<UUID, Integer> WRATH_FORGIVENESS = new HashMap<>();

    /**
     * Resets the player to the starting score and shows the accord overlay.
     */
    public static void initializeReputation(ServerPlayer player) {
        initializeReputation(player, true);
    }

    /**
     * Overwrites any stored score with 50, which makes it a reset rather than the putIfAbsent
     * seeding done on join. ACCORD_TIERS is left as it was. The overlay passes delta 1 only so
     * that sendAccordOverlay picks the green color.
     */
    public static void initializeReputation(ServerPlayer player, boolean announce) {
        OCEAN_ACCORD.put(player.getUUID(), STARTING_ACCORD);
        if (announce) {
            sendAccordOverlay(player, STARTING_ACCORD, 1);
        }
    }

    /**
     * Installs all event listeners. Each call adds another set of listeners, so calling it twice
     * would run every handler twice per event.
     */
    public static void register() {
        ServerTickEvents.END_LEVEL_TICK.register(WaterLifePowerHandler::tickLevel);
        // On disconnect only cooldowns and the forgiveness count are dropped. The accord score and
        // the recorded tier stay.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clearTransientState(handler.getPlayer().getUUID()));
        // On join, cooldowns left over from a previous session are cleared. Power holders get the
        // starting score only if they have none yet, and then a forced tier message so they see
        // their current standing right away.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.getPlayer();
            UUID id = player.getUUID();
            clearTransientState(id);
            if (ModPowers.hasWaterLifePower(player)) {
                OCEAN_ACCORD.putIfAbsent(id, STARTING_ACCORD);
                updateAccordTier(player, getAccord(id), true);
            }
        });
        // Returning false cancels the effect. That happens only when mining fatigue would land on
        // a power holder at 80 accord or more; every other effect and every other entity passes.
        // applyPassives also strips any fatigue that is already active.
        ServerMobEffectEvents.ALLOW_ADD.register((effectInstance, entity, context) -> !effectInstance.getEffect().equals(MobEffects.MINING_FATIGUE)
                || !(entity instanceof ServerPlayer player)
                || !ModPowers.hasWaterLifePower(player)
                || !hasElderInvite(player));
        // Two separate damage cancellations. The first stops a rideable ocean mount from hurting
        // its own rider. The second makes an honored player immune to any damage credited to an
        // ocean hostile, and calms the attacking mob as well.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, damageSource, amount) -> {
            if (entity instanceof ServerPlayer player
                    && ModPowers.hasWaterLifePower(player)
                    && WaterLifeOceanTypes.isRideableOceanMount(player.getVehicle())
                    && damageSource.getEntity() == player.getVehicle()) {
                return false;
            }
            if (entity instanceof ServerPlayer player
                    && ModPowers.hasWaterLifePower(player)
                    && hasElderInvite(player)
                    && damageSource.getEntity() != null
                    && WaterLifeOceanTypes.isOceanHostile(damageSource.getEntity())) {
                Entity attacker = damageSource.getEntity();
                if (attacker instanceof Mob mob) {
                    quietElderAlly(mob, player);
                }
                return false;
            }
            return true;
        });
        // Uses the damage source's credited entity, so a kill counts when the player is the entity
        // the source credits, not only when the player lands the final hit in melee.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            Entity attacker = damageSource.getEntity();
            if (attacker instanceof ServerPlayer player
                    && ModPowers.hasWaterLifePower(player)
                    && WaterLifeOceanTypes.isOceanCreature(entity)) {
                applyOceanKillReputation(player, entity);
            }
        });
        // Runs before vanilla applies the melee hit. Non-server sides pass straight through. The
        // harm chatter is sent first, so a hit on an ocean creature produces dialogue even when
        // the attack is later cancelled.
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            if (!(player instanceof ServerPlayer serverPlayer) || !(level instanceof ServerLevel serverLevel)) {
                return InteractionResult.PASS;
            }
            if (ModPowers.hasWaterLifePower(serverPlayer) && entity instanceof LivingEntity target && WaterLifeOceanTypes.isOceanCreature(target)) {
                maybeSendOceanHarmChain(serverLevel, serverPlayer, target);
            }
            if (ModPowers.hasWaterLifePower(serverPlayer)
                    && entity instanceof LivingEntity target
                    && WaterLifeOceanTypes.isOceanHostile(target)) {
                // An honored player who strikes a monument guardian breaks the accord. FAIL
                // cancels the swing itself, so the bonus damage and the accord penalties below
                // never run for that hit.
                if (hasElderInvite(serverPlayer) && WaterLifeOceanTypes.isMonumentGuardian(target)) {
                    breakOceanAccord(serverLevel, serverPlayer);
                    return InteractionResult.FAIL;
                }
                // Extra damage on top of the vanilla swing: 7.5 with the siren_accord node,
                // otherwise 4. It goes through MeleeBonus with the mod's own damage type credited
                // to the player.
                float bonus = node(serverPlayer, "water_life.siren_accord") ? 7.5F : OCEAN_HOSTILE_BONUS_DAMAGE;
                MeleeBonus.hurt(target, serverLevel, serverPlayer.damageSources().source(ModDamageTypes.WATER_LIFE, serverPlayer), bonus);
                // Hitting an ocean hostile may add +1 accord, rate-limited in
                // rewardGuardianPressure.
                rewardGuardianPressure(serverPlayer);
            }
            // These penalties are checked for every attacked entity, but addAccord does nothing
            // for players without the power. Example: starting at 50, three hits on a protected
            // animal give 50 - 8 - 8 - 8 = 26.
            if (WaterLifeOceanTypes.isProtectedOceanAnimal(entity)) {
                addAccord(serverPlayer, -8, Component.translatable("compoundvmod.water_life.overlay.protected_life_harmed").withStyle(ChatFormatting.RED));
            } else if (WaterLifeOceanTypes.isFish(entity)) {
                addAccord(serverPlayer, -3, Component.translatable("compoundvmod.water_life.overlay.blood_in_water").withStyle(ChatFormatting.RED));
            }
            return InteractionResult.PASS;
        });
        // Interaction fires once per hand, so only the main hand is handled; this keeps feeding
        // and mounting from running twice on one click. Players without the power get FAIL, which
        // blocks their interaction with rideable ocean mounts entirely.
        UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            if (!(player instanceof ServerPlayer serverPlayer)
                    || !WaterLifeOceanTypes.isRideableOceanMount(entity)) {
                return InteractionResult.PASS;
            }
            if (hand != InteractionHand.MAIN_HAND) {
                return InteractionResult.PASS;
            }
            if (!ModPowers.hasWaterLifePower(serverPlayer)) {
                return InteractionResult.FAIL;
            }
            ItemStack stack = serverPlayer.getItemInHand(hand);
            // Feeding is checked before the wrath refusal, so a player in wrath can still feed a
            // mount to climb out. Example: accord 0 plus 5 gives 5, which is no longer wrath.
            // Creative players keep their item.
            if (isDolphinFood(stack)) {
                if (!serverPlayer.getAbilities().instabuild) {
                    stack.shrink(1);
                }
                addAccord(serverPlayer, 5, Component.translatable("compoundvmod.water_life.overlay.dolphin_bond").withStyle(ChatFormatting.AQUA));
                sendOceanWhisper(serverPlayer, Component.translatable("compoundvmod.water_life.ocean.dolphin_food").withStyle(ChatFormatting.BLUE));
                broadcastOceanThanks(serverPlayer, entity);
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.DOLPHIN_EAT, SoundSource.NEUTRAL, 0.8F, 1.15F);
                return InteractionResult.SUCCESS;
            }
            // In wrath a mount refuses the rider. The refusal line shares the ride-line cooldown,
            // so repeated clicks produce one message per 80 ticks.
            if (isOceanWrath(serverPlayer.getUUID())) {
                sendRideLine(serverPlayer, mountDeclineMessage(serverPlayer, entity));
                return InteractionResult.FAIL;
            }
            // Clicking the mount already being ridden succeeds without remounting or granting
            // another bond reward.
            if (serverPlayer.getVehicle() == entity) {
                return InteractionResult.SUCCESS;
            }
            // The mount is entered before its aggression is cleared, and only then is the bond
            // reward paid.
            mountOceanEntity(serverPlayer, entity);
            clearMountAggression(entity, serverPlayer);
            rewardMountBond(serverPlayer, entity);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    entity.getType() == EntityTypes.DOLPHIN ? SoundEvents.DOLPHIN_PLAY : SoundEvents.NAUTILUS_AMBIENT,
                    SoundSource.NEUTRAL, 0.8F, 1.25F);
            return InteractionResult.SUCCESS;
        });
    }

    /**
     * The check order matters. The in-water and cooldown checks come before the unlock check, so
     * the "locked" message is shown only when the dash could otherwise fire.
     */
    public static void tidalDash(ServerPlayer player) {
        UUID playerId = player.getUUID();
        if (!canUseWaterAction(player) || TIDAL_DASH_COOLDOWNS.containsKey(playerId)) {
            return;
        }
        if (!unlocked(player, "water_life.tidal_dash")) {
            return;
        }
        // A player riding a nautilus cannot dash at all; only riding a non-nautilus mount or
        // swimming lets the dash go ahead.
        if (player.getVehicle() != null && player.getVehicle().getType() == EntityTypes.NAUTILUS) {
            return;
        }
        // When riding a rideable ocean mount, the mount is launched instead of the player.
        Entity mover = player.getVehicle() != null && WaterLifeOceanTypes.isRideableOceanMount(player.getVehicle())
                ? player.getVehicle()
                : player;
        // Input keys set the direction. With no keys held, the normalized look vector is used
        // instead, so the dash always has a unit direction.
        Vec3 direction = getInputDirection(player);
        if (direction.lengthSqr() < 0.001D) {
            direction = player.getLookAngle().normalize();
        }

        // Launch speed is 2.45 for a swimmer and 2.90 for a mount, with a fixed 0.08 upward kick.
        // hurtMarked on both entities makes the server resend the new velocity to clients.
        Vec3 launch = direction.scale(mover == player ? 2.45D : 2.90D).add(0.0D, 0.08D, 0.0D);
        mover.setDeltaMovement(launch);
        mover.hurtMarked = true;
        player.hurtMarked = true;
        // Targets are gathered from the mover's position before the launch moves it, so the slam
        // covers the path ahead of the starting point.
        slamDashTargets(player, mover.position(), direction);
        spawnDashTrail(player.level(), mover.position(), direction);
        player.level().playSound(null, mover.getX(), mover.getY(), mover.getZ(), SoundEvents.TRIDENT_RIPTIDE_3,
                SoundSource.PLAYERS, 0.85F, 1.25F);
        // The cooldown starts only after a successful dash, so failed attempts never start one.
        TIDAL_DASH_COOLDOWNS.put(playerId, node(player, "water_life.riptide") ? TIDAL_DASH_COOLDOWN_TICKS - 18 : TIDAL_DASH_COOLDOWN_TICKS);
    }

    /**
     * Pulls living entities toward a point four blocks in front of the player's eyes.
     */
    public static void abyssPull(ServerPlayer player) {
        UUID playerId = player.getUUID();
        if (!canUseWaterAction(player) || ABYSS_PULL_COOLDOWNS.containsKey(playerId)) {
            return;
        }
        if (!unlocked(player, "water_life.abyss_pull")) {
            return;
        }
        boolean maelstrom = node(player, "water_life.maelstrom");
        // The maelstrom node widens the search by 3 blocks. The box is a cube inflated around the
        // center point, so corners up to the full half-size away on every axis are included, not a
        // sphere.
        double pullRange = maelstrom ? ABYSS_PULL_RANGE + 3.0D : ABYSS_PULL_RANGE;
        Vec3 center = player.getEyePosition().add(player.getLookAngle().normalize().scale(4.0D));
        AABB area = new AABB(center, center).inflate(pullRange);
        for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class, area, entity -> entity != player && entity.isAlive())) {
            Vec3 pull = center.subtract(target.position());
            // Entities already within 0.1 block of the center are skipped; normalizing an almost
            // zero vector would give an unusable direction.
            if (pull.lengthSqr() > 0.01D) {
                // Other players are pulled more weakly than mobs: 0.55 against 0.95, or 0.80
                // against 1.30 with maelstrom.
                double strength = target instanceof ServerPlayer ? (maelstrom ? 0.80D : 0.55D) : (maelstrom ? 1.30D : 0.95D);
                target.push(pull.normalize().scale(strength));
            }
        }
        player.level().sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, center.x, center.y, center.z,
                55, 1.7D, 1.2D, 1.7D, 0.08D);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_AMBIENT, SoundSource.PLAYERS, 0.9F, 0.8F);
        ABYSS_PULL_COOLDOWNS.put(playerId, ABYSS_PULL_COOLDOWN_TICKS);
    }

    /**
     * Knocks back and damages everything around the player. The look direction is passed only as a
     * fallback push for entities standing on the player's exact position.
     */
    public static void pressureBurst(ServerPlayer player) {
        UUID playerId = player.getUUID();
        if (!canUseWaterAction(player) || PRESSURE_BURST_COOLDOWNS.containsKey(playerId)) {
            return;
        }
        if (!unlocked(player, "water_life.pressure_burst")) {
            return;
        }
        pushPressureBurstEntities(player, player.getLookAngle().normalize());
        player.level().sendParticles(ParticleTypes.BUBBLE, player.getX(), player.getY() + 1.0D, player.getZ(),
                80, 2.3D, 1.1D, 2.3D, 0.12D);
        player.level().sendParticles(ParticleTypes.SONIC_BOOM, player.getX(), player.getY() + 1.0D, player.getZ(),
                1, 0.0D, 0.0D, 0.0D, 0.0D);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.GENERIC_SPLASH,
                SoundSource.PLAYERS, 1.0F, 0.65F);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ELDER_GUARDIAN_CURSE,
                SoundSource.PLAYERS, 0.35F, 1.60F);
        PRESSURE_BURST_COOLDOWNS.put(playerId, PRESSURE_BURST_COOLDOWN_TICKS);
    }

    /**
     * Called at the end of each level's tick for that level's players, so each player is processed
     * once per game tick. Players who lose the power or switch to spectator have their cooldowns
     * and forgiveness cleared every tick.
     */
    private static void tickLevel(ServerLevel level) {
        long gameTime = level.getGameTime();
        for (ServerPlayer player : level.players()) {
            UUID playerId = player.getUUID();
            if (!ModPowers.hasWaterLifePower(player) || player.isSpectator()) {
                clearTransientState(playerId);
                continue;
            }

            // Cooldowns are decremented first, so a cooldown set later in this same tick (such as
            // chatter) is first reduced on the next tick. Forgiveness runs before passives, so a
            // player forgiven this tick is no longer in wrath when passives are checked.
            tickCooldowns(playerId);
            tickWrathForgiveness(player, playerId);
            controlOceanMount(player, gameTime);
            applyPassives(level, player, playerId, gameTime);
            // While honored and in water, nearby ocean hostiles are calmed every tick, not just on
            // a timer.
            if (getAccord(playerId) >= ELDER_INVITE_ACCORD && player.isInWater()) {
                calmElderAllies(level, player);
            }
            handleOceanCurse(level, player, playerId, gameTime);
        }
    }

    /**
     * Infinite air and mining-fatigue removal apply even during wrath. Everything after the wrath
     * check, including the rain boost, is withheld while the player is in wrath.
     */
    private static void applyPassives(ServerLevel level, ServerPlayer player, UUID playerId, long gameTime) {
        player.setAirSupply(player.getMaxAirSupply());
        if (hasElderInvite(player)) {
            player.removeEffect(MobEffects.MINING_FATIGUE);
        }
        if (isOceanWrath(player.getUUID())) {
            return;
        }

        if (player.isInWater()) {
            boostSwimming(player);
            maybeSendOceanChatter(level, player, playerId, gameTime);
            int accord = getAccord(playerId);
            boolean tideCaller = node(player, "water_life.tide_caller");
            // Heal cadence by case: with tide_caller, 20*7/10 = 14 ticks and 1.25 health; with
            // accord 75 or more, 20 ticks and 0.75; otherwise 20*3/2 = 30 ticks and 0.75. The
            // modulo uses level game time, so every player on the same interval heals on the same
            // ticks.
            int healInterval = tideCaller ? PASSIVE_INTERVAL_TICKS * 7 / 10 : accord >= 75 ? PASSIVE_INTERVAL_TICKS : PASSIVE_INTERVAL_TICKS * 3 / 2;
            if (gameTime % healInterval == 0L && player.getHealth() < player.getMaxHealth()) {
                player.heal(tideCaller ? 1.25F : 0.75F);
            }
            if (node(player, "water_life.ocean_avatar")) {
                // Both 40-tick effects are reapplied every tick in water, so they never run out
                // while swimming. The three false flags hide the particles and the icon.
                player.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 40, 0, false, false, false));
                player.addEffect(new MobEffectInstance(MobEffects.CONDUIT_POWER, 40, 0, false, false, false));
            }
            if (accord >= 75 && gameTime % 30L == 0L) {
                level.sendParticles(ParticleTypes.BUBBLE, player.getX(), player.getY() + 0.8D, player.getZ(),
                        8, 0.6D, 0.35D, 0.6D, 0.03D);
            }
            // Every 80 ticks an honored swimmer may be healed and spoken to by nearby ocean
            // creatures.
            if (accord >= ELDER_INVITE_ACCORD && gameTime % 80L == 0L) {
                aidHonoredPlayer(level, player);
            }
        }

        // The rain boost is independent of water and runs once every 20 ticks wherever rain falls
        // on the player's block.
        if (level.isRainingAt(player.blockPosition()) && gameTime % PASSIVE_INTERVAL_TICKS == 0L) {
            boostRainMovement(player);
        }
    }

    /**
     * The curse acts only while the player is in wrath and in water. The chatter check runs every
     * tick but is rate-limited by the chatter cooldown. The chase and damage step runs once per 20
     * ticks.
     */
    private static void handleOceanCurse(ServerLevel level, ServerPlayer player, UUID playerId, long gameTime) {
        if (!isOceanWrath(playerId) || !player.isInWater()) {
            return;
        }
        maybeSendWrathChatter(level, player, playerId);
        if (gameTime % PASSIVE_INTERVAL_TICKS != 0L) {
            return;
        }

        AABB area = player.getBoundingBox().inflate(12.0D);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, area,
                candidate -> candidate != player
                        && candidate != player.getVehicle()
                        && WaterLifeOceanTypes.isOceanCreature(candidate))) {
            // Every ocean creature within the 12-block inflation, except the player's own mount,
            // swims at the player. Hostile mobs without a target also lock on.
            moveSeaCreatureToward(entity, player, getAccord(playerId) <= 5 ? 1.55D : 1.25D, true);
            // Contact damage applies within 1.5 blocks (2.25 squared). It is credited as a mob
            // attack from that creature: 0.75 for fish and 1.15 for anything else.
            if (entity.distanceToSqr(player) < 2.25D) {
                player.hurtServer(level, player.damageSources().mobAttack(entity), WaterLifeOceanTypes.isFish(entity) ? 0.75F : 1.15F);
            }
        }
    }

    /**
     * Shares OCEAN_CHATTER_COOLDOWNS with the normal fish chatter, so the two kinds of chatter can
     * never both fire within the same 260-tick window.
     */
    private static void maybeSendWrathChatter(ServerLevel level, ServerPlayer player, UUID playerId) {
        if (OCEAN_CHATTER_COOLDOWNS.containsKey(playerId)) {
            return;
        }
        AABB area = player.getBoundingBox().inflate(12.0D);
        List<LivingEntity> creatures = level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity != player && WaterLifeOceanTypes.isOceanCreature(entity));
        // findSecondSpeaker needs a second entry in the list, so at least two creatures are
        // required.
        if (creatures.size() < 2) {
            return;
        }
        // The first speaker rotates with the player's tick count. Example: three creatures and
        // tickCount 100 give index 100 mod 3 = 1.
        LivingEntity first = creatures.get(Math.floorMod(player.tickCount, creatures.size()));
        LivingEntity second = findSecondSpeaker(creatures, first);
        boolean turkish = usesTurkish(player);
        sendOceanWhisper(player, Component.literal(oceanSpeaker(player, first, true) + ": "
                + (turkish ? "Yakala şunu. Deniz seni affetmedi!" : "Catch that thing. The sea has not forgiven you!"))
                .withStyle(oceanChatColor(first)));
        sendOceanWhisper(player, Component.literal(oceanSpeaker(player, second, false) + ": "
                + (turkish ? "Ölene kadar seni bırakmayacağız..." : "We won't let you go until you die..."))
                .withStyle(oceanChatColor(second)));
        OCEAN_CHATTER_COOLDOWNS.put(playerId, OCEAN_CHATTER_COOLDOWN_TICKS);
    }

    /**
     * The abyssal_crush node raises the range to 9.5, the push to 2.40 and the damage to 8, up
     * from 7, 1.85 and 5.
     */
    private static void pushPressureBurstEntities(ServerPlayer player, Vec3 direction) {
        boolean crush = node(player, "water_life.abyssal_crush");
        double range = crush ? PRESSURE_BURST_RANGE + 2.5D : PRESSURE_BURST_RANGE;
        double pushStrength = crush ? 2.40D : 1.85D;
        float damage = crush ? PRESSURE_BURST_DAMAGE + 3.0F : PRESSURE_BURST_DAMAGE;
        AABB area = player.getBoundingBox().inflate(range);
        for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class, area, entity -> entity != player && entity.isAlive())) {
            // The push points outward from the player. An entity at the player's own spot is
            // pushed along the look direction instead, so normalize always gets a non-zero vector.
            Vec3 push = target.position().subtract(player.position());
            if (push.lengthSqr() < 0.01D) {
                push = direction;
            }
            target.push(push.normalize().scale(pushStrength));
            // Damage goes through hurtWithWaterLife, so an honored player hitting a monument
            // guardian triggers betrayal instead of dealing damage.
            if (player.level() instanceof ServerLevel serverLevel) {
                hurtWithWaterLife(player, serverLevel, target, damage);
            }
        }
    }

    /**
     * Hits entities in a corridor ahead of the dash start. The box spans start to end inflated by
     * 2, and the dot product then keeps only targets whose distance along the unit direction lies
     * between -0.75 and 7.
     */
    private static void slamDashTargets(ServerPlayer player, Vec3 start, Vec3 direction) {
        Vec3 end = start.add(direction.scale(TIDAL_DASH_RANGE));
        AABB area = new AABB(start, end).inflate(2.0D);
        for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity != player && entity != player.getVehicle() && entity.isAlive())) {
            Vec3 toTarget = target.position().subtract(start);
            // direction has unit length, so the dot product is the distance along the dash line.
            // Example: a target 3 blocks ahead and 1 to the side gives forward 3 and is hit; one 8
            // blocks ahead is skipped.
            double forward = toTarget.dot(direction);
            if (forward < -0.75D || forward > TIDAL_DASH_RANGE + 1.0D) {
                continue;
            }
            // Players are shoved less than mobs (0.85 against 1.35). The riptide node raises the
            // hit damage from 3 to 5.5.
            target.push(direction.scale(target instanceof ServerPlayer ? 0.85D : 1.35D));
            if (player.level() instanceof ServerLevel serverLevel) {
                hurtWithWaterLife(player, serverLevel, target, node(player, "water_life.riptide") ? 5.5F : 3.0F);
            }
        }
    }

    /**
     * Ten bubble puffs spaced 0.4 blocks apart running backward from the start, drawing a
     * 3.6-block trail behind the dash.
     */
    private static void spawnDashTrail(ServerLevel level, Vec3 start, Vec3 direction) {
        for (int i = 0; i < 10; i++) {
            Vec3 pos = start.subtract(direction.scale(i * 0.4D));
            level.sendParticles(ParticleTypes.BUBBLE, pos.x, pos.y + 0.5D, pos.z,
                    5, 0.18D, 0.12D, 0.18D, 0.02D);
        }
    }

    /**
     * Adds 0.035 per tick in the input direction and caps total speed at 0.55. Example: a current
     * speed of 0.54 plus the boost would exceed 0.55, so the result is rescaled to exactly 0.55
     * while keeping its direction.
     */
    private static void boostSwimming(ServerPlayer player) {
        Vec3 direction = getInputDirection(player);
        if (direction.lengthSqr() < 0.001D) {
            return;
        }
        Vec3 boosted = player.getDeltaMovement().add(direction.scale(0.035D));
        double maxSpeed = 0.55D;
        if (boosted.length() > maxSpeed) {
            boosted = boosted.normalize().scale(maxSpeed);
        }
        player.setDeltaMovement(boosted);
        player.hurtMarked = true;
    }

    /**
     * Only when on the ground. The vertical part of the input is dropped and the rest is
     * renormalized, so looking up or down does not weaken the nudge. At one 0.035 nudge per 20
     * ticks the effect is small.
     */
    private static void boostRainMovement(ServerPlayer player) {
        if (!player.onGround()) {
            return;
        }
        Vec3 direction = getInputDirection(player).horizontal();
        if (direction.lengthSqr() < 0.001D) {
            return;
        }
        player.setDeltaMovement(player.getDeltaMovement().add(direction.normalize().scale(0.035D)));
        player.hurtMarked = true;
    }

    /**
     * Forgiveness needs WRATH_FORGIVENESS_TICKS consecutive ticks out of water; any tick in water,
     * or leaving wrath, discards the count.
     */
    private static void tickWrathForgiveness(ServerPlayer player, UUID playerId) {
        if (!isOceanWrath(playerId)) {
            WRATH_FORGIVENESS.remove(playerId);
            return;
        }
        if (player.isInWater()) {
            WRATH_FORGIVENESS.remove(playerId);
            return;
        }

        int ticks = WRATH_FORGIVENESS.getOrDefault(playerId, 0) + 1;
        if (ticks < WRATH_FORGIVENESS_TICKS) {
            WRATH_FORGIVENESS.put(playerId, ticks);
            // Once per 20 counted ticks the action bar shows the seconds left. At tick 20 that is
            // (600 - 20) / 20 = 29; at tick 580 it is 1. Math.max keeps it from reading 0.
            if (ticks % 20 == 0) {
                int secondsLeft = Math.max(1, (WRATH_FORGIVENESS_TICKS - ticks) / 20);
                player.sendSystemMessage(Component.translatable("compoundvmod.water_life.overlay.sea_forgives", secondsLeft)
                        .withStyle(ChatFormatting.DARK_AQUA), true);
            }
            return;
        }

        // At the limit the score is set to 40, which is tier 0 and outside wrath. Darkness is
        // lifted and the tier message is forced so the player sees the new standing.
        OCEAN_ACCORD.put(playerId, 40);
        WRATH_FORGIVENESS.remove(playerId);
        player.removeEffect(MobEffects.DARKNESS);
        updateAccordTier(player, 40, true);
        sendAccordOverlay(player, 40, 1, Component.translatable("compoundvmod.water_life.overlay.sea_forgot_choices")
                .withStyle(ChatFormatting.AQUA));
    }

    /**
     * Shared gate for all three abilities: the player must hold the power, not be spectating, not
     * be suppressed, and be in water.
     */
    private static boolean canUseWaterAction(ServerPlayer player) {
        return ModPowers.hasWaterLifePower(player) && !player.isSpectator() && !PowerSuppressionHandler.isSuppressed(player) && player.isInWater();
    }

    private static boolean node(ServerPlayer player, String nodeId) {
        return PowerProgression.hasNode(player, nodeId);
    }

    /**
     * Unlike node, this also tells the player through the action bar when the node is missing.
     */
    private static boolean unlocked(ServerPlayer player, String nodeId) {
        if (node(player, nodeId)) {
            return true;
        }
        player.sendSystemMessage(Component.translatable("compoundvmod.water_life.overlay.locked")
                .withStyle(ChatFormatting.GRAY), true);
        return false;
    }

    /**
     * Builds a unit movement vector from the last input the client sent. Opposite keys cancel, and
     * no net input returns Vec3.ZERO, which callers treat as "no direction".
     */
    private static Vec3 getInputDirection(ServerPlayer player) {
        Input input = player.getLastClientInput();
        double forward = 0.0D;
        double sideways = 0.0D;
        if (input.forward()) {
            forward += 1.0D;
        }
        if (input.backward()) {
            forward -= 1.0D;
        }
        if (input.left()) {
            sideways += 1.0D;
        }
        if (input.right()) {
            sideways -= 1.0D;
        }
        if (forward == 0.0D && sideways == 0.0D) {
            return Vec3.ZERO;
        }
        // The forward axis includes pitch, so pressing forward while looking up aims upward. The
        // strafe axis comes from yaw alone, turned a quarter turn about the vertical, so strafing
        // stays level. The final normalize keeps diagonal input from being faster than straight
        // input.
        Vec3 forwardVector = Vec3.directionFromRotation(player.getXRot(), player.getYRot()).normalize();
        Vec3 leftVector = Vec3.directionFromRotation(0.0F, player.getYRot()).yRot((float) (Math.PI / 2.0)).normalize();
        return forwardVector.scale(forward).add(leftVector.scale(sideways)).normalize();
    }

    /**
     * Decrements one player's entry. An entry of 3 becomes 2, then 1, and is removed on the third
     * call, so a cooldown of N blocks the action for N ticks.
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

    private static void tickCooldowns(UUID playerId) {
        tickCooldown(TIDAL_DASH_COOLDOWNS, playerId);
        tickCooldown(ABYSS_PULL_COOLDOWNS, playerId);
        tickCooldown(PRESSURE_BURST_COOLDOWNS, playerId);
        tickCooldown(GUARDIAN_TRUST_COOLDOWNS, playerId);
        tickCooldown(MOUNT_ACCORD_COOLDOWNS, playerId);
        tickCooldown(OCEAN_CHATTER_COOLDOWNS, playerId);
        tickCooldown(OCEAN_HARM_CHAT_COOLDOWNS, playerId);
        tickCooldown(RIDE_LINE_COOLDOWNS, playerId);
    }

    /**
     * Leaves OCEAN_ACCORD and ACCORD_TIERS untouched, so reputation survives every path that calls
     * this.
     */
    private static void clearTransientState(UUID playerId) {
        WRATH_FORGIVENESS.remove(playerId);
        TIDAL_DASH_COOLDOWNS.remove(playerId);
        ABYSS_PULL_COOLDOWNS.remove(playerId);
        PRESSURE_BURST_COOLDOWNS.remove(playerId);
        GUARDIAN_TRUST_COOLDOWNS.remove(playerId);
        MOUNT_ACCORD_COOLDOWNS.remove(playerId);
        OCEAN_CHATTER_COOLDOWNS.remove(playerId);
        OCEAN_HARM_CHAT_COOLDOWNS.remove(playerId);
        RIDE_LINE_COOLDOWNS.remove(playerId);
    }

    /**
     * Steers the player's rideable ocean mount while both are in water. With no input the mount
     * keeps 82% of its velocity each tick and coasts to a stop.
     */
    private static void controlOceanMount(ServerPlayer player, long gameTime) {
        Entity vehicle = player.getVehicle();
        if (!WaterLifeOceanTypes.isRideableOceanMount(vehicle) || !vehicle.isInWater()) {
            return;
        }

        Vec3 direction = getInputDirection(player);
        if (direction.lengthSqr() < 0.001D) {
            vehicle.setDeltaMovement(vehicle.getDeltaMovement().scale(0.82D));
            vehicle.hurtMarked = true;
            return;
        }

        // Aggression is cleared every steering tick so the mount does not turn on its rider.
        clearMountAggression(vehicle, player);

        // The new velocity blends the old one with the target velocity. Example: a dolphin at rest
        // with steering 0.28 and speed 0.58 reaches 0.58 * 0.28 = 0.1624 on the first tick and
        // approaches 0.58 over later ticks. A nautilus uses 0.18 toward 0.42, so it turns more
        // slowly.
        boolean nautilus = vehicle.getType() == EntityTypes.NAUTILUS;
        double speed = nautilus ? 0.42D : DOLPHIN_MOUNT_SPEED;
        double steering = nautilus ? 0.18D : 0.28D;
        double glide = 1.0D - steering;
        Vec3 targetVelocity = direction.normalize().scale(speed);
        Vec3 steeredVelocity = vehicle.getDeltaMovement().scale(glide).add(targetVelocity.scale(steering));
        vehicle.setDeltaMovement(steeredVelocity);
        // The mount takes the rider's yaw but only 18% of the rider's pitch, so looking straight
        // down tilts it by a fraction.
        vehicle.setYRot(player.getYRot());
        vehicle.setXRot(player.getXRot() * 0.18F);
        vehicle.hurtMarked = true;
        player.hurtMarked = true;

        // Bubble trail every 10 ticks of level game time.
        if (gameTime % 10L == 0L) {
            player.level().sendParticles(ParticleTypes.BUBBLE, vehicle.getX(), vehicle.getY() + 0.25D,
                    vehicle.getZ(), 3, 0.18D, 0.12D, 0.18D, 0.01D);
        }
    }

    /**
     * A nautilus is tamed to the player before the mixin-exposed ride call. Other mounts use the
     * standard startRiding.
     */
    private static void mountOceanEntity(ServerPlayer player, Entity entity) {
        if (entity instanceof AbstractNautilus nautilus) {
            nautilus.tame(player);
            ((AbstractNautilusInvoker) nautilus).compoundvmod$doPlayerRide(player);
        } else {
            player.startRiding(entity);
        }
    }

    /**
     * The ride-line cooldown gates both the line and the reward. Within it, mounting is silent.
     * The +2 accord needs the separate one-minute cooldown to be clear; otherwise only an
     * unrewarded line is sent.
     */
    private static void rewardMountBond(ServerPlayer player, Entity mount) {
        UUID playerId = player.getUUID();
        if (RIDE_LINE_COOLDOWNS.containsKey(playerId)) {
            return;
        }
        RIDE_LINE_COOLDOWNS.put(playerId, RIDE_LINE_COOLDOWN_TICKS);
        if (!MOUNT_ACCORD_COOLDOWNS.containsKey(playerId)) {
            // The empty reason leaves the overlay without a suffix unless this +2 crosses the 80
            // threshold.
            addAccord(player, 2, Component.empty());
            sendOceanWhisper(player, mountBondMessage(player, mount, true));
            MOUNT_ACCORD_COOLDOWNS.put(playerId, MOUNT_ACCORD_COOLDOWN_TICKS);
        } else {
            sendOceanWhisper(player, mountBondMessage(player, mount, false));
        }
    }

    /**
     * The line index mixes the player's tick count with the mount's entity id, so different mounts
     * and moments give different lines.
     */
    private static Component mountBondMessage(ServerPlayer player, Entity mount, boolean rewarded) {
        int accord = getAccord(player.getUUID());
        int variant = Math.floorMod(player.tickCount + mount.getId(), FISH_CHAT_VARIANTS);
        boolean turkish = usesTurkish(player);
        if (mount.getType() == EntityTypes.NAUTILUS) {
            return Component.literal(pickMountLine("Nautilus", rewarded, accord, variant, turkish))
                    .withStyle(ChatFormatting.LIGHT_PURPLE);
        }
        return Component.literal(pickMountLine("Dolphin", rewarded, accord, variant, turkish))
                .withStyle(ChatFormatting.BLUE);
    }

    /**
     * Used only when a player in wrath tries to mount. Nautilus gets its own line and every other
     * mount gets the dolphin line.
     */
    private static Component mountDeclineMessage(ServerPlayer player, Entity mount) {
        boolean turkish = usesTurkish(player);
        if (mount.getType() == EntityTypes.NAUTILUS) {
            return Component.literal(turkish
                            ? "Nautilus: Onur yoksa binek de yok. Beni sürmeye çalışma."
                            : "Nautilus: No honor, no ride. Do not try to steer me.")
                    .withStyle(ChatFormatting.LIGHT_PURPLE);
        }
        return Component.literal(turkish
                        ? "Yunus: Onur yoksa binek de yok. Sürü seni taşımaz."
                        : "Dolphin: No honor, no ride. The pod will not carry you.")
                .withStyle(ChatFormatting.BLUE);
    }

    /**
     * Shares RIDE_LINE_COOLDOWNS with rewardMountBond, so mounting and refusals together produce
     * at most one line per 80 ticks.
     */
    private static void sendRideLine(ServerPlayer player, Component message) {
        UUID playerId = player.getUUID();
        if (RIDE_LINE_COOLDOWNS.containsKey(playerId)) {
            return;
        }
        RIDE_LINE_COOLDOWNS.put(playerId, RIDE_LINE_COOLDOWN_TICKS);
        sendOceanWhisper(player, message);
    }

    /**
     * The translated prefix goes before the message. Clients able to receive the dialogue payload
     * get the flattened text plus a color taken from the message's own style, not the prefix. All
     * other clients get the styled component on the action bar.
     */
    private static void sendOceanWhisper(ServerPlayer player, Component message) {
        MutableComponent fullMessage = Component.translatable("compoundvmod.water_life.ocean.prefix")
                .withStyle(ChatFormatting.DARK_AQUA)
                .append(" ")
                .append(message);
        if (ServerPlayNetworking.canSend(player, WaterLifeDialoguePayload.TYPE)) {
            ServerPlayNetworking.send(player, new WaterLifeDialoguePayload(fullMessage.getString(), waterDialogueColor(message)));
        } else {
            player.sendSystemMessage(fullMessage, true);
        }
    }

    // Maps the message's chat formatting color to an ARGB dialogue color.
    private static int waterDialogueColor(Component message) {
        // A message with no color, or with any color not listed below, gets the same default.
        if (message.getStyle().getColor() == null) {
            return 0xFFC8E8EA;
        }
        int value = message.getStyle().getColor().getValue();
        if (value == 0x00AAAA) {
            return 0xFF3ED6E8;
        }
        if (value == 0x55FFFF) {
            return 0xFF7FEAFF;
        }
        if (value == 0x5555FF) {
            return 0xFF70A8FF;
        }
        if (value == 0xFF55FF) {
            return 0xFFD7A8FF;
        }
        if (value == 0xFF5555 || value == 0xAA0000) {
            return 0xFFFF7070;
        }
        return 0xFFC8E8EA;
    }

    /**
     * Picks the table by mood: honored at 80 or more is checked first, then wrath at 0 or less,
     * then neutral. Row 0 is used only when the name is exactly "Nautilus"; any other name gets
     * row 1.
     */
    private static String pickMountLine(String mountName, boolean rewarded, int accord, int variant, boolean turkish) {
        String[][] lines;
        if (turkish) {
            lines = accord >= ELDER_INVITE_ACCORD ? new String[][]{
                    {
                            "Nautilus: Akıntın onurlu, Anıt Dostu.",
                            "Nautilus: Derinlik sana sessiz bir yol açıyor.",
                            "Nautilus: Kabuk ve akıntı adına cevap veriyor.",
                            "Nautilus: Bin, onurlu kişi. Resif dinliyor."
                    },
                    {
                            "Yunus: Sürü izini tanıyor.",
                            "Yunus: Güvenilen dosta pürüzsüz su.",
                            "Yunus: Akıntı bugün senden hoşlandı.",
                            "Yunus: Yanında yüzeriz, resif akrabası."
                    }
            } : accord <= WRATH_ACCORD ? new String[][]{
                    {
                            "Nautilus: Kabuk yaptığını hatırlıyor.",
                            "Nautilus: Ağır su peşinde.",
                            "Nautilus: Seni taşırım ama derinlik izler.",
                            "Nautilus: Sessizliği af sanma."
                    },
                    {
                            "Yunus: İzinin tadı yanlış.",
                            "Yunus: Sürü yanında huzursuz.",
                            "Yunus: Yüzerim ama şarkı söylemem.",
                            "Yunus: Deniz seni affetmedi."
                    }
            } : new String[][]{
                    {
                            "Nautilus: Kabuk tamam. Sabit dur.",
                            "Nautilus: Yavaş akıntı, güçlü kabuk.",
                            "Nautilus: Derin yoldan gidiyoruz.",
                            "Nautilus: Eyer yok, sorun yok."
                    },
                    {
                            "Yunus: Yüzgeçler günahlardan önce gelir.",
                            "Yunus: Yetiş, yüzey bacakları.",
                            "Yunus: Sürü çarpma diyor.",
                            "Yunus: Yeterince hızlı mı? Güzel."
                    }
            };
        } else {
            lines = accord >= ELDER_INVITE_ACCORD ? new String[][]{
                    {
                            "Nautilus: Your tide is honored, Monument-Friend.",
                            "Nautilus: The deep opens a quiet road for you.",
                            "Nautilus: Shell and current answer your name.",
                            "Nautilus: Ride, honored one. The reef is listening."
                    },
                    {
                            "Dolphin: The pod knows your wake.",
                            "Dolphin: Smooth water for a trusted friend.",
                            "Dolphin: The current likes you today.",
                            "Dolphin: We swim beside you, reef-kin."
                    }
            } : accord <= WRATH_ACCORD ? new String[][]{
                    {
                            "Nautilus: The shell remembers what you did.",
                            "Nautilus: Heavy water follows you.",
                            "Nautilus: I carry you, but the deep watches.",
                            "Nautilus: Do not mistake silence for pardon."
                    },
                    {
                            "Dolphin: Your wake tastes wrong.",
                            "Dolphin: The pod is nervous around you.",
                            "Dolphin: I will swim, but not sing.",
                            "Dolphin: The sea has not forgiven you."
                    }
            } : new String[][]{
                    {
                            "Nautilus: Shell yeah. Hold steady.",
                            "Nautilus: Slow current, strong shell.",
                            "Nautilus: We take the deep road.",
                            "Nautilus: No saddle, no problem."
                    },
                    {
                            "Dolphin: Fins before sins.",
                            "Dolphin: Keep up, surface legs.",
                            "Dolphin: The pod says do not crash.",
                            "Dolphin: Fast enough? Good."
                    }
            };
        }
        return lines[mountName.equals("Nautilus") ? 0 : 1][variant % FISH_CHAT_VARIANTS];
    }

    /**
     * Needs at least two fish within the 10-block inflation. Both lines share one variant, and the
     * "a" and "b" sides form a matched exchange.
     */
    private static void maybeSendOceanChatter(ServerLevel level, ServerPlayer player, UUID playerId, long gameTime) {
        if (OCEAN_CHATTER_COOLDOWNS.containsKey(playerId)) {
            return;
        }
        AABB area = player.getBoundingBox().inflate(10.0D);
        List<LivingEntity> fish = level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity != player && WaterLifeOceanTypes.isFish(entity));
        if (fish.size() < 2) {
            return;
        }

        int accord = getAccord(playerId);
        // The first speaker index follows level game time. Example: gameTime 1000 with three fish
        // picks index 1000 mod 3 = 1.
        LivingEntity first = fish.get(Math.floorMod((int) gameTime, fish.size()));
        LivingEntity second = findSecondSpeaker(fish, first);
        // The variant changes every 20 ticks and is offset by the first speaker's id. Example:
        // gameTime 1000 and id 7 give (50 + 7) mod 4 = 1.
        int variant = Math.floorMod((int) (gameTime / PASSIVE_INTERVAL_TICKS) + first.getId(), FISH_CHAT_VARIANTS);
        sendOceanWhisper(player, fishLine(player, first, true, accord, variant, "a").withStyle(ChatFormatting.GRAY));
        sendOceanWhisper(player, fishLine(player, second, false, accord, variant, "b").withStyle(ChatFormatting.GRAY));
        OCEAN_CHATTER_COOLDOWNS.put(playerId, OCEAN_CHATTER_COOLDOWN_TICKS);
    }

    /**
     * Prefers another creature of the same type as the first. Otherwise it takes the first list
     * entry that is not the first speaker, which requires at least two entries; both callers check
     * that.
     */
    private static LivingEntity findSecondSpeaker(List<LivingEntity> fish, LivingEntity first) {
        for (LivingEntity candidate : fish) {
            if (candidate != first && candidate.getType() == first.getType()) {
                return candidate;
            }
        }
        return fish.get(fish.get(0) == first ? 1 : 0);
    }

    /**
     * The mood keys match the tables in fishLineText. The big flag only picks the size word of the
     * speaker name.
     */
    private static MutableComponent fishLine(ServerPlayer player, LivingEntity fish, boolean big, int accord, int variant, String side) {
        String mood = accord >= ELDER_INVITE_ACCORD ? "honored" : accord <= WRATH_ACCORD ? "feared" : "neutral";
        if (usesTurkish(player)) {
            return Component.literal(fishSpeakerText(fish, big, true) + ": " + fishLineText(mood, variant, side, true));
        }
        return Component.literal(fishSpeakerText(fish, big, false) + ": " + fishLineText(mood, variant, side, false));
    }

    /**
     * Every link of the chain is null-checked. Any client language code beginning with "tr" in
     * lower case selects the Turkish text.
     */
    private static boolean usesTurkish(ServerPlayer player) {
        return player != null
                && player.clientInformation() != null
                && player.clientInformation().language() != null
                && player.clientInformation().language().toLowerCase(Locale.ROOT).startsWith("tr");
    }

    /**
     * Builds the size word plus fish name. The Turkish words here are unaccented, unlike those in
     * oceanSpeaker.
     */
    private static String fishSpeakerText(LivingEntity fish, boolean big, boolean turkish) {
        String size = turkish ? (big ? "Buyuk " : "Kucuk ") : (big ? "Big " : "Small ");
        return size + fishNameText(fish.getType(), turkish);
    }

    /**
     * Types other than the four listed fall back to a generic fish name.
     */
    private static String fishNameText(EntityType<?> type, boolean turkish) {
        if (type == EntityTypes.COD) {
            return turkish ? "Morina" : "Cod";
        }
        if (type == EntityTypes.SALMON) {
            return turkish ? "Somon" : "Salmon";
        }
        if (type == EntityTypes.PUFFERFISH) {
            return turkish ? "Balon Baligi" : "Pufferfish";
        }
        if (type == EntityTypes.TROPICAL_FISH) {
            return turkish ? "Tropikal Balik" : "Tropical Fish";
        }
        return turkish ? "Balik" : "Fish";
    }

    /**
     * The switch key joins the reduced index with the side letter. Example: variant 6 and side "a"
     * give index 2 and key "2a". The default branch covers "3b" and any other key.
     */
    private static String fishLineText(String mood, int variant, String side, boolean turkish) {
        int index = Math.floorMod(variant, FISH_CHAT_VARIANTS);
        if (turkish) {
            if (mood.equals("honored")) {
                return switch (index + side) {
                    case "0a" -> "Suruyu duzenli tutun. Onurlu akinti geciyor.";
                    case "0b" -> "Yuzgeclerinizi egmek gerek. Ben iki kez yaptim.";
                    case "1a" -> "Resif akrabasina yer acin.";
                    case "1b" -> "Sadece saygili baloncuklar.";
                    case "2a" -> "Anit bu yuzucuyu taniyor.";
                    case "2b" -> "O zaman isirmiyoruz. Belli zaten.";
                    case "3a" -> "Duzgun donun. Derinlik izliyor.";
                    default -> "Torenlik gorunmeye hazir dogdum.";
                };
            }
            if (mood.equals("feared")) {
                return switch (index + side) {
                    case "0a" -> "Sessizce dagilin. Deniz kizgin.";
                    case "0b" -> "Ben zaten icimden dagildim.";
                    case "1a" -> "Suyun tadi yanlis.";
                    case "1b" -> "Yosunun arkasina saklan.";
                    case "2a" -> "O lanetli akintiyi yakalayin.";
                    case "2b" -> "Deniz onu affetmedi.";
                    case "3a" -> "Lezzetli gorunme.";
                    default -> "Hedef o, biz degiliz.";
                };
            }
            return switch (index + side) {
                case "0a" -> "Akinti az once sogudu mu?";
                case "0b" -> "Formasyonda kal.";
                case "1a" -> "Yuzey bacaklari gurultulu.";
                case "1b" -> "En azindan bu dinliyor.";
                case "2a" -> "Sol yuzgec, sag yuzgec.";
                case "2b" -> "Bu plan degil.";
                case "3a" -> "Bir kirinti buldum.";
                default -> "O kum.";
            };
        }
        if (mood.equals("honored")) {
            return switch (index + side) {
                case "0a" -> "Keep the school tidy. An honored current is passing.";
                case "0b" -> "Bow your fins. I did it twice.";
                case "1a" -> "Make room for the reef-kin.";
                case "1b" -> "Respectful bubbles only.";
                case "2a" -> "The monument knows that swimmer.";
                case "2b" -> "Then no biting. Obviously.";
                case "3a" -> "Clean turns. The deep is watching.";
                default -> "I was born ready to look ceremonial.";
            };
        }
        if (mood.equals("feared")) {
            return switch (index + side) {
                case "0a" -> "Scatter quiet. The sea is angry.";
                case "0b" -> "I am internally scattered already.";
                case "1a" -> "The water tastes wrong.";
                case "1b" -> "Hide behind the kelp.";
                case "2a" -> "Catch that cursed wake.";
                case "2b" -> "The sea has not forgiven them.";
                case "3a" -> "Do not look tasty.";
                default -> "They are the target, not us.";
            };
        }
        return switch (index + side) {
            case "0a" -> "Did the current just get colder?";
            case "0b" -> "Stay in formation.";
            case "1a" -> "Surface legs are loud.";
            case "1b" -> "At least this one listens.";
            case "2a" -> "Left fin, right fin.";
            case "2b" -> "That is not a plan.";
            case "3a" -> "I found a crumb.";
            default -> "That is sand.";
        };
    }

    /**
     * Picks one exchange row from fishLines, offset by the fish's entity id. floorMod keeps the
     * index in range even for a negative sum.
     */
    private static String[] pickFishExchange(LivingEntity fish, int accord, int variant) {
        String[][] lines = fishLines(fish.getType(), accord);
        return lines[Math.floorMod(variant + fish.getId(), lines.length)];
    }

    /**
     * Tables are chosen by fish type and mood, with the same 80 and 0 thresholds as elsewhere.
     * Each row is a two-line pair. The neutral default table has six rows and the others five, and
     * pickFishExchange takes the row count from the array.
     */
    private static String[][] fishLines(EntityType<?> type, int accord) {
        boolean honored = accord >= ELDER_INVITE_ACCORD;
        boolean feared = accord <= WRATH_ACCORD;
        if (type == EntityTypes.SALMON) {
            return honored ? new String[][]{
                    {"Sürüyü düzenli tutun, onurlu akıntı geçiyor.", "Yüzgeçlerinizi eğin. Ben iki kez yaptım."},
                    {"Akıntıya karşı edepli olun.", "Derinlik buna bir isim verdi."},
                    {"Düzgün yüzün, resif akrabası yakında.", "O zaman sıçramak yok. Anlaşıldı."},
                    {"Tanık varken formasyon daha iyi duruyor.", "Saygılı mesafe, lütfen."},
                    {"Yaşlı olanın onu kabul ettiğini duydum.", "O zaman ısırmıyoruz. Belli zaten."}
            } : feared ? new String[][]{
                    {"Henüz dağılmayın.", "İçimde tamamen dağıldım."},
                    {"Sessiz formasyon.", "Çok geç, kuyruğum panikledi."},
                    {"Suyun tadı yanlış.", "O zaman yosunun arkasında kal."},
                    {"Görünmez mi duruyoruz?", "Azıcık bile değil."},
                    {"Ani dönüş yok.", "O benim sakin dönüşümdü."}
            } : new String[][]{
                    {"Yüzeydekiler gürültülü.", "En azından bu dinliyor."},
                    {"Formasyonda kal.", "Bunu hep söylüyorsun."},
                    {"Akıntı bugün yoğun gibi.", "Ona yüzmek deniyor."},
                    {"Sol akıntı mı, sağ akıntı mı?", "İleri gitmek yeni olurdu."},
                    {"Mercan dedikodusunun hareket ettiğini gördüm.", "Mercan cevap dedikodusu yapmaz."}
            };
        }
        if (type == EntityTypes.PUFFERFISH) {
            return honored ? new String[][]{
                    {"Kibar mesafe, millet.", "Saygılı şekilde yuvarlağım."},
                    {"Onurlu akıntı yakında.", "Kimse törene çarpmasın."},
                    {"Şişmeyeceğim.", "O küçücük tören şişmesiydi."},
                    {"Resif akrabası geçiyor.", "Dikenler aşağı, terbiye yukarı."},
                    {"Bugün su iyi.", "Hala şüpheli, ama kibarca."}
            } : feared ? new String[][]{
                    {"Kimse yüksek sesle nefes almasın.", "Biz balığız."},
                    {"İçten içe zaten şiştim.", "Bunun yardımı yok."},
                    {"Yavaşça geri çekilin.", "Sadece tek hızım var."},
                    {"Deniz kızgın.", "O zaman dikenleri hazırladım."},
                    {"Bana dokunma.", "Bütün planım bu."}
            } : new String[][]{
                    {"Kimse bana çarpmasın.", "Ciddiyim."},
                    {"Sakinim.", "Görünür şekilde sakin değilsin."},
                    {"Biraz alan lütfen.", "Okyanusta yaşıyorsun."},
                    {"Sınırlarım var.", "Ve sivriler."},
                    {"Beni ürkütme.", "Kendi kendini ürküttün."}
            };
        }
        if (type == EntityTypes.TROPICAL_FISH) {
            return honored ? new String[][]{
                    {"Resif akrabası geçiyor.", "Renkleri düzgün tutun."},
                    {"Tören formasyonu.", "Sonunda parlamak için sebep."},
                    {"Anıt bunu seviyor.", "Demek mercan dedikodusu doğruymuş."},
                    {"Parlak yüzgeçler, saygılı dönüşler.", "Hazır doğdum."},
                    {"Resif dinliyor.", "Güzel, prova yapmıştım."}
            } : feared ? new String[][]{
                    {"Suyun tadı öfkeli.", "Parlak yüzgeçleri sakla."},
                    {"Bu panik yüzüşü.", "Ben buna ifade gücü diyorum."},
                    {"Renkleri kıs.", "Yapamam. Sorun da bu."},
                    {"Yosun biliyor.", "Yosun hep bilir."},
                    {"Şimdi dedikodu yok.", "Tam da dedikodu zamanı."}
            } : new String[][]{
                    {"Mercan dedikodusu resif uyanık diyor.", "Mercan dedikodusu hep uyanık."},
                    {"Bu plan değil.", "Renkli bir plan."},
                    {"Ilık su dramını özledim.", "Ilık su dramı sensin."},
                    {"O yüzgeci gördün mü?", "Ben üç tane gördüm."},
                    {"Rahat yüz.", "Benim rahatım dekoratif."}
            };
        }
        return honored ? new String[][]{
                {"Onurlu akıntıya yer açın.", "Anıt onu tanıyor."},
                {"Temiz yüz.", "Onurlu olan yakında."},
                {"Sol yüzgeç, sağ yüzgeç.", "Tören için yeterli."},
                {"Sürüyü sessiz tut.", "Sadece saygılı baloncuklar."},
                {"Derinliğin lütfunu taşıyor.", "O zaman biz de terbiyemizi taşıyoruz."}
        } : feared ? new String[][]{
                {"Yakalayın!", "Deniz onu affetmedi. Peşine düşün!"},
                {"Yosunda saklan.", "Hayır, lanetliyi kovala!"},
                {"Sol yüzgeç, yanlış yüzgeç.", "Bu takip yüzüşü."},
                {"Akıntı keskin.", "Güzel. Geri itin."},
                {"Lezzetli görünme.", "Hedef o, biz değiliz."}
        } : new String[][]{
                {"Akıntı az önce soğudu mu?", "Formasyonda kal."},
                {"Sol yüzgeç, sağ yüzgeç.", "Bu plan değil."},
                {"Arkamızda baloncuklar.", "Baloncuklar her yerde."},
                {"Bir kırıntı buldum.", "O kum."},
                {"Hiçbir şey olmamış gibi yüz.", "Ne oldu?"},
                {"Ne güzel bir gün.", "Öyle diyelim."}
        };
    }

    /**
     * Needs at least one ocean creature within the 10-block inflation. The heal and effects happen
     * on every call, and the spoken pair only when the player's own tickCount is a multiple of
     * 240.
     */
    private static void aidHonoredPlayer(ServerLevel level, ServerPlayer player) {
        AABB area = player.getBoundingBox().inflate(10.0D);
        List<LivingEntity> allies = level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity != player && WaterLifeOceanTypes.isOceanCreature(entity));
        if (allies.isEmpty()) {
            return;
        }
        if (player.getHealth() < player.getMaxHealth()) {
            player.heal(0.5F);
        }
        if (player.tickCount % (PASSIVE_INTERVAL_TICKS * 12) == 0) {
            // The helper index moves every 80 of the player's ticks. Both lines come from the same
            // helper, the second in gray.
            LivingEntity helper = allies.get(Math.floorMod(player.tickCount / (PASSIVE_INTERVAL_TICKS * 4), allies.size()));
            sendOceanWhisper(player, Component.literal(oceanSpeaker(player, helper, true) + ": "
                    + aidLine(helper, usesTurkish(player), true)).withStyle(oceanChatColor(helper)));
            sendOceanWhisper(player, Component.literal(oceanSpeaker(player, helper, false) + ": "
                    + aidLine(helper, usesTurkish(player), false)).withStyle(ChatFormatting.GRAY));
        }
        level.sendParticles(ParticleTypes.BUBBLE, player.getX(), player.getY() + 0.7D, player.getZ(),
                12, 0.5D, 0.35D, 0.5D, 0.04D);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, SoundSource.PLAYERS, 0.25F, 1.45F);
    }

    /**
     * The cooldown is set before the chain is sent, so a burst of hits produces one chain per 100
     * ticks. Drowned victims get supportive lines instead of complaints.
     */
    private static void maybeSendOceanHarmChain(ServerLevel level, ServerPlayer player, LivingEntity victim) {
        UUID playerId = player.getUUID();
        if (OCEAN_HARM_CHAT_COOLDOWNS.containsKey(playerId)) {
            return;
        }
        OCEAN_HARM_CHAT_COOLDOWNS.put(playerId, OCEAN_HARM_CHAT_COOLDOWN_TICKS);
        if (victim.getType() == EntityTypes.DROWNED) {
            sendDrownedHitSupportChain(level, player, victim);
        } else {
            sendOceanHarmChain(level, player, victim);
        }
    }

    /**
     * Up to three witnesses within 16 blocks of the drowned, skipping other drowned. The big and
     * small labels alternate, and the counter doubles as the variant.
     */
    private static void sendDrownedHitSupportChain(ServerLevel level, ServerPlayer player, LivingEntity drowned) {
        AABB area = drowned.getBoundingBox().inflate(16.0D);
        int count = 0;
        for (LivingEntity witness : level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity != player
                        && entity != drowned
                        && entity.getType() != EntityTypes.DROWNED
                        && WaterLifeOceanTypes.isOceanCreature(entity))) {
            sendOceanWhisper(player, Component.literal(oceanSpeaker(player, witness, count % 2 == 0) + ": "
                    + drownedHitSupportLine(witness, count, usesTurkish(player))).withStyle(oceanChatColor(witness)));
            count++;
            if (count >= 3) {
                break;
            }
        }
    }

    /**
     * The victim speaks first, with a mood suffix from the attacker's accord. Witnesses within 20
     * blocks then answer in a chain.
     */
    private static void sendOceanHarmChain(ServerLevel level, ServerPlayer player, LivingEntity victim) {
        int accord = getAccord(player.getUUID());
        int variant = Math.floorMod(player.tickCount + victim.getId(), FISH_CHAT_VARIANTS);
        boolean turkish = usesTurkish(player);
        sendOceanWhisper(player, Component.literal(oceanSpeaker(player, victim, true) + ": "
                + harmedLine(victim, accord, variant, turkish)).withStyle(oceanChatColor(victim)));

        AABB area = victim.getBoundingBox().inflate(20.0D);
        List<LivingEntity> witnesses = level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity != player && entity != victim && WaterLifeOceanTypes.isOceanCreature(entity));
        // With no witnesses a neutral current line is sent, bubbles mark the victim, and the chain
        // stops.
        if (witnesses.isEmpty()) {
            sendOceanWhisper(player, Component.literal(turkish
                            ? "Akıntı: Ses yok ama su darbeyi taşıyor."
                            : "Current: No voice answers, but the water carries the strike.")
                    .withStyle(ChatFormatting.DARK_AQUA));
            level.sendParticles(ParticleTypes.BUBBLE, victim.getX(), victim.getY() + 0.45D, victim.getZ(),
                    10, 0.45D, 0.25D, 0.45D, 0.025D);
            return;
        }

        LivingEntity first = witnesses.get(0);
        // The first witness drifts toward the player at low speed without taking a target. The
        // player is used unless the victim itself is a server player.
        moveSeaCreatureToward(first, victim instanceof ServerPlayer serverPlayer ? serverPlayer : player, 0.55D, false);
        sendOceanWhisper(player, Component.literal(oceanSpeaker(player, first, false) + ": "
                + witnessLine(first, victim, accord, variant, turkish)).withStyle(oceanChatColor(first)));

        // The second witness addresses the first by name and uses variant + 1, so its reply
        // differs from the first line's pick.
        if (witnesses.size() > 1) {
            LivingEntity second = witnesses.get(1);
            sendOceanWhisper(player, Component.literal(oceanSpeaker(player, second, true) + " -> "
                    + oceanBaseName(first, turkish) + ": "
                    + pairedWitnessLine(second, first, victim, variant + 1, turkish)).withStyle(oceanChatColor(second)));
        } else {
            sendOceanWhisper(player, Component.literal(turkish
                            ? "Akıntı: Yakındaki su kabardı, başka tanık arıyor."
                            : "Current: The nearby water swells, searching for another witness.")
                    .withStyle(ChatFormatting.DARK_AQUA));
        }

        // Bubble particles mark at most six witnesses.
        int count = 0;
        for (LivingEntity witness : witnesses) {
            level.sendParticles(ParticleTypes.BUBBLE, witness.getX(), witness.getY() + 0.35D, witness.getZ(),
                    4, 0.25D, 0.15D, 0.25D, 0.02D);
            count++;
            if (count >= 6) {
                break;
            }
        }
    }

    /**
     * Feeding reactions from ocean creatures within 14 blocks of the fed animal. With none nearby
     * a single current line is sent instead.
     */
    private static void broadcastOceanThanks(ServerPlayer player, Entity dolphin) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        AABB area = dolphin.getBoundingBox().inflate(14.0D);
        List<LivingEntity> witnesses = level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity != player && entity != dolphin && WaterLifeOceanTypes.isOceanCreature(entity));
        boolean turkish = usesTurkish(player);
        if (witnesses.isEmpty()) {
            sendOceanWhisper(player, Component.literal(turkish
                    ? "Akıntı: Balık kokusu barışı büyüttü."
                    : "Current: The scent of fish softens the reef.").withStyle(ChatFormatting.DARK_AQUA));
            return;
        }

        LivingEntity first = witnesses.get(0);
        sendOceanWhisper(player, Component.literal(oceanSpeaker(player, first, true) + ": "
                + positiveWitnessLine(first, dolphin, 0, turkish)).withStyle(oceanChatColor(first)));

        if (witnesses.size() > 1) {
            LivingEntity second = witnesses.get(1);
            sendOceanWhisper(player, Component.literal(oceanSpeaker(player, second, false) + " -> "
                    + oceanBaseName(first, turkish) + ": "
                    + pairedPositiveLine(second, first, dolphin, 1, turkish)).withStyle(oceanChatColor(second)));
        }
    }

    /**
     * Up to three creatures within 16 blocks of the slain drowned praise the kill, skipping any
     * drowned.
     */
    private static void broadcastDrownedPraise(ServerPlayer player, LivingEntity drowned) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        AABB area = drowned.getBoundingBox().inflate(16.0D);
        int count = 0;
        for (LivingEntity witness : level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity != player
                        && entity.getType() != EntityTypes.DROWNED
                        && WaterLifeOceanTypes.isOceanCreature(entity))) {
            sendOceanWhisper(player, Component.literal(oceanSpeaker(player, witness, count % 2 == 0) + ": "
                    + positiveWitnessLine(witness, drowned, count, usesTurkish(player))).withStyle(oceanChatColor(witness)));
            count++;
            if (count >= 3) {
                break;
            }
        }
    }

    /**
     * Type checks run in order, guardians first. Any other witness alternates between two lines by
     * variant parity, so floorMod keeps negative variants valid.
     */
    private static String drownedHitSupportLine(LivingEntity witness, int variant, boolean turkish) {
        if (turkish) {
            if (WaterLifeOceanTypes.isMonumentGuardian(witness)) {
                return "Vurmaya devam et. Boğulmuşlar anıta ait değil.";
            }
            if (witness.getType() == EntityTypes.DOLPHIN) {
                return "İyi vurdun. O guruldayan şeyi uzaklaştır.";
            }
            if (witness.getType() == EntityTypes.TURTLE) {
                return "Onu yumurtalardan geri it.";
            }
            if (witness.getType() == EntityTypes.NAUTILUS) {
                return "Ölü akıntıyı kır. Yanındayız.";
            }
            return Math.floorMod(variant, 2) == 0 ? "Durma. O yokken su daha temiz." : "Sürü arkanda.";
        }
        if (WaterLifeOceanTypes.isMonumentGuardian(witness)) {
            return "Keep striking. The drowned do not belong to the monument.";
        }
        if (witness.getType() == EntityTypes.DOLPHIN) {
            return "Good hit. Drive that gurgling thing away.";
        }
        if (witness.getType() == EntityTypes.TURTLE) {
            return "Push it back from the eggs.";
        }
        if (witness.getType() == EntityTypes.NAUTILUS) {
            return "Crack the dead current. We are with you.";
        }
        return Math.floorMod(variant, 2) == 0 ? "Do not stop. The water is cleaner without it." : "The school backs you.";
    }

    /**
     * A drowned subject takes priority over the speaker's type. After that the dolphin, guardian
     * and parity fallback are checked in turn.
     */
    private static String pairedPositiveLine(LivingEntity speaker, LivingEntity listener, Entity subject, int variant, boolean turkish) {
        String listenerName = oceanBaseName(listener, turkish);
        if (turkish) {
            if (subject.getType() == EntityTypes.DROWNED) {
                return listenerName + ", su biraz daha temiz.";
            }
            if (speaker.getType() == EntityTypes.DOLPHIN) {
                return listenerName + ", yüzey dostu cömert çıktı.";
            }
            if (WaterLifeOceanTypes.isMonumentGuardian(speaker)) {
                return listenerName + ", anıt bu iyiliği duydu.";
            }
            return Math.floorMod(variant, 2) == 0 ? listenerName + ", sakin kal." : listenerName + ", iyi akıntı geri döndü.";
        }
        if (subject.getType() == EntityTypes.DROWNED) {
            return listenerName + ", the water is cleaner now.";
        }
        if (speaker.getType() == EntityTypes.DOLPHIN) {
            return listenerName + ", the surface friend chose kindness.";
        }
        if (WaterLifeOceanTypes.isMonumentGuardian(speaker)) {
            return listenerName + ", the monument heard this kindness.";
        }
        return Math.floorMod(variant, 2) == 0 ? listenerName + ", stay calm." : listenerName + ", good current returns.";
    }

    /**
     * Drowned kills and kindness such as feeding get separate line sets, each chosen by the
     * witness's type.
     */
    private static String positiveWitnessLine(LivingEntity witness, Entity subject, int variant, boolean turkish) {
        boolean drowned = subject.getType() == EntityTypes.DROWNED;
        if (turkish) {
            if (drowned) {
                if (WaterLifeOceanTypes.isMonumentGuardian(witness)) {
                    return "Boğulmuş sessizliği iyi geldi.";
                }
                if (witness.getType() == EntityTypes.DOLPHIN) {
                    return "İyi vurdun. Sürü o gurultudan nefret ediyor.";
                }
                if (witness.getType() == EntityTypes.TURTLE) {
                    return "Yumurtaların yanında bir gölge daha eksildi.";
                }
                return Math.floorMod(variant, 2) == 0 ? "Su daha temiz hissettiriyor." : "Güzel vuruş, yüzey dostu.";
            }
            if (witness.getType() == EntityTypes.DOLPHIN) {
                return "Sağ ol. Balık diplomasisi işe yarıyor.";
            }
            if (WaterLifeOceanTypes.isFish(witness)) {
                return "Cömert eller sakin su yapar.";
            }
            if (witness.getType() == EntityTypes.TURTLE) {
                return "İyilik yavaş gider ama varır.";
            }
            return "Resif o iyiliği gördü.";
        }
        if (drowned) {
            if (WaterLifeOceanTypes.isMonumentGuardian(witness)) {
                return "The drowned silence is welcome.";
            }
            if (witness.getType() == EntityTypes.DOLPHIN) {
                return "Good hit. The pod hates that gurgling.";
            }
            if (witness.getType() == EntityTypes.TURTLE) {
                return "One less shadow near the eggs.";
            }
            return Math.floorMod(variant, 2) == 0 ? "The water feels cleaner." : "Nice strike, surface-friend.";
        }
        if (witness.getType() == EntityTypes.DOLPHIN) {
            return "Thanks. Fish diplomacy works.";
        }
        if (WaterLifeOceanTypes.isFish(witness)) {
            return "Generous hands make calm water.";
        }
        if (witness.getType() == EntityTypes.TURTLE) {
            return "Kindness travels slowly, but it arrives.";
        }
        return "The reef saw that kindness.";
    }

    /**
     * Each table has one row of four lines chosen by victim type. Example: variant 2 for a dolphin
     * victim picks the third line. Honored and wrath moods append an extra sentence.
     */
    private static String harmedLine(LivingEntity victim, int accord, int variant, boolean turkish) {
        boolean honored = accord >= ELDER_INVITE_ACCORD;
        boolean feared = accord <= WRATH_ACCORD;
        String[][] lines;
        if (turkish) {
            lines = victim.getType() == EntityTypes.ELDER_GUARDIAN ? new String[][]{
                    {"Anıtın eski sesini yaraladın.", "Derinlik elini hatırlayacak.", "Onur kabuktan hızlı kırılır.", "Bir kez daha vur, salonlar uyanır."}
            } : victim.getType() == EntityTypes.GUARDIAN ? new String[][]{
                    {"Anıtı senin için izledim.", "Yaşlı olan bunu duyacak.", "Gözüm uyarıyla yanıyor.", "Prizmayı kızdırma."}
            } : victim.getType() == EntityTypes.DOLPHIN ? new String[][]{
                    {"Şarkıya niye vurdun?", "Sürü izine güvenmişti.", "Kahkaha taşıdım, savaş değil.", "Lütfen dur. Sürü dinliyor."}
            } : victim.getType() == EntityTypes.TURTLE ? new String[][]{
                    {"Yavaş kabuk, yumuşak kalp. Lütfen.", "Yumurtalarım gölgeni tanıdı.", "Sahil bunu hatırlayacak.", "Bundan kaçamam."}
            } : victim.getType() == EntityTypes.NAUTILUS ? new String[][]{
                    {"Kabuk çatladı, güven çatladı.", "Seni karanlık sudan taşıdım.", "Spiral senden uzak dönüyor.", "Eski kabuklar bile acı duyar."}
            } : WaterLifeOceanTypes.isFish(victim) ? new String[][]{
                    {"Küçük yüzgeçler, küçük yalvarış.", "Sadece sürüyü izliyordum.", "Lütfen, pullara dokunma.", "Akıntı zaten yeterince acıtıyor."}
            } : new String[][]{
                    {"Su bunu gördü.", "Denizi kendine düşman etme.", "Bu acı uzağa gider.", "Resif adını fısıldıyor."}
            };
        } else {
            lines = victim.getType() == EntityTypes.ELDER_GUARDIAN ? new String[][]{
                    {"You wound the monument's old voice.", "The deep will remember your hand.", "Honor breaks faster than shell.", "Strike once more and the halls wake."}
            } : victim.getType() == EntityTypes.GUARDIAN ? new String[][]{
                    {"I watched the monument for you.", "The Elder will hear this.", "My eye burns with warning.", "Do not make the prism angry."}
            } : victim.getType() == EntityTypes.DOLPHIN ? new String[][]{
                    {"Why would you hit the song?", "The pod trusted your wake.", "I carried laughter, not war.", "Please stop. The pod is listening."}
            } : victim.getType() == EntityTypes.TURTLE ? new String[][]{
                    {"Slow shell, soft heart. Please.", "My eggs know your shadow now.", "The beach will remember.", "I cannot run from this."}
            } : victim.getType() == EntityTypes.NAUTILUS ? new String[][]{
                    {"Shell cracked, trust cracked.", "I carried you through dark water.", "The spiral turns away from you.", "Even old shells feel pain."}
            } : WaterLifeOceanTypes.isFish(victim) ? new String[][]{
                    {"Tiny fins, tiny plea.", "I was only following the school.", "Please, not the scales.", "The current hurts enough."}
            } : new String[][]{
                    {"The water saw that.", "Do not turn the sea against you.", "That pain travels far.", "The reef whispers your name."}
            };
        }
        String line = lines[0][Math.floorMod(variant, lines[0].length)];
        if (turkish) {
            return honored ? line + " Onurlu kişi, neden?" : feared ? line + " Denizin haklı olduğunu biliyorduk." : line;
        }
        return honored ? line + " Honored one, why?" : feared ? line + " We knew the sea was right." : line;
    }

    /**
     * The speaker addresses the listener by name. Only the dolphin line also names the victim.
     */
    private static String pairedWitnessLine(LivingEntity speaker, LivingEntity listener, LivingEntity victim, int variant, boolean turkish) {
        String victimName = oceanBaseName(victim, turkish);
        String listenerName = oceanBaseName(listener, turkish);
        if (turkish) {
            if (speaker.getType() == EntityTypes.DOLPHIN) {
                return listenerName + ", gördün mü? " + victimName + " için akıntıyı uyar.";
            }
            if (WaterLifeOceanTypes.isMonumentGuardian(speaker)) {
                return listenerName + ", anıt bu darbeyi kaydetti.";
            }
            if (speaker.getType() == EntityTypes.TURTLE) {
                return listenerName + ", bunu sahile kadar taşıma ama unutma.";
            }
            if (speaker.getType() == EntityTypes.NAUTILUS) {
                return listenerName + ", kabuk hattı kapanıyor.";
            }
            return Math.floorMod(variant, 2) == 0 ? listenerName + ", sürüye haber ver." : listenerName + ", suyu sakin tut.";
        }
        if (speaker.getType() == EntityTypes.DOLPHIN) {
            return listenerName + ", did you see it? Warn the current for " + victimName + ".";
        }
        if (WaterLifeOceanTypes.isMonumentGuardian(speaker)) {
            return listenerName + ", the monument has marked this strike.";
        }
        if (speaker.getType() == EntityTypes.TURTLE) {
            return listenerName + ", carry this slowly, but do not forget.";
        }
        if (speaker.getType() == EntityTypes.NAUTILUS) {
            return listenerName + ", the shell line is closing.";
        }
        return Math.floorMod(variant, 2) == 0 ? listenerName + ", tell the school." : listenerName + ", keep the water calm.";
    }

    /**
     * The line is chosen by witness type and variant. Unlike harmedLine, only the honored mood
     * appends a suffix.
     */
    private static String witnessLine(LivingEntity witness, LivingEntity victim, int accord, int variant, boolean turkish) {
        boolean honored = accord >= ELDER_INVITE_ACCORD;
        String victimName = oceanBaseName(victim, turkish);
        String[][] lines;
        if (turkish) {
            lines = WaterLifeOceanTypes.isMonumentGuardian(witness) ? new String[][]{
                    {victimName + " yanından uzak dur.", "Anıt bu darbeyi işaretledi.", "Eski su şiddete karşı akar.", "Yaşlı olanın sabrı inceliyor."}
            } : witness.getType() == EntityTypes.DOLPHIN ? new String[][]{
                    {"Sürüden resife, " + victimName + " yaralı.", "Bu oyun değildi.", "Bunun için şarkı söylemem.", "Akıntı uyarıyı taşısın."}
            } : witness.getType() == EntityTypes.TURTLE ? new String[][]{
                    {"Kabuklar hatırlar.", "Sahil " + victimName + " hakkında duyacak.", "Yavaş öfke de varır.", "Bunu kuma taşıma."}
            } : witness.getType() == EntityTypes.NAUTILUS ? new String[][]{
                    {"Derin spiral yeter diyor.", "Kabuk hattı kapanıyor.", victimName + " bunu hak etmedi.", "Eski akıntılar soğuyor."}
            } : WaterLifeOceanTypes.isFish(witness) ? new String[][]{
                    {"Sürü dağılsın, " + victimName + " kanıyor.", "Yosunun altına saklan.", "Lezzetli görünme.", "Resife söyle. Herkese söyle."}
            } : new String[][]{
                    {"Resif cevap veriyor.", "Zincir başlıyor.", victimName + " görüldü.", "Su her darbeyi taşır."}
            };
        } else {
            lines = WaterLifeOceanTypes.isMonumentGuardian(witness) ? new String[][]{
                    {"Stand away from " + victimName + ".", "The monument marks this strike.", "Old water moves against violence.", "The Elder's patience thins."}
            } : witness.getType() == EntityTypes.DOLPHIN ? new String[][]{
                    {"Pod to reef, " + victimName + " is hurt.", "That was not a game.", "I will not sing for this.", "Current carry the warning."}
            } : witness.getType() == EntityTypes.TURTLE ? new String[][]{
                    {"Shells remember.", "The beach will hear of " + victimName + ".", "Slow anger still arrives.", "Do not bring this to the sand."}
            } : witness.getType() == EntityTypes.NAUTILUS ? new String[][]{
                    {"Deep spiral says enough.", "The shell line closes.", victimName + " did not deserve that.", "Old currents turn cold."}
            } : WaterLifeOceanTypes.isFish(witness) ? new String[][]{
                    {"School scatter, " + victimName + " is bleeding.", "Hide under kelp.", "Do not look tasty.", "Tell the reef. Tell everyone."}
            } : new String[][]{
                    {"The reef answers.", "The chain begins.", victimName + " was seen.", "Water carries every hit."}
            };
        }
        String line = lines[0][Math.floorMod(variant, lines[0].length)];
        if (turkish) {
            return honored ? line + " Onurlu eller bile düşebilir." : line;
        }
        return honored ? line + " Even honored hands can fall." : line;
    }

    /**
     * The first flag picks the helper's opening line, and the second line is its follow-up.
     */
    private static String aidLine(LivingEntity helper, boolean turkish, boolean first) {
        if (turkish) {
            if (WaterLifeOceanTypes.isMonumentGuardian(helper)) {
                return first ? "Onurlu akıntıyı koru." : "Anıt nöbet tutuyor.";
            }
            if (helper.getType() == EntityTypes.DOLPHIN) {
                return first ? "Sürü desteği, nefesini açık tut." : "Kaburgaların altına baloncuk. Hadi.";
            }
            if (helper.getType() == EntityTypes.NAUTILUS) {
                return first ? "Kabuk duvarı, yumuşak gelgit." : "Eski su onu sabit tutuyor.";
            }
            if (helper.getType() == EntityTypes.TURTLE) {
                return first ? "Yavaş kutsama, uzun yaşam." : "Kabuk sabrını paylaşıyor.";
            }
            return first ? "Sürü birlikte, onurlu olana yardım." : "Küçük yüzgeçler, büyük iyilik.";
        }
        if (WaterLifeOceanTypes.isMonumentGuardian(helper)) {
            return first ? "Guard the honored current." : "The monument keeps watch.";
        }
        if (helper.getType() == EntityTypes.DOLPHIN) {
            return first ? "Pod assist, keep them breathing." : "Bubbles under the ribs. Go.";
        }
        if (helper.getType() == EntityTypes.NAUTILUS) {
            return first ? "Shell wall, soft tide." : "Old water holds them steady.";
        }
        if (helper.getType() == EntityTypes.TURTLE) {
            return first ? "Slow blessing, long life." : "The shell shares patience.";
        }
        return first ? "School together, help the honored one." : "Tiny fins, big favor.";
    }

    /**
     * The size word plus base name labels the two halves of a paired exchange.
     */
    private static String oceanSpeaker(ServerPlayer player, LivingEntity entity, boolean big) {
        boolean turkish = usesTurkish(player);
        return (turkish ? (big ? "Büyük " : "Küçük ") : (big ? "Big " : "Small ")) + oceanBaseName(entity, turkish);
    }

    /**
     * Types not listed fall back to a generic ocean-life name.
     */
    private static String oceanBaseName(Entity entity, boolean turkish) {
        EntityType<?> type = entity.getType();
        if (turkish) {
            return type == EntityTypes.COD ? "Morina"
                    : type == EntityTypes.SALMON ? "Somon"
                    : type == EntityTypes.PUFFERFISH ? "Balon Balığı"
                    : type == EntityTypes.TROPICAL_FISH ? "Tropikal Balık"
                    : type == EntityTypes.TURTLE ? "Kaplumbağa"
                    : type == EntityTypes.DOLPHIN ? "Yunus"
                    : type == EntityTypes.NAUTILUS ? "Nautilus"
                    : type == EntityTypes.GUARDIAN ? "Muhafız"
                    : type == EntityTypes.ELDER_GUARDIAN ? "Yaşlı Muhafız"
                    : type == EntityTypes.DROWNED ? "Boğulmuş" : "Okyanus Canlısı";
        }
        return type == EntityTypes.COD ? "Cod"
                : type == EntityTypes.SALMON ? "Salmon"
                : type == EntityTypes.PUFFERFISH ? "Pufferfish"
                : type == EntityTypes.TROPICAL_FISH ? "Tropical Fish"
                : type == EntityTypes.TURTLE ? "Turtle"
                : type == EntityTypes.DOLPHIN ? "Dolphin"
                : type == EntityTypes.NAUTILUS ? "Nautilus"
                : type == EntityTypes.GUARDIAN ? "Guardian"
                : type == EntityTypes.ELDER_GUARDIAN ? "Elder Guardian"
                : type == EntityTypes.DROWNED ? "Drowned" : "Ocean Life";
    }

    /**
     * These colors are what waterDialogueColor later converts for the dialogue payload.
     */
    private static ChatFormatting oceanChatColor(Entity entity) {
        EntityType<?> type = entity.getType();
        if (type == EntityTypes.DOLPHIN) {
            return ChatFormatting.BLUE;
        }
        if (type == EntityTypes.NAUTILUS) {
            return ChatFormatting.LIGHT_PURPLE;
        }
        if (WaterLifeOceanTypes.isMonumentGuardian(entity)) {
            return ChatFormatting.DARK_AQUA;
        }
        return ChatFormatting.GRAY;
    }

    /**
     * Marks up to twelve ocean creatures within 14 blocks, with bubbles for a positive reaction
     * and smoke for a negative one. The sound is played once at the player.
     */
    private static void broadcastOceanReaction(ServerLevel level, ServerPlayer player, boolean positive) {
        AABB area = player.getBoundingBox().inflate(14.0D);
        int count = 0;
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, area,
                other -> other != player && WaterLifeOceanTypes.isOceanCreature(other))) {
            level.sendParticles(positive ? ParticleTypes.BUBBLE : ParticleTypes.SMOKE,
                    entity.getX(), entity.getY() + 0.4D, entity.getZ(), positive ? 4 : 6, 0.25D, 0.2D, 0.25D, 0.02D);
            count++;
            if (count >= 12) {
                break;
            }
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                positive ? SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT : SoundEvents.AMBIENT_UNDERWATER_LOOP_ADDITIONS_ULTRA_RARE,
                SoundSource.PLAYERS, positive ? 0.45F : 0.75F, positive ? 1.25F : 0.70F);
    }

    /**
     * Does nothing for players without the power. The new score is clamped to 0..100. Example: 78
     * + 5 gives 83, which crosses 80 and sends the elder invite.
     */
    private static void addAccord(ServerPlayer player, int amount, Component reason) {
        if (!ModPowers.hasWaterLifePower(player)) {
            return;
        }
        UUID playerId = player.getUUID();
        int previous = getAccord(playerId);
        int accord = Math.max(0, Math.min(100, previous + amount));
        OCEAN_ACCORD.put(playerId, accord);
        Component suffix = reason;
        // The threshold messages fire only on crossing, so staying above 80 or at 0 does not
        // repeat them. The wrath suffix replaces any other suffix.
        if (previous < ELDER_INVITE_ACCORD && accord >= ELDER_INVITE_ACCORD) {
            suffix = Component.translatable("compoundvmod.water_life.overlay.elder_invite")
                    .withStyle(ChatFormatting.DARK_AQUA);
            sendOceanWhisper(player, Component.translatable("compoundvmod.water_life.ocean.elder_invite")
                    .withStyle(ChatFormatting.DARK_AQUA));
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.PLAYERS, 0.35F, 1.35F);
        }
        if (previous > WRATH_ACCORD && accord <= WRATH_ACCORD) {
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, WRATH_DARKNESS_TICKS, 0, false, true, true));
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.AMBIENT_UNDERWATER_LOOP_ADDITIONS_ULTRA_RARE, SoundSource.PLAYERS, 0.8F, 0.65F);
            suffix = Component.translatable("compoundvmod.water_life.overlay.deep_turns").withStyle(ChatFormatting.DARK_RED);
        }
        // The tier message is forced when the previous score was the default 50 and no tier was
        // recorded yet. Without that force, the first stored tier would be filled in silently by
        // updateAccordTier's getOrDefault.
        updateAccordTier(player, accord, previous == STARTING_ACCORD && !ACCORD_TIERS.containsKey(playerId));
        sendAccordOverlay(player, accord, amount, suffix);
        // A zero change skips the creature reaction. The sign picks bubbles or smoke.
        if (amount != 0 && player.level() instanceof ServerLevel level) {
            broadcastOceanReaction(level, player, amount > 0);
        }
    }

    /**
     * +1 accord at most every 40 ticks, and only below the elder threshold.
     */
    private static void rewardGuardianPressure(ServerPlayer player) {
        UUID playerId = player.getUUID();
        if (GUARDIAN_TRUST_COOLDOWNS.containsKey(playerId) || hasElderInvite(player)) {
            return;
        }
        addAccord(player, 1, Component.translatable("compoundvmod.water_life.overlay.guardian_pressure")
                .withStyle(ChatFormatting.AQUA));
        GUARDIAN_TRUST_COOLDOWNS.put(playerId, PASSIVE_INTERVAL_TICKS * 2);
    }

    /**
     * Ability damage that would hit a monument guardian while the player is honored triggers
     * betrayal instead and deals no damage.
     */
    private static void hurtWithWaterLife(ServerPlayer player, ServerLevel level, LivingEntity target, float damage) {
        if (hasElderInvite(player) && WaterLifeOceanTypes.isMonumentGuardian(target)) {
            breakOceanAccord(level, player);
            return;
        }
        target.hurtServer(level, player.damageSources().source(ModDamageTypes.WATER_LIFE, player), damage);
    }

    /**
     * Sets the score to 10 directly rather than through addAccord, so no elder or wrath transition
     * fires. The forced tier update announces tier 0, and the overlay shows a fixed delta of -70,
     * which makes it red.
     */
    private static void breakOceanAccord(ServerLevel level, ServerPlayer player) {
        OCEAN_ACCORD.put(player.getUUID(), BETRAYAL_ACCORD);
        WRATH_FORGIVENESS.remove(player.getUUID());
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, WRATH_DARKNESS_TICKS, 0, false, true, true));
        updateAccordTier(player, BETRAYAL_ACCORD, true);
        sendAccordOverlay(player, BETRAYAL_ACCORD, -70,
                Component.translatable("compoundvmod.water_life.overlay.elder_rejects_betrayal").withStyle(ChatFormatting.DARK_AQUA));
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.PLAYERS, 0.6F, 0.65F);
        broadcastOceanReaction(level, player, true);
        angerOceanCreatures(level, player);
    }

    /**
     * Every ocean creature within the 24-block inflation swims at the player, hostiles faster (1.7
     * against 1.3). Hostile mobs are given the player as their target.
     */
    private static void angerOceanCreatures(ServerLevel level, ServerPlayer player) {
        AABB area = player.getBoundingBox().inflate(24.0D);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, area,
                other -> other != player && WaterLifeOceanTypes.isOceanCreature(other))) {
            moveSeaCreatureToward(entity, player, WaterLifeOceanTypes.isOceanHostile(entity) ? 1.7D : 1.3D, true);
            if (entity instanceof Mob mob && WaterLifeOceanTypes.isOceanHostile(entity)) {
                mob.setTarget(player);
            }
        }
    }

    /**
     * Quiets every ocean hostile mob within the 24-block inflation; called each tick while an
     * honored player is in water.
     */
    private static void calmElderAllies(ServerLevel level, ServerPlayer player) {
        AABB area = player.getBoundingBox().inflate(24.0D);
        for (Mob mob : level.getEntitiesOfClass(Mob.class, area, entity -> WaterLifeOceanTypes.isOceanHostile(entity))) {
            quietElderAlly(mob, player);
        }
    }

    /**
     * Drops the target and stops pathing. Within 5 blocks (25 squared) the mob's velocity is also
     * damped to 55% and nudged 0.045 away from the player.
     */
    private static void quietElderAlly(Mob mob, ServerPlayer player) {
        mob.setTarget(null);
        mob.setAggressive(false);
        mob.getNavigation().stop();
        Vec3 away = mob.position().subtract(player.position());
        if (away.lengthSqr() > 0.01D && mob.distanceToSqr(player) < 25.0D) {
            mob.setDeltaMovement(mob.getDeltaMovement().scale(0.55D).add(away.normalize().scale(0.045D)));
            mob.hurtMarked = true;
        }
    }

    /**
     * Clears the target only if it is the rider, so the mount keeps any other target while its
     * aggression flag and pathing are reset.
     */
    private static void clearMountAggression(Entity mount, ServerPlayer rider) {
        if (!(mount instanceof Mob mob)) {
            return;
        }
        if (mob.getTarget() == rider) {
            mob.setTarget(null);
        }
        mob.setAggressive(false);
        mob.getNavigation().stop();
    }

    /**
     * With force false and no stored tier, getOrDefault returns the new tier itself, so the call
     * stores nothing and shows nothing. Example: a tier change from 1 to 2 at 65 accord updates
     * the map and shows the message.
     */
    private static void updateAccordTier(ServerPlayer player, int accord, boolean force) {
        int tier = accordTier(accord);
        UUID playerId = player.getUUID();
        if (!force && ACCORD_TIERS.getOrDefault(playerId, tier) == tier) {
            return;
        }
        ACCORD_TIERS.put(playerId, tier);
        String label = switch (tier) {
            case -1 -> "compoundvmod.water_life.tier.marked_by_deep";
            case 1 -> "compoundvmod.water_life.tier.trusted_current";
            case 2 -> "compoundvmod.water_life.tier.reef_kin";
            case 3 -> "compoundvmod.water_life.tier.monument_called";
            default -> "compoundvmod.water_life.tier.unproven_tide";
        };
        ChatFormatting color = tier < 0 ? ChatFormatting.DARK_RED : tier > 0 ? ChatFormatting.AQUA : ChatFormatting.GRAY;
        player.sendSystemMessage(Component.translatable("compoundvmod.water_life.overlay.ocean_bond",
                Component.translatable(label)).withStyle(color), true);
    }

    /**
     * Ranges: 80 and up give tier 3; 65 to 79 give 2; 50 to 64 give 1; 1 to 49 give 0; 0 or less
     * gives -1.
     */
    private static int accordTier(int accord) {
        if (accord >= ELDER_INVITE_ACCORD) {
            return 3;
        }
        if (accord >= 65) {
            return 2;
        }
        if (accord >= STARTING_ACCORD) {
            return 1;
        }
        if (accord <= WRATH_ACCORD) {
            return -1;
        }
        return 0;
    }

    private static boolean isOceanWrath(UUID playerId) {
        return getAccord(playerId) <= WRATH_ACCORD;
    }

    private static boolean hasElderInvite(ServerPlayer player) {
        return getAccord(player.getUUID()) >= ELDER_INVITE_ACCORD;
    }

    /**
     * Branch order matters: fish are checked before protected animals and drowned before other
     * hostiles. Other hostile kills give +8 only below the elder threshold. Example: from 50,
     * killing two protected animals leaves 50 - 18 - 18 = 14.
     */
    private static void applyOceanKillReputation(ServerPlayer player, LivingEntity target) {
        if (WaterLifeOceanTypes.isFish(target)) {
            addAccord(player, -10, Component.translatable("compoundvmod.water_life.overlay.fish_slain").withStyle(ChatFormatting.RED));
        } else if (WaterLifeOceanTypes.isProtectedOceanAnimal(target)) {
            addAccord(player, -18, Component.translatable("compoundvmod.water_life.overlay.protected_life_slain").withStyle(ChatFormatting.RED));
        } else if (target.getType() == EntityTypes.DROWNED) {
            addAccord(player, 6, Component.translatable("compoundvmod.water_life.overlay.drowned_silenced").withStyle(ChatFormatting.AQUA));
            broadcastDrownedPraise(player, target);
        } else if (WaterLifeOceanTypes.isOceanHostile(target) && !hasElderInvite(player)) {
            addAccord(player, 8, Component.translatable("compoundvmod.water_life.overlay.monument_threat_ended").withStyle(ChatFormatting.AQUA));
        }
    }

    /**
     * Players with no stored score read as 50 without anything being written.
     */
    private static int getAccord(UUID playerId) {
        return OCEAN_ACCORD.getOrDefault(playerId, STARTING_ACCORD);
    }

    private static void sendAccordOverlay(ServerPlayer player, int accord, int delta) {
        sendAccordOverlay(player, accord, delta, Component.empty());
    }

    /**
     * Green for zero or positive changes and red for negative ones. Example: 73 shows "73/100" and
     * a bar with seven of ten segments filled.
     */
    private static void sendAccordOverlay(ServerPlayer player, int accord, int delta, Component suffix) {
        ChatFormatting color = delta >= 0 ? ChatFormatting.GREEN : ChatFormatting.RED;
        MutableComponent message = Component.translatable("compoundvmod.water_life.overlay.ocean_accord")
                .withStyle(ChatFormatting.AQUA)
                .append(Component.literal(" "))
                .append(Component.literal(accord + "/100").withStyle(color))
                .append(Component.literal(" "))
                .append(styledAccordBar(accord, color))
                .append(spacedSuffix(suffix));
        player.sendSystemMessage(message, true);
    }

    /**
     * A null or blank suffix adds nothing, so empty reasons leave no trailing dash.
     */
    private static Component spacedSuffix(Component suffix) {
        if (suffix == null || suffix.getString().isBlank()) {
            return Component.empty();
        }
        return Component.literal(" - ").append(suffix);
    }

    /**
     * Each segment stands for ten points, rounded down: 100 fills all ten and 9 fills none. The
     * clamp keeps out-of-range values inside the bar.
     */
    private static MutableComponent styledAccordBar(int accord, ChatFormatting color) {
        int filled = Math.max(0, Math.min(10, accord / 10));
        MutableComponent bar = Component.literal("[").withStyle(ChatFormatting.DARK_AQUA);
        for (int i = 0; i < 10; i++) {
            bar.append(Component.literal(i < filled ? "|" : ".")
                    .withStyle(i < filled ? color : ChatFormatting.DARK_GRAY));
        }
        return bar.append(Component.literal("]").withStyle(ChatFormatting.DARK_AQUA));
    }

    /**
     * Mobs path toward the player, and hostile mobs without a target take the player when
     * aggressive is set. Every entity also gets a velocity nudge of 0.08 times speed. Example:
     * speed 1.55 adds 0.124 toward the player on top of 70% of its current velocity.
     */
    private static void moveSeaCreatureToward(LivingEntity entity, ServerPlayer player, double speed, boolean aggressive) {
        if (entity instanceof Mob mob) {
            mob.getNavigation().moveTo(player, speed);
            if (aggressive && mob.getTarget() == null && WaterLifeOceanTypes.isOceanHostile(entity)) {
                mob.setTarget(player);
            }
        }

        Vec3 attackVector = player.position().subtract(entity.position());
        if (attackVector.lengthSqr() > 0.01D) {
            entity.setDeltaMovement(entity.getDeltaMovement().scale(0.7D)
                    .add(attackVector.normalize().scale(0.08D * speed)));
            entity.hurtMarked = true;
        }
    }

    /**
     * Cod and salmon items are the accepted feeding items.
     */
    private static boolean isDolphinFood(ItemStack stack) {
        return stack.is(Items.COD) || stack.is(Items.SALMON);
    }
}
