/*
 * Runs a radioactive power for players on the server, keeping each player's charge (0 to 100),
 * ability cooldowns, message throttles and colour variant in static maps keyed by UUID. The
 * registered callbacks feed it: every level tick refreshes timers, passive charge gain and decay,
 * buffs and the HUD packet, while the damage hook turns hits taken or dealt into charge. Punch and
 * pulse are resolved here, while gather, blast and overload are handed to RadiationDischarge,
 * which calls back into the package-level helpers for cooldowns, charge spending, area damage and
 * overlays. All per-player state is dropped by clear on disconnect, on respawn, and on any tick
 * where the player lacks the power or is a spectator.
 */
package net.lorvaren.compoundvmod.power;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.combat.PowerFeedback;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.network.RadioactiveSyncPayload;
import net.lorvaren.compoundvmod.progression.GenericNodePerks;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder; every map below is shared by all levels and is read and written from the
 * server tick and event callbacks.
 */
public final class RadioactivePowerHandler {
	private static final int MAX_CHARGE = 100;
	/**
	 * Ticks between passive charge gains; at 40 ticks a wounded player gains one point roughly
	 * every two seconds.
	 */
	private static final int PASSIVE_CHARGE_INTERVAL = 40;
	/**
	 * Ticks between decay checks; one point is lost per interval only while the player is at full
	 * health.
	 */
	private static final int CHARGE_DECAY_INTERVAL = 180;

	private static final int PUNCH_COOLDOWN_TICKS = 60;
	private static final int PULSE_COOLDOWN_TICKS = 160;
	private static final int OVERLOAD_COOLDOWN_TICKS = 1100;
	private static final int FAIL_SOUND_THROTTLE_TICKS = 12;
	private static final int OVERLAY_THROTTLE_TICKS = 8;
	/**
	 * Left package-visible so other classes in this package can read it.
	 */
	static final int OVERLOAD_MIN_CHARGE = 85;
	static final double OVERLOAD_RANGE = 22.0D;
	private static final int VARIANT_GREEN = 0;
	private static final int VARIANT_GOLDEN = 1;

	private static final double LOOK_RANGE = 5.5D;
	/**
	 * Squared ranges are precomputed so the entity filters can compare against distanceToSqr
	 * without a square root.
	 */
	private static final double LOOK_RANGE_SQR = LOOK_RANGE * LOOK_RANGE;
	private static final double PULSE_RANGE = 8.5D;
	private static final double PULSE_RANGE_SQR = PULSE_RANGE * PULSE_RANGE;

	private static final double OVERLOAD_RANGE_SQR = OVERLOAD_RANGE * OVERLOAD_RANGE;

	/**
	 * Missing keys read as zero charge; stored values are always clamped to 0..MAX_CHARGE by
	 * setCharge.
	 */
	private static final Map<UUID, Integer> CHARGE = new HashMap<>();
	/**
	 * Countdown timers that start at their interval when a player has no entry yet.
	 */
	private static final Map<UUID, Integer> PASSIVE_TIMERS = new HashMap<>();
	private static final Map<UUID, Integer> DECAY_TIMERS = new HashMap<>();
	/**
	 * Remaining cooldown ticks per ability; entries are decremented each tick and removed once
	 * they reach zero.
	 */
	private static final Map<UUID, Integer> PUNCH_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, Integer> PULSE_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, Integer> BLAST_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, Integer> OVERLOAD_COOLDOWNS = new HashMap<>();
	/**
	 * Game times of the last fail sound and the last throttled overlay, used to rate-limit
	 * feedback.
	 */
	private static final Map<UUID, Long> LAST_FAIL_SOUND_TICK = new HashMap<>();
	private static final Map<UUID, Long> LAST_OVERLAY_TICK = new HashMap<>();
	/**
	 * Stores 0 for green or 1 for golden; absent means green.
	 */
	private static final Map<UUID, Integer> VARIANTS = new HashMap<>();
	/**
	 * Built once at class load: every V power effect plus ink form, the set removed when a V strip
	 * lands.
	 */
	private static final List<Holder<MobEffect>> STRIPPABLE_V_EFFECTS = Stream
		.concat(ModEffects.vPowerEffects().stream(), Stream.of(ModEffects.INK_FORM))
		.toList();

	private RadioactivePowerHandler() {
	}

	/**
	 * Must be called once during mod setup; without it no ticking, charge gain or cleanup happens.
	 */
	public static void register() {
		ServerTickEvents.END_LEVEL_TICK.register(RadioactivePowerHandler::tickLevel);
		// Both disconnect and respawn clear state so a new entity never inherits charge or
		// cooldowns.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clear(handler.player));
		ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
			clear(oldPlayer);
			clear(newPlayer);
		});
		ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
			if (entity instanceof ServerPlayer player && ModPowers.hasRadioactivePower(player)) {
				// Charge gained when hit is round(amount * 1.25) clamped to 3..14; for example 4
				// damage gives 5, and 20 damage gives 25, capped to 14.
				addCharge(player, Math.max(3, Math.min(14, Math.round(amount * 1.25F))));
				// Projectiles are absorbed entirely and add extra charge
				if (source.is(DamageTypeTags.IS_PROJECTILE)) {
					addCharge(player, 8);
					player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.6F, 0.7F);
					// Returning false cancels the damage, so a projectile hit grants charge
					// without hurting the player, and the attacker bonus below is skipped.
					return false;
				}
			}
			Entity attackerEntity = source.getEntity();
			if (attackerEntity instanceof ServerPlayer attacker && ModPowers.hasRadioactivePower(attacker)) {
				// An attacker with the power gains round(amount * 0.85) clamped to 2..10, so 6
				// damage dealt yields 5 charge.
				addCharge(attacker, Math.max(2, Math.min(10, Math.round(amount * 0.85F))));
			}
			return true;
		});
	}

	/**
	 * Hits the entity under the crosshair within LOOK_RANGE, scaling damage, knockback and
	 * suppression by the charge read before it is spent.
	 */
	public static void radioactivePunch(ServerPlayer player) {
		UUID id = player.getUUID();
		if (!canUseRadioactive(player) || isCoolingDown(PUNCH_COOLDOWNS, player, "compoundvmod.radioactive.punch.cooldown")) {
			return;
		}
		ServerLevel level = player.level();
		LivingEntity target = findLookedAtTarget(player, LOOK_RANGE, LOOK_RANGE_SQR);
		if (target == null) {
			// With no target the player only hears the throttled fail sound, and no cooldown or
			// charge is spent.
			fail(player);
			return;
		}
		int charge = charge(player);
		// Base damage is 8 plus charge/10 capped at 10 extra, before perk scaling; at 50 charge
		// that is 8 + 5 = 13.
		float damage = GenericNodePerks.scaleDamage(player, "effect.compoundvmod.radioactive", 8.0F + Math.min(10.0F, charge / 10.0F));
		target.hurtServer(level, player.damageSources().playerAttack(player), damage);
		Vec3 knockback = target.position().subtract(player.position());
		// A tiny offset would normalize to an unstable direction, so knockback is skipped when the
		// two positions nearly coincide.
		if (knockback.lengthSqr() > 0.0001D) {
			// Keeps a quarter of the old motion, adds a horizontal push of 1.55 + charge/95 and a
			// fixed upward lift of 0.38.
			target.setDeltaMovement(target.getDeltaMovement().scale(0.25D).add(knockback.normalize().scale(1.55D + charge / 95.0D)).add(0.0D, 0.38D, 0.0D));
		}
		if (isVPowered(target)) {
			suppressTarget(player, target, 120 + charge);
		}
		// Cost is 4 + charge/14 capped at 14; at 50 charge that is 4 + 3 = 7 points.
		spendCharge(player, Math.min(14, 4 + charge / 14));
		PUNCH_COOLDOWNS.put(id, GenericNodePerks.scaleCooldown(player, "effect.compoundvmod.radioactive", PUNCH_COOLDOWN_TICKS));
		Vec3 impact = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
		burst(level, impact, 30, 0.55D);
		RadiationDischarge.burst(player, 2, impact, 1.6F);
		PowerFeedback.impact(level, impact, 10.0F, 0.35F, -1.5F);
		level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.55F, 1.55F);
		// charge(player) is read again here, so the message shows the value left after spending.
		sendOverlay(player, Component.translatable("compoundvmod.radioactive.punch.hit", target.getDisplayName(), charge(player)));
	}

	/**
	 * Damages, pushes and weakens every living entity within PULSE_RANGE of the player, then pays
	 * a cost based on how many were hit.
	 */
	public static void radiationPulse(ServerPlayer player) {
		UUID id = player.getUUID();
		if (!canUseRadioactive(player) || isCoolingDown(PULSE_COOLDOWNS, player, "compoundvmod.radioactive.pulse.cooldown")) {
			return;
		}
		ServerLevel level = player.level();
		// Charge is captured once, so every target takes the same damage even though spending
		// happens after the loop.
		int charge = charge(player);
		int affected = 0;
		AABB area = player.getBoundingBox().inflate(PULSE_RANGE);
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, candidate -> candidate != player
				&& candidate.isAlive()
				&& !candidate.isSpectator()
				&& player.distanceToSqr(candidate) <= PULSE_RANGE_SQR)) {
			// At 90 charge this is 5.5 + 5 = 10.5 damage per target.
			float damage = 5.5F + charge / 18.0F;
			target.hurtServer(level, player.damageSources().indirectMagic(player, player), damage);
			pushAway(player.position(), target, 1.05D + charge / 115.0D, 0.32D);
			target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 140, isBossLike(target) ? 0 : 1, false, true, true));
			target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 0, false, true, true));
			if (isVPowered(target)) {
				suppressTarget(player, target, 140 + charge);
			}
			affected++;
		}
		// Cost is 5 + targets hit, capped at 16; hitting no one still costs 5, and hitting 3 costs
		// 8.
		spendCharge(player, Math.min(16, 5 + affected));
		PULSE_COOLDOWNS.put(id, GenericNodePerks.scaleCooldown(player, "effect.compoundvmod.radioactive", PULSE_COOLDOWN_TICKS));
		Vec3 center = player.position().add(0.0D, 0.75D, 0.0D);
		ring(level, center, 60, 1.65D);
		RadiationDischarge.burst(player, 0, center, (float) PULSE_RANGE);
		PowerFeedback.impact(level, center, 12.5F, 0.4F, 2.0F);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.75F, 0.8F);
		sendOverlay(player, Component.translatable("compoundvmod.radioactive.pulse.hit", affected, charge(player)));
	}

	public static void startGather(ServerPlayer player) {
		RadiationDischarge.startGather(player);
	}

	public static void releaseGather(ServerPlayer player) {
		RadiationDischarge.release(player);
	}

	/**
	 * Only checks the usage gate here; charge and cooldown checks are up to RadiationDischarge.
	 */
	public static void nuclearOverload(ServerPlayer player) {
		if (!canUseRadioactive(player)) {
			return;
		}
		RadiationDischarge.startOverload(player);
	}

	/**
	 * Despite its name, toggles between the green and golden variants, then pushes the HUD and an
	 * overlay naming the new variant.
	 */
	public static void status(ServerPlayer player) {
		if (!ModPowers.hasRadioactivePower(player)) {
			return;
		}
		int next = variant(player) == VARIANT_GOLDEN ? VARIANT_GREEN : VARIANT_GOLDEN;
		VARIANTS.put(player.getUUID(), next);
		syncHud(player);
		sendOverlay(
			player,
			Component.translatable(
				"compoundvmod.radioactive.variant_switched",
				Component.translatable(variantTranslationKey(next)),
				charge(player)
			)
		);
	}

	public static int charge(ServerPlayer player) {
		return CHARGE.getOrDefault(player.getUUID(), 0);
	}

	/**
	 * Null-tolerant so disconnect and respawn callbacks can pass whatever player they receive;
	 * also resets RadiationDischarge for the player.
	 */
	public static void clear(ServerPlayer player) {
		if (player == null) {
			return;
		}
		UUID id = player.getUUID();
		RadiationDischarge.clear(player);
		CHARGE.remove(id);
		PASSIVE_TIMERS.remove(id);
		DECAY_TIMERS.remove(id);
		PUNCH_COOLDOWNS.remove(id);
		PULSE_COOLDOWNS.remove(id);
		BLAST_COOLDOWNS.remove(id);
		OVERLOAD_COOLDOWNS.remove(id);
		LAST_FAIL_SOUND_TICK.remove(id);
		LAST_OVERLAY_TICK.remove(id);
		VARIANTS.remove(id);
	}

	/**
	 * Runs once per level at the end of each tick, so each player is processed only by the level
	 * they are in.
	 */
	private static void tickLevel(ServerLevel level) {
		for (ServerPlayer player : level.players()) {
			if (!ModPowers.hasRadioactivePower(player) || player.isSpectator()) {
				// Clearing here means losing the power or switching to spectator wipes charge and
				// cooldowns at once.
				clear(player);
				continue;
			}
			UUID id = player.getUUID();
			tickCooldown(PUNCH_COOLDOWNS, id);
			tickCooldown(PULSE_COOLDOWNS, id);
			tickCooldown(BLAST_COOLDOWNS, id);
			tickCooldown(OVERLOAD_COOLDOWNS, id);
			// Cooldowns are ticked before RadiationDischarge.tick, so anything it checks sees this
			// tick's reduced values.
			RadiationDischarge.tick(player);

			int passive = PASSIVE_TIMERS.getOrDefault(id, PASSIVE_CHARGE_INTERVAL) - 1;
			if (passive <= 0) {
				PASSIVE_TIMERS.put(id, PASSIVE_CHARGE_INTERVAL);
				// A wounded player gains a point every interval; at full health the gain only
				// happens when tickCount is even.
				if (player.getHealth() < player.getMaxHealth() || player.tickCount % 2 == 0) {
					addCharge(player, 1);
				}
			} else {
				PASSIVE_TIMERS.put(id, passive);
			}

			int decay = DECAY_TIMERS.getOrDefault(id, CHARGE_DECAY_INTERVAL) - 1;
			if (decay <= 0) {
				DECAY_TIMERS.put(id, CHARGE_DECAY_INTERVAL);
				// Decay is only applied at full health, so a hurt player keeps the charge they
				// built.
				if (charge(player) > 0 && player.getHealth() >= player.getMaxHealth()) {
					spendCharge(player, 1);
				}
			} else {
				DECAY_TIMERS.put(id, decay);
			}

			if (charge(player) >= 80 && player.tickCount % 20 == 0) {
				level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1.0D, player.getZ(), 6, 0.35D, 0.55D, 0.35D, 0.03D);
			}

			// Buffs last 60 ticks but are reapplied every tick, so they never run out while the
			// power is held; resistance goes to level III at 70 charge, strength to level II at
			// 85.
			player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 60, charge(player) >= 70 ? 2 : 1, false, false, false));
			player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 60, charge(player) >= 85 ? 1 : 0, false, false, false));
			// Fire resistance is only granted from 90 charge upwards.
			if (charge(player) >= 90) {
				player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 60, 0, false, false, false));
			}
			// HUD updates are sent every fourth tick normally, and every tick while a discharge is
			// in progress.
			if (player.tickCount % 4 == 0 || RadiationDischarge.busy(player)) {
				syncHud(player);
			}
		}
	}

	/**
	 * Same gates as canUseRadioactive but sends no block notices, for checks that must stay quiet.
	 */
	static boolean canFinishOverload(ServerPlayer player) {
		return player != null
			&& ModPowers.hasRadioactivePower(player)
			&& !player.isSpectator()
			&& !InkPowerHandler.blocksPowers(player)
			&& !PowerSuppressionHandler.isSuppressed(player);
	}

	private static void syncHud(ServerPlayer player) {
		// Skips players whose client cannot receive the payload.
		if (!ServerPlayNetworking.canSend(player, RadioactiveSyncPayload.TYPE)) {
			return;
		}
		// The golden variant is encoded by adding 200 to the charge value
		int encodedCharge = charge(player) + (variant(player) == VARIANT_GOLDEN ? 200 : 0);
		// The three values from RadiationDischarge.hud are sent in order as the last three payload
		// fields.
		int[] discharge = RadiationDischarge.hud(player);
		ServerPlayNetworking.send(
			player,
			new RadioactiveSyncPayload(
				encodedCharge,
				BLAST_COOLDOWNS.getOrDefault(player.getUUID(), 0),
				OVERLOAD_COOLDOWNS.getOrDefault(player.getUUID(), 0),
				discharge[0],
				discharge[1],
				discharge[2]
			)
		);
	}

	/**
	 * Reports true and shows a throttled remaining-time overlay while the blast cooldown has ticks
	 * left.
	 */
	static boolean blastCoolingDown(ServerPlayer player) {
		return isCoolingDown(BLAST_COOLDOWNS, player, "compoundvmod.radioactive.blast.cooldown");
	}

	static boolean overloadCoolingDown(ServerPlayer player) {
		return isCoolingDown(OVERLOAD_COOLDOWNS, player, "compoundvmod.radioactive.overload.cooldown");
	}

	/**
	 * The given tick count is passed through the player's perk cooldown scaling before being
	 * stored.
	 */
	static void startBlastCooldown(ServerPlayer player, int ticks) {
		BLAST_COOLDOWNS.put(player.getUUID(), GenericNodePerks.scaleCooldown(player, "effect.compoundvmod.radioactive", ticks));
	}

	static void startOverloadCooldown(ServerPlayer player) {
		OVERLOAD_COOLDOWNS.put(player.getUUID(), GenericNodePerks.scaleCooldown(player, "effect.compoundvmod.radioactive", OVERLOAD_COOLDOWN_TICKS));
	}

	static boolean golden(ServerPlayer player) {
		return variant(player) == VARIANT_GOLDEN;
	}

	/**
	 * Package entry point for overlay text; goes through the throttle, so frequent calls show at
	 * most one message per eight ticks.
	 */
	static void overlay(ServerPlayer player, Component message) {
		sendOverlayThrottled(player, message);
	}

	/**
	 * Hits everything within OVERLOAD_RANGE of a point 0.95 above the player's feet, with 10 base
	 * damage, 240 suppression ticks and 1.85 push; returns the number hit.
	 */
	static int overloadArea(ServerPlayer player) {
		return damageArea(player, player.position().add(0.0D, 0.95D, 0.0D), OVERLOAD_RANGE, OVERLOAD_RANGE_SQR, 10.0F, 240, 1.85D);
	}

	/**
	 * Applies one beam hit: damage, push along the given direction, debuffs, suppression and an
	 * optional V strip.
	 */
	static void irradiate(ServerPlayer source, LivingEntity target, float damage, Vec3 direction, double push, boolean stripV, int suppressionTicks) {
		ServerLevel level = source.level();
		if (isBossLike(target)) {
			// Entities with 80 or more max health take 45% damage, so a 20 damage beam becomes 9.
			damage *= 0.45F;
		}
		if (target instanceof ServerPlayer targetPlayer && TelekinesisPowerHandler.reflectRadioactiveBeam(targetPlayer, source, damage)) {
			// If telekinesis reflects the beam, the target takes none of the damage, push or
			// effects.
			return;
		}
		target.hurtServer(level, source.damageSources().indirectMagic(source, source), damage);
		target.setDeltaMovement(target.getDeltaMovement().scale(0.25D).add(direction.scale(push)).add(0.0D, 0.28D, 0.0D));
		// Flags the entity so the new motion is sent to clients.
		target.hurtMarked = true;
		target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 180, isBossLike(target) ? 0 : 2, false, true, true));
		target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 140, isBossLike(target) ? 0 : 1, false, true, true));
		target.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 100, 1, false, true, true));
		if (isVPowered(target)) {
			// Boss-like targets get a third of the suppression time, so 240 ticks becomes 80.
			suppressTarget(source, target, isBossLike(target) ? suppressionTicks / 3 : suppressionTicks);
			if (stripV && !isBossLike(target)) {
				stripVFromTarget(source, target);
			}
		}
	}

	/**
	 * Damage falls off with the square root of distance from center: base - sqrt(d) * 0.55,
	 * floored at 2.
	 */
	private static int damageArea(ServerPlayer player, Vec3 center, double range, double rangeSqr, float baseDamage, int suppressionTicks, double push) {
		ServerLevel level = player.level();
		int affected = 0;
		AABB area = new AABB(center, center).inflate(range);
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, candidate -> candidate != player
				&& candidate.isAlive()
				&& !candidate.isSpectator()
				&& candidate.position().distanceToSqr(center) <= rangeSqr)) {
			// For a target 16 blocks away sqrt(16) = 4, so 10 base gives 10 - 2.2 = 7.8 damage, or
			// 3.51 on a boss-like target.
			double distance = Math.sqrt(Math.max(0.01D, target.position().distanceTo(center)));
			float damage = Math.max(2.0F, baseDamage - (float) distance * 0.55F);
			if (isBossLike(target)) {
				damage *= 0.45F;
			}
			target.hurtServer(level, player.damageSources().indirectMagic(player, player), damage);
			// Pushes outward from the blast center rather than from the player.
			pushAway(center, target, push, 0.32D);
			target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 160, isBossLike(target) ? 0 : 2, false, true, true));
			target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 120, isBossLike(target) ? 0 : 1, false, true, true));
			target.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 80, 1, false, true, true));
			if (isVPowered(target)) {
				suppressTarget(player, target, isBossLike(target) ? suppressionTicks / 3 : suppressionTicks);
			}
			affected++;
		}
		return affected;
	}

	/**
	 * Removes every strippable V effect the target has and returns how many were removed; with
	 * none removed it sends no messages and grants no charge.
	 */
	private static int stripVFromTarget(ServerPlayer source, LivingEntity target) {
		int removed = 0;
		for (Holder<MobEffect> effect : STRIPPABLE_V_EFFECTS) {
			if (target.hasEffect(effect)) {
				target.removeEffect(effect);
				removed++;
			}
		}
		if (removed <= 0) {
			return 0;
		}
		if (target instanceof ServerPlayer targetPlayer) {
			// Active toggles of other powers are switched off too, as the effects they rely on are
			// gone.
			stopActiveVChannels(targetPlayer);
			if (targetPlayer != source) {
				targetPlayer.sendSystemMessage(Component.translatable("compoundvmod.radioactive.v_stripped_victim", source.getDisplayName()).copy().withStyle(ChatFormatting.DARK_GREEN), true);
			}
		}
		source.sendSystemMessage(Component.translatable("compoundvmod.radioactive.v_stripped_target", target.getDisplayName(), removed).copy().withStyle(ChatFormatting.GREEN), true);
		// The source gains 12 plus 10 per removed effect, so stripping 2 effects gives 32 charge.
		addCharge(source, 12 + removed * 10);
		burst(source.level(), target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D), 44, 0.85D);
		return removed;
	}

	private static void stopActiveVChannels(ServerPlayer player) {
		SpeedsterPowerHandler.setBoosting(player, false);
		RegenarationPowerHandler.setRegenerating(player, false);
		TelekinesisPowerHandler.setActive(player, false);
		BloodControlPowerHandler.setActive(player, false);
		HeatVisionPowerHandler.setActive(player, false);
		StarlightPowerHandler.stopCharge(player);
	}

	/**
	 * Players are suppressed for at least 20 ticks through PowerSuppressionHandler; other entities
	 * get weakness III and slowness II for at least 40 ticks instead.
	 */
	private static void suppressTarget(ServerPlayer source, LivingEntity target, int ticks) {
		if (target instanceof ServerPlayer targetPlayer) {
			PowerSuppressionHandler.suppress(targetPlayer, Math.max(20, ticks));
			// A player hitting themself gets no notice.
			if (targetPlayer != source) {
				targetPlayer.sendSystemMessage(Component.translatable("compoundvmod.radioactive.suppressed_by", source.getDisplayName()).copy().withStyle(ChatFormatting.DARK_GREEN), true);
			}
		} else {
			target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, Math.max(40, ticks), 2, false, true, true));
			target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, Math.max(40, ticks), 1, false, true, true));
		}
	}

	/**
	 * Unlike canFinishOverload, tells the player which system is blocking them before returning
	 * false.
	 */
	static boolean canUseRadioactive(ServerPlayer player) {
		if (!ModPowers.hasRadioactivePower(player) || player.isSpectator()) {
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

	private static boolean isVPowered(LivingEntity target) {
		return ModEffects.hasVPower(target);
	}

	/**
	 * Picks the entity closest to the look ray by projecting each candidate's body center onto it.
	 */
	private static LivingEntity findLookedAtTarget(ServerPlayer player, double range, double rangeSqr) {
		ServerLevel level = player.level();
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle().normalize();
		AABB search = player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.4D);
		LivingEntity best = null;
		double bestScore = Double.MAX_VALUE;
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, search, candidate -> candidate != player
				&& candidate.isAlive()
				&& !candidate.isSpectator()
				&& player.distanceToSqr(candidate) <= rangeSqr)) {
			Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
			Vec3 toTarget = center.subtract(eye);
			// along is the distance along the look ray; candidates behind the eye or past range
			// are skipped.
			double along = toTarget.dot(look);
			if (along < 0.0D || along > range) {
				continue;
			}
			Vec3 closest = eye.add(look.scale(along));
			double miss = center.distanceToSqr(closest);
			// Hit tolerance is the target width plus 0.45, never below 0.75, so a 0.6-wide mob
			// allows a 1.05 miss.
			double allowance = Math.max(0.75D, target.getBbWidth() + 0.45D);
			if (miss <= allowance * allowance && player.hasLineOfSight(target)) {
				// Prefer targets that are close and near the centre of the view line
				double score = along + miss * 4.0D;
				if (score < bestScore) {
					bestScore = score;
					best = target;
				}
			}
		}
		return best;
	}

	private static boolean isBossLike(LivingEntity target) {
		// Maximum health of 80 or more marks a target as boss-like for reduced damage, debuffs and
		// suppression.
		return target.getMaxHealth() >= 80.0F;
	}

	private static void pushAway(Vec3 center, LivingEntity target, double strength, double yBoost) {
		Vec3 away = target.position().subtract(center);
		// When the target sits on the center there is no direction to push, so it is sent straight
		// up.
		if (away.lengthSqr() < 0.0001D) {
			away = new Vec3(0.0D, 1.0D, 0.0D);
		}
		target.setDeltaMovement(target.getDeltaMovement().scale(0.35D).add(away.normalize().scale(strength)).add(0.0D, yBoost, 0.0D));
	}

	private static void addCharge(ServerPlayer player, int amount) {
		// Charge is only gained while the player holds the power; zero or negative amounts are
		// ignored.
		if (player == null || amount <= 0 || !ModPowers.hasRadioactivePower(player)) {
			return;
		}
		setCharge(player, Math.min(MAX_CHARGE, charge(player) + amount));
	}

	/**
	 * Unlike addCharge, does not check whether the player holds the power.
	 */
	static void spendCharge(ServerPlayer player, int amount) {
		if (amount <= 0) {
			return;
		}
		setCharge(player, Math.max(0, charge(player) - amount));
	}

	static void setCharge(ServerPlayer player, int value) {
		// Clamps to 0..MAX_CHARGE so callers can pass out-of-range values.
		CHARGE.put(player.getUUID(), Math.max(0, Math.min(MAX_CHARGE, value)));
	}

	private static boolean isCoolingDown(Map<UUID, Integer> cooldowns, ServerPlayer player, String messageKey) {
		int ticks = cooldowns.getOrDefault(player.getUUID(), 0);
		if (ticks <= 0) {
			return false;
		}
		// Remaining ticks are shown as whole seconds rounded up: 21 ticks gives (21 + 19) / 20 =
		// 2, and 20 gives 1.
		sendOverlayThrottled(player, Component.translatable(messageKey, (ticks + 19) / 20));
		return true;
	}

	private static void tickCooldown(Map<UUID, Integer> cooldowns, UUID id) {
		int ticks = cooldowns.getOrDefault(id, 0);
		if (ticks <= 0) {
			// Zero entries are removed so the map does not keep idle players.
			cooldowns.remove(id);
			return;
		}
		cooldowns.put(id, ticks - 1);
	}

	static void fail(ServerPlayer player) {
		long now = player.level().getGameTime();
		// The -1000 default means a player's first fail always plays.
		long last = LAST_FAIL_SOUND_TICK.getOrDefault(player.getUUID(), -1000L);
		if (now - last < FAIL_SOUND_THROTTLE_TICKS) {
			return;
		}
		LAST_FAIL_SOUND_TICK.put(player.getUUID(), now);
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.REDSTONE_TORCH_BURNOUT, SoundSource.PLAYERS, 0.28F, 0.72F);
	}

	private static void sendOverlayThrottled(ServerPlayer player, Component message) {
		long now = player.level().getGameTime();
		long last = LAST_OVERLAY_TICK.getOrDefault(player.getUUID(), -1000L);
		if (now - last < OVERLAY_THROTTLE_TICKS) {
			return;
		}
		LAST_OVERLAY_TICK.put(player.getUUID(), now);
		sendOverlay(player, message);
	}

	private static void sendOverlay(ServerPlayer player, Component message) {
		player.sendSystemMessage(message.copy().withStyle(overlayStyle(player)), true);
	}

	private static int variant(ServerPlayer player) {
		// Clamps the stored value so anything other than 0 or 1 falls back to one of the two
		// variants.
		return Math.max(VARIANT_GREEN, Math.min(VARIANT_GOLDEN, VARIANTS.getOrDefault(player.getUUID(), VARIANT_GREEN)));
	}

	private static String variantTranslationKey(int variant) {
		return variant == VARIANT_GOLDEN
			? "compoundvmod.radioactive.variant.golden"
			: "compoundvmod.radioactive.variant.green";
	}

	private static ChatFormatting overlayStyle(ServerPlayer player) {
		return variant(player) == VARIANT_GOLDEN ? ChatFormatting.GOLD : ChatFormatting.GREEN;
	}

	private static void burst(ServerLevel level, Vec3 center, int count, double spread) {
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y, center.z, count, spread, spread * 0.65D, spread, 0.12D);
		// Smoke count is a third of the spark count but never below 5.
		level.sendParticles(ParticleTypes.SMOKE, center.x, center.y, center.z, Math.max(5, count / 3), spread * 0.8D, spread * 0.35D, spread * 0.8D, 0.035D);
	}

	private static void ring(ServerLevel level, Vec3 center, int count, double spread) {
		// Gust particles spread flat, with a small vertical spread, to form the ring around the
		// center.
		level.sendParticles(ParticleTypes.GUST, center.x, center.y, center.z, Math.max(8, count / 3), spread, 0.12D, spread, 0.1D);
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y, center.z, count, spread, 0.35D, spread, 0.1D);
	}
}
