/*
 * Runs a server-side light power: each player has an integer light reserve from 0 to 100, charged
 * by standing near light-emitting blocks and spent on five strikes and on a flight mode with
 * dodges. All state lives in static maps, keyed by player UUID or by dimension plus block
 * position, so it is shared by every level and held only in memory. The public methods act on one
 * player's request and update these maps. The end-of-level tick hook registered in register() then
 * advances cooldowns, charging, idle decay, flight physics and blind effects for the players in
 * that level. After a change, syncStarlight sends a snapshot to the owning client, while flight
 * animation payloads go to every player in the same level.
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

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.network.StarlightBlindPayload;
import net.lorvaren.compoundvmod.network.StarlightFlightAnimSyncPayload;
import net.lorvaren.compoundvmod.network.StarlightSyncPayload;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class StarlightPowerHandler {
	/**
	 * Upper bound enforced only in addLight; every other write subtracts with a floor of 0 or sets
	 * 0, so the reserve stays within 0..100.
	 */
	private static final int MAX_LIGHT = 100;
	/**
	 * IDLE_TICKS rises by one per level tick while not charging. Once it reaches 360 (abilities
	 * and startCharge reset it), the reserve loses 1 every 20 ticks.
	 */
	private static final int LIGHT_DECAY_IDLE_TICKS = 360;
	/**
	 * Per-tick gains in light units, chosen by the strongest nearby source tier and summed into
	 * CHARGE_BUFFER as fractions. At 0.135 per tick, one whole point arrives about every 7.4
	 * ticks.
	 */
	private static final double NO_SOURCE_GAIN = 0.006D;
	private static final double WEAK_LIGHT_GAIN = 0.035D;
	private static final double MEDIUM_LIGHT_GAIN = 0.075D;
	private static final double STRONG_LIGHT_GAIN = 0.135D;
	private static final double BEACON_LIGHT_GAIN = 0.240D;
	/**
	 * Cap on the distance-weighted bonus from extra sources, added on top of the tier gain in
	 * scanLightSources.
	 */
	private static final double EXTRA_SOURCE_GAIN_CAP = 0.055D;
	/**
	 * Horizontal scan radius; the vertical span is fixed at 3 blocks up and down, and a spherical
	 * cutoff of 7.5 trims the box corners.
	 */
	private static final int LIGHT_SCAN_RADIUS = 7;
	/**
	 * Overcharge counting starts at this reserve while charging; after 60 counted ticks,
	 * radiantBurst fires.
	 */
	private static final int OVERCHARGE_START_LIGHT = 95;
	private static final int OVERCHARGE_THRESHOLD_TICKS = 60;
	/**
	 * Set in BURST_COOLDOWNS after a burst; chargeFromLight will not count overcharge again until
	 * it reaches zero, 12 seconds later.
	 */
	private static final int RADIANT_BURST_COOLDOWN = 240;
	private static final double RADIANT_BURST_RADIUS = 5.0D;

	/**
	 * Flight takes 12 light up front. After that, one point is drained every 18 ticks, or every 10
	 * while forward is held.
	 */
	private static final int RADIANT_FLIGHT_START_COST = 12;
	private static final int RADIANT_FLIGHT_DRAIN_INTERVAL = 18;
	private static final int RADIANT_FLIGHT_GLIDE_DRAIN_INTERVAL = 10;
	/**
	 * Takeoff, landing and dodge lengths are in ticks. Takeoff is counted down in
	 * determineFlightState, landing in tickLandingAnimation, and dodges in tickRadiantFlight.
	 */
	private static final int TAKEOFF_DURATION_TICKS = 8;
	private static final int LAND_DURATION_TICKS = 8;
	private static final int DODGE_COOLDOWN_TICKS = 16;
	private static final int DODGE_DURATION_TICKS = 7;
	private static final int DODGE_LIGHT_COST = 10;
	/**
	 * Speeds are blocks per tick, fed to setDeltaMovement. Hover is the cap for strafing, cruise
	 * and fast are the forward targets without and with overcharge, and the final velocity is
	 * clamped to 1.3.
	 */
	private static final double MAX_HOVER_SPEED = 0.16D;
	private static final double MAX_CRUISE_SPEED = 0.55D;
	private static final double MAX_FAST_SPEED = 0.85D;
	private static final double ASCEND_SPEED = 0.32D;
	private static final double DESCEND_SPEED = -0.28D;
	/**
	 * Steering factors are lerp fractions toward the target velocity each tick; the two drag
	 * factors are multiplied in after the lerp.
	 */
	private static final double ACCELERATION = 0.12D;
	private static final double HOVER_ACCELERATION = 0.18D;
	private static final double DIRECTION_CHANGE_ACCELERATION = 0.09D;
	private static final double DRAG_IDLE = 0.90D;
	private static final double DRAG_MOVING = 0.96D;
	private static final double DODGE_SPEED = 1.05D;
	private static final double DODGE_VERTICAL_BOOST = 0.08D;
	/**
	 * Direction codes sent by the client. 0 means none, and updateRadiantFlightInput turns any
	 * value outside 1..6 into 0.
	 */
	private static final int DODGE_LEFT = 1;
	private static final int DODGE_RIGHT = 2;
	private static final int DODGE_FORWARD_LEFT = 3;
	private static final int DODGE_FORWARD_RIGHT = 4;
	private static final int DODGE_BACK_LEFT = 5;
	private static final int DODGE_BACK_RIGHT = 6;

	/**
	 * Costs are in light units and are subtracted through spend. The cooldowns below are in ticks
	 * and drop by one per level tick.
	 */
	private static final int BLAST_COST = 18;
	private static final int FLASH_COST = 35;
	private static final int OVERLOAD_COST = 55;
	private static final int ILLUMINATE_COST = 20;
	private static final int LIGHT_DETONATE_COST = 32;

	private static final int BLAST_COOLDOWN = 40;
	private static final int FLASH_COOLDOWN = 180;
	private static final int OVERLOAD_COOLDOWN = 280;
	private static final int ILLUMINATE_COOLDOWN = 240;
	private static final int LIGHT_DETONATE_COOLDOWN = 220;

	/**
	 * The overload range also serves as the blast range when the radiant_blast node is owned.
	 */
	private static final double BLAST_RANGE = 24.0D;
	private static final double OVERLOAD_RANGE = 30.0D;
	private static final double FLASH_RANGE = 8.0D;
	private static final double ILLUMINATE_RANGE = 24.0D;
	private static final double LIGHT_DETONATE_RANGE = 18.0D;
	/**
	 * Base detonation radius; each point of source strength adds 0.18 to it.
	 */
	private static final double LIGHT_DETONATE_RADIUS = 4.5D;

	/**
	 * The hot variant is larger (1.25 against 0.85) and marks strikes and an overcharged reserve.
	 */
	private static final DustParticleOptions LIGHT_PARTICLE = new DustParticleOptions(0xFFEFA8, 0.85F);
	private static final DustParticleOptions HOT_LIGHT_PARTICLE = new DustParticleOptions(0xFFFF4A, 1.25F);

	/**
	 * UUIDs currently charging. startCharge adds them, while stopCharge, radiantBurst and
	 * clearPlayer remove them.
	 */
	private static final Set<UUID> CHARGING = new HashSet<>();
	/**
	 * A missing entry reads as 0 through light().
	 */
	private static final Map<UUID, Integer> LIGHT_RESERVE = new HashMap<>();
	/**
	 * Fractional charge carried between ticks, always below 1 after chargeFromLight stores it.
	 */
	private static final Map<UUID, Double> CHARGE_BUFFER = new HashMap<>();
	/**
	 * Consecutive ticks spent at or above 95 light while charging. spend() clears it, so any
	 * ability use restarts the countdown.
	 */
	private static final Map<UUID, Integer> OVERCHARGE_TICKS = new HashMap<>();
	private static final Map<UUID, Integer> BURST_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, Integer> IDLE_TICKS = new HashMap<>();
	private static final Map<UUID, Integer> BLAST_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, Integer> FLASH_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, Integer> OVERLOAD_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, Integer> ILLUMINATE_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, Integer> LIGHT_DETONATE_COOLDOWNS = new HashMap<>();
	/**
	 * Drain progress per lamp or bulb. It is shared by all chargers and kept across charge
	 * sessions until that block burns out or is detonated.
	 */
	private static final Map<LightSourceKey, Integer> LIGHT_DRAIN = new HashMap<>();
	/**
	 * Game time until which a block is ignored as a light source; entries expire lazily in
	 * isDimmed and in a sweep every 200 ticks.
	 */
	private static final Map<LightSourceKey, Long> DIMMED_LIGHT_UNTIL = new HashMap<>();

	/**
	 * Keyed by the blinded target's UUID, which can be any living entity. The value is the ticks
	 * left for the follow-up weakness, slowness and AI reset in tickBlindedHeadGlows.
	 */
	private static final Map<UUID, Integer> BLINDED_HEAD_GLOW_TICKS = new HashMap<>();
	private static final Set<UUID> RADIANT_FLIGHT = new HashSet<>();
	/**
	 * The no-gravity value the player had before flight, restored by restoreFlightGravity on
	 * landing.
	 */
	private static final Map<UUID, Boolean> RADIANT_PREV_NO_GRAVITY = new HashMap<>();
	/**
	 * Latest sanitized client input. It is kept even when not flying, so a takeoff starts with the
	 * last keys sent.
	 */
	private static final Map<UUID, FlightInput> RADIANT_FLIGHT_INPUTS = new HashMap<>();
	private static final Map<UUID, Integer> RADIANT_FLIGHT_TICKS = new HashMap<>();
	private static final Map<UUID, Integer> RADIANT_TAKEOFF_TICKS = new HashMap<>();
	private static final Map<UUID, Integer> RADIANT_LANDING_TICKS = new HashMap<>();
	private static final Map<UUID, Integer> RADIANT_DODGE_TICKS = new HashMap<>();
	private static final Map<UUID, Integer> RADIANT_DODGE_COOLDOWNS = new HashMap<>();
	/**
	 * Last animation state set for each flyer, removed when the landing animation ends.
	 */
	private static final Map<UUID, StarlightFlightAnimState> RADIANT_ANIM_STATES = new HashMap<>();
	private static final Map<UUID, Integer> RADIANT_DODGE_DIRECTIONS = new HashMap<>();

	private StarlightPowerHandler() {
	}

	/**
	 * Each level's end tick runs tickLevel for that level's players only, so a player's timers
	 * advance once per server tick in the level they are in.
	 */
	public static void register() {
		ServerTickEvents.END_LEVEL_TICK.register(StarlightPowerHandler::tickLevel);
		// On disconnect, flight ends without a landing animation, and clearPlayer then drops the
		// reserve and every cooldown.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> forceStopRadiantFlight(handler.getPlayer()));
		// On join, a power holder who is not in flight gets no-gravity forced off, overriding
		// whatever value the player carried in.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			ServerPlayer player = handler.getPlayer();
			if (ModPowers.hasStarlightPower(player) && !RADIANT_FLIGHT.contains(player.getUUID())) {
				player.setNoGravity(false);
			}
		});
	}

	/**
	 * Only marks the player as charging; the actual gain, particles and drain happen in
	 * tickLevel's charging branch.
	 */
	public static void startCharge(ServerPlayer player) {
		if (!ModPowers.hasStarlightPower(player) || player.isSpectator()) return;
		CHARGING.add(player.getUUID());
		resetIdle(player.getUUID());
		overlay(player, "compoundvmod.starlight.charge.start");
		syncStarlight(player);
	}

	/**
	 * Acts only if the player was charging, so repeated calls send no extra message or sync.
	 */
	public static void stopCharge(ServerPlayer player) {
		UUID id = player.getUUID();
		if (CHARGING.remove(id)) {
			OVERCHARGE_TICKS.remove(id);
			overlay(player, "compoundvmod.starlight.charge.stop", light(player));
			syncStarlight(player);
		}
	}

	/**
	 * The order matters: the cooldown check comes before spend so no light is lost while cooling,
	 * and the cooldown is set only after light is paid.
	 */
	public static void lightBlast(ServerPlayer player) {
		if (!canUse(player)) return;
		UUID id = player.getUUID();
		int cooldown = BLAST_COOLDOWNS.getOrDefault(id, 0);
		if (cooldown > 0) {
			overlay(player, "compoundvmod.starlight.cooldown", secondsLeft(cooldown));
			return;
		}
		if (!spend(player, BLAST_COST)) return;

		BLAST_COOLDOWNS.put(id, BLAST_COOLDOWN);
		ServerLevel level = player.level();
		// With radiant_blast the range grows from 24 to 30, and damage gets a bonus: undead
		// 8+3=11, others 5.75+2.25=8.
		boolean radiantBlast = node(player, "starlight.radiant_blast");
		double range = radiantBlast ? OVERLOAD_RANGE : BLAST_RANGE;
		// The target is the nearest living entity within about 42 degrees of the view line (dot
		// 0.74), not the first thing the line touches.
		LivingEntity target = raycastLiving(player, range, 0.74D);
		Vec3 start = player.getEyePosition().add(player.getLookAngle().scale(0.55D));
		// The beam ends at 55% of the target's height, or at full range along the view when
		// nothing is hit.
		Vec3 end = target != null ? target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D)
				: start.add(player.getLookAngle().normalize().scale(range));
		drawLightLine(level, start, end, 34, true);

		if (target != null) {
			float damage = isUndead(target) ? 8.0F : 5.75F;
			if (radiantBlast) damage += isUndead(target) ? 3.0F : 2.25F;
			target.hurtServer(level, player.damageSources().magic(), damage);
			// Players get a shorter, brighter blind (38 ticks, intensity 78) than mobs (65 ticks,
			// intensity 55).
			applyStarlightBlind(level, player, target, target instanceof ServerPlayer ? 38 : 65, target instanceof ServerPlayer ? 78 : 55);
			target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0, false, false, true));
			target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 45, 0, false, false, true));
			spawnHitSpark(level, target.getEyePosition());
			level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.85F, 1.95F);
			overlay(player, "compoundvmod.starlight.blast.hit");
		} else {
			overlay(player, "compoundvmod.starlight.blast.miss");
		}

		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.85F, 1.55F);
		resetIdle(player.getUUID());
		syncStarlight(player);
	}

	/**
	 * Hits every living entity within 8 blocks in all directions, dealing 5 damage to undead and
	 * 2.75 to others, plus blind, glow and slowness. Non-players also get weakness.
	 */
	public static void blindingFlash(ServerPlayer player) {
		if (!canUse(player)) return;
		if (!unlocked(player, "starlight.blinding_flash")) return;
		UUID id = player.getUUID();
		int cooldown = FLASH_COOLDOWNS.getOrDefault(id, 0);
		if (cooldown > 0) {
			overlay(player, "compoundvmod.starlight.cooldown", secondsLeft(cooldown));
			return;
		}
		if (!spend(player, FLASH_COST)) return;

		FLASH_COOLDOWNS.put(id, FLASH_COOLDOWN);
		ServerLevel level = player.level();
		int hit = 0;
		double rangeSqr = FLASH_RANGE * FLASH_RANGE;
		// The inflated bounding box is a cube, and the squared-distance test in the filter trims
		// it to an 8-block sphere around the player's position.
		for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), player.getBoundingBox().inflate(FLASH_RANGE),
				e -> e != player && e.isAlive() && !e.isSpectator() && player.distanceToSqr(e) <= rangeSqr)) {
			applyStarlightBlind(level, player, target, target instanceof ServerPlayer ? 55 : 105, target instanceof ServerPlayer ? 100 : 70);
			target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 140, 0, false, false, true));
			target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, target instanceof ServerPlayer ? 30 : 70, 0, false, false, true));
			if (!(target instanceof ServerPlayer)) target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 70, 0, false, false, true));
			target.hurtServer(level, player.damageSources().magic(), isUndead(target) ? 5.0F : 2.75F);
			hit++;
		}

		spawnFlashRing(level, player.position().add(0.0D, 1.0D, 0.0D), FLASH_RANGE);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0F, 1.95F);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 0.45F, 1.85F);
		overlay(player, "compoundvmod.starlight.flash", hit);
		resetIdle(id);
		syncStarlight(player);
	}

	/**
	 * Strikes every living entity whose eye lies within 30 blocks and inside a cone around the
	 * view. The cone is about 17 degrees (dot 0.955), widened to about 22 degrees (dot 0.930) with
	 * starfall.
	 */
	public static void overloadBeam(ServerPlayer player) {
		if (!canUse(player)) return;
		if (!unlocked(player, "starlight.overload_beam")) return;
		UUID id = player.getUUID();
		int cooldown = OVERLOAD_COOLDOWNS.getOrDefault(id, 0);
		if (cooldown > 0) {
			overlay(player, "compoundvmod.starlight.cooldown", secondsLeft(cooldown));
			return;
		}
		if (!spend(player, OVERLOAD_COST)) return;

		OVERLOAD_COOLDOWNS.put(id, OVERLOAD_COOLDOWN);
		ServerLevel level = player.level();
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle().normalize();
		Vec3 end = eye.add(look.scale(OVERLOAD_RANGE));
		drawLightLine(level, eye.add(look.scale(0.55D)), end, 56, true);

		boolean starfall = node(player, "starlight.starfall");
		double coneDot = starfall ? 0.930D : 0.955D;
		int hit = 0;
		// The box, swept 30 blocks along the view and padded, is only a coarse prefilter; the
		// distance and dot checks below make the real selection.
		AABB box = player.getBoundingBox().expandTowards(look.scale(OVERLOAD_RANGE)).inflate(starfall ? 2.1D : 1.55D);
		for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), box,
				e -> e != player && e.isAlive() && !e.isSpectator())) {
			Vec3 to = target.getEyePosition().subtract(eye);
			double distance = to.length();
			// Targets farther than range are skipped, and so is one whose eye coincides with the
			// caster's, since that offset cannot be normalized into a direction.
			if (distance > OVERLOAD_RANGE || distance <= 0.001D) continue;
			double dot = to.normalize().dot(look);
			if (dot < coneDot) continue;
			// Base damage is 12 for undead and 8.75 otherwise; starfall raises it to 17 and 13.
			float damage = isUndead(target) ? 12.0F : 8.75F;
			if (starfall) damage += isUndead(target) ? 5.0F : 4.25F;
			target.hurtServer(level, player.damageSources().magic(), damage);
			applyStarlightBlind(level, player, target, target instanceof ServerPlayer ? 42 : 75, target instanceof ServerPlayer ? 92 : 70);
			target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 180, 0, false, false, true));
			hit++;
		}

		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.9F, 1.75F);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 0.75F, 1.9F);
		overlay(player, "compoundvmod.starlight.overload", hit);
		resetIdle(id);
		syncStarlight(player);
	}

	/**
	 * The light source is found before spend runs, so a failed search costs nothing and starts no
	 * cooldown.
	 */
	public static void lightSourceDetonate(ServerPlayer player) {
		if (!canUse(player)) return;
		if (!unlocked(player, "starlight.light_bomb")) return;
		UUID id = player.getUUID();
		int cooldown = LIGHT_DETONATE_COOLDOWNS.getOrDefault(id, 0);
		if (cooldown > 0) {
			overlay(player, "compoundvmod.starlight.cooldown", secondsLeft(cooldown));
			return;
		}

		ServerLevel level = player.level();
		LightSource source = findDetonationLight(level, player);
		if (source == null) {
			overlay(player, "compoundvmod.starlight.light_bomb.no_source");
			return;
		}
		if (!spend(player, LIGHT_DETONATE_COST)) return;

		LIGHT_DETONATE_COOLDOWNS.put(id, LIGHT_DETONATE_COOLDOWN);
		Vec3 center = Vec3.atCenterOf(source.pos());
		drawLightLine(level, player.getEyePosition().add(player.getLookAngle().scale(0.55D)), center, 28, true);

		int hit = 0;
		// Radius example: a strength-4 source gives 4.5 + 4*0.18 = 5.22 blocks.
		double radius = LIGHT_DETONATE_RADIUS + source.strength() * 0.18D;
		double radiusSqr = radius * radius;
		for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), new AABB(source.pos()).inflate(radius),
				e -> e != player && e.isAlive() && !e.isSpectator())) {
			double distanceSqr = target.distanceToSqr(center);
			if (distanceSqr > radiusSqr) continue;
			// The square root is floored at 0.1 so distance never reaches zero.
			double distance = Math.sqrt(Math.max(0.01D, distanceSqr));
			// Falloff runs from about 1 at the centre down to a floor of 0.28. For strength 4, a
			// target at the centre takes (4+5.4)*0.985 ≈ 9.3, and one at 5.22 blocks takes
			// 9.4*0.28 ≈ 2.6; undead get 2.5 more.
			double falloff = 1.0D - Math.min(0.72D, distance / (radius * 1.25D));
			float damage = (float) ((4.0D + source.strength() * 1.35D) * falloff);
			if (isUndead(target)) damage += 2.5F;
			target.hurtServer(level, player.damageSources().magic(), damage);
			Vec3 push = target.position().subtract(center).normalize().scale(0.42D + source.strength() * 0.045D).add(0.0D, 0.12D, 0.0D);
			target.push(push.x, push.y, push.z);
			// Marks the velocity change so the server sends it to clients this tick.
			target.hurtMarked = true;
			target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 160, 0, false, false, true));
			target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0, false, false, true));
			// Blind applies only inside the inner 62% of the radius: 35 ticks for players and 70
			// for others, at intensity 70.
			if (distance < radius * 0.62D) applyStarlightBlind(level, player, target, target instanceof ServerPlayer ? 35 : 70, 70);
			hit++;
		}

		// The detonated block is switched off if it is a lit lamp or bulb, and ignored as a source
		// for a strength-based time.
		burstLightSource(level, source);
		spawnFlashRing(level, center, radius);
		level.sendParticles(ParticleTypes.FIREWORK, center.x, center.y, center.z, 18, 0.34D, 0.30D, 0.34D, 0.08D);
		level.sendParticles(HOT_LIGHT_PARTICLE, center.x, center.y, center.z, 30, 0.45D, 0.36D, 0.45D, 0.035D);
		player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 140, 0, false, false, true));
		level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.75F, 1.60F);
		level.playSound(null, source.pos(), SoundEvents.REDSTONE_TORCH_BURNOUT, SoundSource.BLOCKS, 0.65F, 1.35F);
		overlay(player, "compoundvmod.starlight.light_bomb", hit);
		resetIdle(id);
		syncStarlight(player);
	}

	/**
	 * Acts as a toggle: a second call while flying lands the player. The 12-light start cost is
	 * taken directly rather than through spend, so the overcharge counter is left as it was.
	 */
	public static void toggleRadiantFlight(ServerPlayer player) {
		if (!canUse(player)) return;
		UUID id = player.getUUID();
		if (RADIANT_FLIGHT.contains(id)) {
			stopRadiantFlight(player, true);
			return;
		}
		if (!unlocked(player, "starlight.radiant_flight")) return;
		int current = light(player);
		if (current < RADIANT_FLIGHT_START_COST) {
			overlay(player, "compoundvmod.starlight.need_light", RADIANT_FLIGHT_START_COST, current);
			return;
		}

		LIGHT_RESERVE.put(id, current - RADIANT_FLIGHT_START_COST);
		// The prior no-gravity flag is stored before it is overwritten, so landing can restore it.
		RADIANT_PREV_NO_GRAVITY.put(id, player.isNoGravity());
		RADIANT_FLIGHT.add(id);
		RADIANT_FLIGHT_TICKS.put(id, 0);
		RADIANT_TAKEOFF_TICKS.put(id, TAKEOFF_DURATION_TICKS);
		RADIANT_LANDING_TICKS.remove(id);
		RADIANT_DODGE_TICKS.remove(id);
		RADIANT_DODGE_DIRECTIONS.remove(id);
		setFlightState(player, StarlightFlightAnimState.TAKEOFF, 0.0F);
		// Outside creative and spectator, vanilla flight permissions are turned off so they cannot
		// run alongside this flight; creative abilities are left untouched.
		if (!player.isCreative() && !player.isSpectator()) {
			var abilities = player.getAbilities();
			abilities.mayfly = false;
			abilities.flying = false;
			player.onUpdateAbilities();
		}
		player.setNoGravity(true);
		// An upward kick of 0.48 blocks per tick, with fall distance reset so the takeoff adds no
		// fall damage.
		player.setDeltaMovement(player.getDeltaMovement().add(0.0D, 0.48D, 0.0D));
		player.fallDistance = 0.0F;

		ServerLevel level = player.level();
		Vec3 center = player.position().add(0.0D, 0.3D, 0.0D);
		spawnFlightVfx(level, player, StarlightFlightAnimState.TAKEOFF, 0.0F, false);
		level.sendParticles(HOT_LIGHT_PARTICLE, center.x, center.y, center.z, 34, 0.44D, 0.30D, 0.44D, 0.045D);
		level.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z, 14, 0.32D, 0.30D, 0.32D, 0.05D);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.75F, 1.75F);
		overlay(player, "compoundvmod.starlight.flight.start");
		syncStarlight(player);
	}

	/**
	 * Sanitizes client input before storing it. Dodge codes outside 1..6 become 0 and cancel the
	 * press. Non-finite angles fall back to the player's own rotation, or to 0. Yaw is reduced
	 * with %, keeping its sign (725 becomes 5, -400 becomes -40), and pitch is clamped to ±90.
	 */
	public static void updateRadiantFlightInput(ServerPlayer player, boolean forward, boolean backward, boolean left, boolean right,
			boolean jump, boolean sneak, boolean dodgePressed, int dodgeDirection, float yaw, float pitch) {
		UUID id = player.getUUID();
		if (!ModPowers.hasStarlightPower(player) || player.isSpectator()) {
			RADIANT_FLIGHT_INPUTS.remove(id);
			return;
		}
		int safeDodgeDirection = dodgeDirection >= DODGE_LEFT && dodgeDirection <= DODGE_BACK_RIGHT ? dodgeDirection : 0;
		boolean safeDodgePressed = dodgePressed && safeDodgeDirection != 0;
		float fallbackYaw = Float.isFinite(player.getYRot()) ? player.getYRot() : 0.0F;
		float fallbackPitch = Float.isFinite(player.getXRot()) ? player.getXRot() : 0.0F;
		float safeYaw = Float.isFinite(yaw) ? yaw % 360.0F : fallbackYaw;
		float safePitch = Float.isFinite(pitch) ? Math.max(-90.0F, Math.min(90.0F, pitch)) : fallbackPitch;
		RADIANT_FLIGHT_INPUTS.put(id, new FlightInput(forward, backward, left, right, jump, sneak, safeDodgePressed, safeDodgeDirection, safeYaw, safePitch));
		// A dodge starts here, as soon as the input arrives, rather than on the next tick.
		// tryStartDodge does its own cooldown gating.
		if (RADIANT_FLIGHT.contains(id) && safeDodgePressed) {
			tryStartDodge(player, safeDodgeDirection);
		}
	}

	/**
	 * Does nothing unless the player is flying. It starts an 8-tick landing countdown that
	 * tickLandingAnimation plays out, and it keeps the reserve and dodge cooldown.
	 */
	private static void stopRadiantFlight(ServerPlayer player, boolean message) {
		UUID id = player.getUUID();
		if (!RADIANT_FLIGHT.remove(id)) return;
		RADIANT_FLIGHT_TICKS.remove(id);
		RADIANT_FLIGHT_INPUTS.remove(id);
		RADIANT_TAKEOFF_TICKS.remove(id);
		RADIANT_DODGE_TICKS.remove(id);
		RADIANT_DODGE_DIRECTIONS.remove(id);
		RADIANT_LANDING_TICKS.put(id, LAND_DURATION_TICKS);
		restoreFlightGravity(player);
		if (!player.isCreative() && !player.isSpectator()) {
			var abilities = player.getAbilities();
			abilities.mayfly = false;
			abilities.flying = false;
			player.onUpdateAbilities();
		}
		player.fallDistance = 0.0F;
		setFlightState(player, StarlightFlightAnimState.LAND, 0.0F);
		if (message) overlay(player, "compoundvmod.starlight.flight.stop");
		syncStarlight(player);
	}

	/**
	 * Clears flight state whether or not the player was flying, but restores gravity and abilities
	 * only if they were. It skips the landing animation and ends by wiping all per-player power
	 * state.
	 */
	private static void forceStopRadiantFlight(ServerPlayer player) {
		UUID id = player.getUUID();
		boolean wasFlying = RADIANT_FLIGHT.remove(id);
		RADIANT_FLIGHT_TICKS.remove(id);
		RADIANT_FLIGHT_INPUTS.remove(id);
		RADIANT_TAKEOFF_TICKS.remove(id);
		RADIANT_DODGE_TICKS.remove(id);
		RADIANT_DODGE_DIRECTIONS.remove(id);
		RADIANT_LANDING_TICKS.remove(id);
		RADIANT_DODGE_COOLDOWNS.remove(id);
		RADIANT_ANIM_STATES.remove(id);
		if (wasFlying) restoreFlightGravity(player);
		if (wasFlying && !player.isCreative() && !player.isSpectator()) {
			var abilities = player.getAbilities();
			abilities.mayfly = false;
			abilities.flying = false;
			player.onUpdateAbilities();
		}
		if (wasFlying) player.fallDistance = 0.0F;
		clearPlayer(id);
	}

	private static void restoreFlightGravity(ServerPlayer player) {
		// With no recorded value, gravity is simply turned back on.
		player.setNoGravity(RADIANT_PREV_NO_GRAVITY.getOrDefault(player.getUUID(), false));
		RADIANT_PREV_NO_GRAVITY.remove(player.getUUID());
	}

	/**
	 * Gives the caster 240 ticks of night vision and 110 ticks of glowing to every living entity
	 * within 24 blocks. The overlay reports how many entities were found.
	 */
	public static void illuminate(ServerPlayer player) {
		if (!canUse(player)) return;
		if (!unlocked(player, "starlight.illuminate")) return;
		UUID id = player.getUUID();
		int cooldown = ILLUMINATE_COOLDOWNS.getOrDefault(id, 0);
		if (cooldown > 0) {
			overlay(player, "compoundvmod.starlight.cooldown", secondsLeft(cooldown));
			return;
		}
		if (!spend(player, ILLUMINATE_COST)) return;
		ILLUMINATE_COOLDOWNS.put(id, ILLUMINATE_COOLDOWN);
		ServerLevel level = player.level();
		player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 240, 0, false, false, true));
		int found = 0;
		double rangeSqr = ILLUMINATE_RANGE * ILLUMINATE_RANGE;
		for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), player.getBoundingBox().inflate(ILLUMINATE_RANGE),
				e -> e != player && e.isAlive() && !e.isSpectator() && player.distanceToSqr(e) <= rangeSqr)) {
			target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 110, 0, false, false, true));
			found++;
		}
		spawnFlashRing(level, player.position().add(0.0D, 1.0D, 0.0D), 3.0D);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.AMETHYST_CLUSTER_HIT, SoundSource.PLAYERS, 0.8F, 1.6F);
		overlay(player, "compoundvmod.starlight.illuminate", found);
		resetIdle(id);
		syncStarlight(player);
	}

	private static void tickLevel(ServerLevel level) {
		// Every 200 game ticks, expired dim entries for this level's dimension are purged. Entries
		// for other dimensions wait for their own level's tick or for a lazy check in isDimmed.
		if (level.getGameTime() % 200L == 0L && !DIMMED_LIGHT_UNTIL.isEmpty()) {
			DIMMED_LIGHT_UNTIL.entrySet().removeIf(entry -> entry.getKey().dimension().equals(level.dimension())
					&& level.getGameTime() >= entry.getValue());
		}

		for (ServerPlayer player : level.players()) {
			UUID id = player.getUUID();
			// Cooldowns count down for every player in the level, whether or not they hold the
			// power.
			tickCooldown(BLAST_COOLDOWNS, id);
			tickCooldown(FLASH_COOLDOWNS, id);
			tickCooldown(OVERLOAD_COOLDOWNS, id);
			tickCooldown(ILLUMINATE_COOLDOWNS, id);
			tickCooldown(LIGHT_DETONATE_COOLDOWNS, id);
			tickCooldown(BURST_COOLDOWNS, id);

			if (ModPowers.hasStarlightPower(player) && !player.isSpectator()) {
				// A sync every 10 ticks while there is light or overcharge keeps the client's
				// cooldown and reserve display current between ability uses.
				if (player.tickCount % 10 == 0 && (light(player) > 0 || OVERCHARGE_TICKS.getOrDefault(id, 0) > 0)) syncStarlight(player);
				// Flight runs before charging, so a flight drain on this tick happens before the
				// tick's charge gain.
				tickRadiantFlight(player);
				if (CHARGING.contains(id)) {
					// The scan reads 15*15*7 = 1575 block states for each charging player on every
					// tick.
					ChargeScan scan = scanLightSources(level, player);
					chargeFromLight(player, scan);
					if (player.tickCount % 3 == 0) spawnChargeParticles(level, player, scan.sources());
					if (player.tickCount % 10 == 0) drainNearbyLightSources(level, scan.sources());
					// The dim message is shown when no usable light block is in range, where only
					// the 0.006 baseline gain applies.
					if (player.tickCount % 24 == 0) overlay(player, scan.bestStrength() <= 0 ? "compoundvmod.starlight.charge.dim" : "compoundvmod.starlight.charge", light(player));
					if (player.tickCount % 2 == 0) syncStarlight(player);
					// An 8-tick glow refreshed every tick, so it lapses soon after charging stops.
					player.addEffect(new MobEffectInstance(MobEffects.GLOWING, 8, 0, false, false, false));
					IDLE_TICKS.put(id, 0);
				} else {
					// Leaving charge clears overcharge progress and any fractional buffer. Idle
					// decay example: after 360 idle ticks, 30 light drains one point per 20 ticks
					// and is empty 600 ticks later.
					OVERCHARGE_TICKS.remove(id);
					CHARGE_BUFFER.remove(id);
					int idle = IDLE_TICKS.getOrDefault(id, 0) + 1;
					IDLE_TICKS.put(id, idle);
					if (idle >= LIGHT_DECAY_IDLE_TICKS && light(player) > 0) {
						if (player.tickCount % 20 == 0) { LIGHT_RESERVE.put(id, Math.max(0, light(player) - 1)); syncStarlight(player); }
					}
				}
			} else {
				// Losing the power or entering spectator lands the player silently. A zeroed
				// snapshot goes out only while state still exists, and clearPlayer then wipes it,
				// including the landing countdown just started.
				stopRadiantFlight(player, false);
				if (LIGHT_RESERVE.containsKey(id) || CHARGING.contains(id)) syncStarlight(player, 0, false);
				clearPlayer(id);
			}
		}

		// Blind follow-ups run once per level tick after all players are handled.
		tickBlindedHeadGlows(level);
	}

	private static void tickRadiantFlight(ServerPlayer player) {
		UUID id = player.getUUID();
		// The dodge cooldown and landing countdown advance even when not flying, so landing plays
		// out after flight ends.
		tickCooldown(RADIANT_DODGE_COOLDOWNS, id);
		tickLandingAnimation(player);

		if (!RADIANT_FLIGHT.contains(id)) return;
		// Death, spectator mode, losing the power or suppression ends flight without a message.
		if (!player.isAlive() || player.isSpectator() || !ModPowers.hasStarlightPower(player) || PowerSuppressionHandler.isSuppressed(player)) {
			stopRadiantFlight(player, false);
			return;
		}

		// No-gravity and zero fall distance are reasserted each tick.
		player.setNoGravity(true);
		player.fallDistance = 0.0F;
		// merge returns the new count, so the first flight tick sees 1. This count drives the
		// forward speed ramp in calculateFlightVelocity.
		int flightTicks = RADIANT_FLIGHT_TICKS.merge(id, 1, Integer::sum);
		FlightInput input = RADIANT_FLIGHT_INPUTS.getOrDefault(id, FlightInput.EMPTY);
		// Counts as overcharged while the overcharge counter runs or the reserve is at 95 or more,
		// which raises forward top speed and steering.
		boolean overcharged = OVERCHARGE_TICKS.getOrDefault(id, 0) > 0 || light(player) >= OVERCHARGE_START_LIGHT;

		int drainInterval = input.forward() ? RADIANT_FLIGHT_GLIDE_DRAIN_INTERVAL : RADIANT_FLIGHT_DRAIN_INTERVAL;
		// Drains run on the player's tick counter, so the first one can come sooner than a full
		// interval. Gliding from 50 light lasts about 500 ticks, and flight ends on a drain tick
		// that finds the reserve empty.
		if (player.tickCount % drainInterval == 0) {
			int currentLight = light(player);
			if (currentLight <= 0) {
				stopRadiantFlight(player, true);
				return;
			}
			LIGHT_RESERVE.put(id, Math.max(0, currentLight - 1));
			syncStarlight(player);
		}

		Vec3 current = player.getDeltaMovement();
		Vec3 next;
		int dodgeTicks = RADIANT_DODGE_TICKS.getOrDefault(id, 0);
		// During a dodge, input is ignored and the burst velocity set by tryStartDodge only decays
		// 1.5% per tick. The direction is cleared together with the last dodge tick.
		if (dodgeTicks > 0) {
			RADIANT_DODGE_TICKS.put(id, dodgeTicks - 1);
			next = current.scale(0.985D);
			if (dodgeTicks <= 1) {
				RADIANT_DODGE_TICKS.remove(id);
				RADIANT_DODGE_DIRECTIONS.remove(id);
			}
		} else {
			next = calculateFlightVelocity(player, input, current, flightTicks, overcharged);
		}

		// A hard cap of 1.3 blocks per tick on the combined velocity.
		if (next.length() > 1.3D) next = next.normalize().scale(1.3D);
		player.setDeltaMovement(next);
		player.hurtMarked = true;

		// Speed normalized against 0.85 for the animation payload; for example, 0.55 becomes about
		// 0.65.
		float speedAmount = (float) Math.min(1.0D, next.length() / MAX_FAST_SPEED);
		StarlightFlightAnimState state = determineFlightState(player, input, next, flightTicks);
		setFlightState(player, state, speedAmount);
		if (player.tickCount % 2 == 0) spawnFlightVfx(player.level(), player, state, speedAmount, overcharged);
		if (state == StarlightFlightAnimState.FLY_FAST && player.tickCount % 14 == 0) {
			player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.24F, 1.90F);
		}
	}

	/**
	 * With forward held, the target is the full look vector, pitch included, so gliding follows
	 * the view. Strafe keys then only count toward "moving". Because drag follows the lerp, cruise
	 * settles below its target: with target 0.55 and steer 0.12, v = 0.96(0.88v + 0.066) gives
	 * about 0.41. Overcharged, with target 0.85 and steer 0.16, the settled speed is about 0.67.
	 */
	private static Vec3 calculateFlightVelocity(ServerPlayer player, FlightInput input, Vec3 current, int flightTicks, boolean overcharged) {
		Vec3 look = input.lookVector();
		Vec3 forward = new Vec3(look.x, 0.0D, look.z);
		// Looking straight up or down leaves no horizontal heading, so the player's own yaw
		// supplies one.
		if (forward.lengthSqr() < 0.0001D) {
			forward = Vec3.directionFromRotation(0.0F, player.getYRot());
			forward = new Vec3(forward.x, 0.0D, forward.z);
		}
		forward = forward.normalize();
		// The heading rotated 90 degrees in the horizontal plane, used for strafing.
		Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);

		Vec3 horizontal = Vec3.ZERO;
		if (input.forward()) horizontal = horizontal.add(forward);
		if (input.backward()) horizontal = horizontal.subtract(forward);
		if (input.left()) horizontal = horizontal.subtract(right);
		if (input.right()) horizontal = horizontal.add(right);
		boolean moving = horizontal.lengthSqr() > 0.0001D;

		double vertical = 0.0D;
		if (input.jump()) vertical += ASCEND_SPEED;
		if (input.sneak()) vertical += DESCEND_SPEED;

		Vec3 target;
		double steer;
		if (input.forward()) {
			double max = overcharged ? MAX_FAST_SPEED : MAX_CRUISE_SPEED;
			// The forward speed ramps from hover to max over 30 flight ticks; at tick 15 with
			// cruise it is 0.16 + 0.39*0.5 = 0.355.
			double ramp = Math.min(1.0D, flightTicks / 30.0D);
			double speed = MAX_HOVER_SPEED + (max - MAX_HOVER_SPEED) * ramp;
			target = look.scale(speed);
			if (Math.abs(vertical) > 0.001D) target = target.add(0.0D, vertical * 0.45D, 0.0D);
			steer = ACCELERATION + (overcharged ? 0.04D : 0.0D);
		} else {
			// Strafing is normalized to hover speed, so diagonals are not faster. Vertical is raw:
			// 0.32 up, -0.28 down, or 0.04 with both held.
			if (moving) horizontal = horizontal.normalize().scale(MAX_HOVER_SPEED);
			target = new Vec3(horizontal.x, vertical, horizontal.z);
			steer = !moving && !(Math.abs(vertical) > 0.001D) ? DIRECTION_CHANGE_ACCELERATION : HOVER_ACCELERATION;
		}

		Vec3 next = current.lerp(target, steer);
		// With no input, the lerp toward zero at 0.09 and the 0.90 drag shrink speed by 0.91*0.90
		// ≈ 0.82 per tick.
		if (!moving && !input.forward() && Math.abs(vertical) < 0.001D) {
			next = next.scale(DRAG_IDLE);
		} else {
			next = next.scale(DRAG_MOVING);
		}
		return next;
	}

	/**
	 * Refused while cooling down or mid-dodge. The cost is 10, or 5 with aerial_grace. A reserve
	 * below the cost is emptied rather than refusing, and an empty reserve still dodges.
	 */
	private static void tryStartDodge(ServerPlayer player, int direction) {
		UUID id = player.getUUID();
		if (direction <= 0 || RADIANT_DODGE_COOLDOWNS.getOrDefault(id, 0) > 0 || RADIANT_DODGE_TICKS.getOrDefault(id, 0) > 0) return;
		int dodgeCost = node(player, "starlight.aerial_grace") ? DODGE_LIGHT_COST / 2 : DODGE_LIGHT_COST;
		if (light(player) > 0) {
			LIGHT_RESERVE.put(id, Math.max(0, light(player) - Math.min(dodgeCost, light(player))));
			syncStarlight(player);
		}
		FlightInput input = RADIANT_FLIGHT_INPUTS.getOrDefault(id, FlightInput.EMPTY);
		Vec3 dodge = dodgeVector(input, player, direction);
		// Replaces the current velocity with a 1.05 burst in the dodge direction plus a 0.08 lift.
		player.setDeltaMovement(dodge.scale(DODGE_SPEED).add(0.0D, DODGE_VERTICAL_BOOST, 0.0D));
		player.fallDistance = 0.0F;
		player.hurtMarked = true;
		RADIANT_DODGE_TICKS.put(id, DODGE_DURATION_TICKS);
		RADIANT_DODGE_COOLDOWNS.put(id, DODGE_COOLDOWN_TICKS);
		RADIANT_DODGE_DIRECTIONS.put(id, direction);
		setFlightState(player, dodgeState(direction), 1.0F);
		spawnDodgeVfx(player.level(), player, dodge);
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, 0.35F, 1.75F);
	}

	/**
	 * Diagonals mix the full forward or back axis (back scaled by 0.85) with the side axis before
	 * normalizing. Forward-left, for example, points about 40 degrees off the heading. An unknown
	 * code yields plain forward.
	 */
	private static Vec3 dodgeVector(FlightInput input, ServerPlayer player, int direction) {
		Vec3 look = input.lookVector();
		Vec3 forward = new Vec3(look.x, 0.0D, look.z);
		if (forward.lengthSqr() < 0.0001D) {
			forward = Vec3.directionFromRotation(0.0F, player.getYRot());
			forward = new Vec3(forward.x, 0.0D, forward.z);
		}
		forward = forward.normalize();
		Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
		Vec3 move = switch (direction) {
			case DODGE_LEFT -> right.scale(-1.0D);
			case DODGE_RIGHT -> right;
			case DODGE_FORWARD_LEFT -> forward.add(right.scale(-0.85D));
			case DODGE_FORWARD_RIGHT -> forward.add(right.scale(0.85D));
			case DODGE_BACK_LEFT -> forward.scale(-0.85D).add(right.scale(-1.0D));
			case DODGE_BACK_RIGHT -> forward.scale(-0.85D).add(right.scale(1.0D));
			default -> Vec3.ZERO;
		};
		return move.lengthSqr() < 0.0001D ? forward : move.normalize();
	}

	/**
	 * Checked in priority order: dodge, takeoff, rising above 0.18, near-still hover, slow
	 * strafing, fast above 0.45, then cruise or hover by the forward key. Calling it also counts
	 * down takeoff, so it must run once per flight tick.
	 */
	private static StarlightFlightAnimState determineFlightState(ServerPlayer player, FlightInput input, Vec3 velocity, int flightTicks) {
		UUID id = player.getUUID();
		int dodgeDirection = RADIANT_DODGE_DIRECTIONS.getOrDefault(id, 0);
		if (RADIANT_DODGE_TICKS.getOrDefault(id, 0) > 0) return dodgeState(dodgeDirection);
		if (RADIANT_TAKEOFF_TICKS.getOrDefault(id, 0) > 0) {
			RADIANT_TAKEOFF_TICKS.put(id, RADIANT_TAKEOFF_TICKS.get(id) - 1);
			return StarlightFlightAnimState.TAKEOFF;
		}
		if (velocity.y > 0.18D) return StarlightFlightAnimState.ASCEND;
		double horizontalSpeed = new Vec3(velocity.x, 0.0D, velocity.z).length();
		if (horizontalSpeed < 0.08D && Math.abs(velocity.y) < 0.10D) return StarlightFlightAnimState.HOVER_IDLE;
		if (horizontalSpeed < 0.45D && !input.forward()) return StarlightFlightAnimState.HOVER_MOVE;
		if (horizontalSpeed > 0.45D) return StarlightFlightAnimState.FLY_FAST;
		return input.forward() ? StarlightFlightAnimState.FLY_CRUISE : StarlightFlightAnimState.HOVER_MOVE;
	}

	/**
	 * Maps dodge codes to animation states, with HOVER_IDLE for any other value.
	 */
	private static StarlightFlightAnimState dodgeState(int direction) {
		return switch (direction) {
			case DODGE_LEFT -> StarlightFlightAnimState.DODGE_LEFT;
			case DODGE_RIGHT -> StarlightFlightAnimState.DODGE_RIGHT;
			case DODGE_FORWARD_LEFT -> StarlightFlightAnimState.DODGE_FORWARD_LEFT;
			case DODGE_FORWARD_RIGHT -> StarlightFlightAnimState.DODGE_FORWARD_RIGHT;
			case DODGE_BACK_LEFT -> StarlightFlightAnimState.DODGE_BACK_LEFT;
			case DODGE_BACK_RIGHT -> StarlightFlightAnimState.DODGE_BACK_RIGHT;
			default -> StarlightFlightAnimState.HOVER_IDLE;
		};
	}

	/**
	 * Broadcasts LAND on each remaining tick, then NONE once, after which the stored animation
	 * state is dropped.
	 */
	private static void tickLandingAnimation(ServerPlayer player) {
		UUID id = player.getUUID();
		int ticks = RADIANT_LANDING_TICKS.getOrDefault(id, 0);
		if (ticks <= 0) return;
		RADIANT_LANDING_TICKS.put(id, ticks - 1);
		sendFlightAnim(player, StarlightFlightAnimState.LAND, 0.0F);
		if (ticks <= 1) {
			RADIANT_LANDING_TICKS.remove(id);
			RADIANT_ANIM_STATES.remove(id);
			sendFlightAnim(player, StarlightFlightAnimState.NONE, 0.0F);
		}
	}

	/**
	 * The state is always recorded, but broadcasts are throttled to even ticks except for dodge,
	 * takeoff and landing states, which go out at once.
	 */
	private static void setFlightState(ServerPlayer player, StarlightFlightAnimState state, float speedAmount) {
		UUID id = player.getUUID();
		RADIANT_ANIM_STATES.put(id, state);
		if (player.tickCount % 2 == 0 || state.name().startsWith("DODGE") || state == StarlightFlightAnimState.TAKEOFF || state == StarlightFlightAnimState.LAND) {
			sendFlightAnim(player, state, speedAmount);
		}
	}

	private static void sendFlightAnim(ServerPlayer player, StarlightFlightAnimState state, float speedAmount) {
		UUID id = player.getUUID();
		// The state travels as its enum ordinal, so reordering StarlightFlightAnimState changes
		// what receivers decode.
		StarlightFlightAnimSyncPayload payload = new StarlightFlightAnimSyncPayload(id, state.ordinal(), RADIANT_FLIGHT_TICKS.getOrDefault(id, 0),
				OVERCHARGE_TICKS.getOrDefault(id, 0) > 0 || light(player) >= OVERCHARGE_START_LIGHT, speedAmount);
		// Sent to every player in the flyer's level, the flyer included.
		for (ServerPlayer viewer : player.level().players()) {
			ServerPlayNetworking.send(viewer, payload);
		}
	}

	private static void spawnFlightVfx(ServerLevel level, ServerPlayer player, StarlightFlightAnimState state, float speedAmount, boolean overcharged) {
		Vec3 pos = player.position().add(0.0D, 0.85D, 0.0D);
		DustParticleOptions dust = overcharged ? HOT_LIGHT_PARTICLE : LIGHT_PARTICLE;
		// Fast flight emits 5 dust per burst, cruise 3, and all other states 2.
		int count = state == StarlightFlightAnimState.FLY_FAST ? 5 : state == StarlightFlightAnimState.FLY_CRUISE ? 3 : 2;
		level.sendParticles(dust, pos.x, pos.y, pos.z, count, 0.25D, 0.35D, 0.25D, 0.012D);
		if (state == StarlightFlightAnimState.TAKEOFF) {
			level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 0.15D, player.getZ(), 8, 0.26D, 0.16D, 0.26D, 0.04D);
			level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 0.15D, player.getZ(), 5, 0.22D, 0.14D, 0.22D, 0.02D);
		} else if (state == StarlightFlightAnimState.ASCEND) {
			level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 0.10D, player.getZ(), 4, 0.18D, 0.12D, 0.18D, 0.035D);
		} else if (state == StarlightFlightAnimState.FLY_CRUISE || state == StarlightFlightAnimState.FLY_FAST) {
			// Trail particles sit 0.85 blocks behind the view direction from mid-body.
			Vec3 back = player.getLookAngle().normalize().scale(-0.85D);
			Vec3 trail = pos.add(back);
			level.sendParticles(ParticleTypes.END_ROD, trail.x, trail.y, trail.z, state == StarlightFlightAnimState.FLY_FAST ? 5 : 3, 0.16D, 0.18D, 0.16D, 0.024D + speedAmount * 0.015D);
			level.sendParticles(ParticleTypes.FIREWORK, trail.x, trail.y, trail.z, state == StarlightFlightAnimState.FLY_FAST ? 2 : 1, 0.08D, 0.10D, 0.08D, 0.012D);
		} else if (state == StarlightFlightAnimState.LAND) {
			spawnFlashRing(level, player.position().add(0.0D, 0.12D, 0.0D), 1.35D);
		}
	}

	private static void spawnDodgeVfx(ServerLevel level, ServerPlayer player, Vec3 dodgeDirection) {
		// The burst sits 0.6 blocks behind the dodge direction, at chest height.
		Vec3 burst = player.position().add(0.0D, 0.90D, 0.0D).subtract(dodgeDirection.normalize().scale(0.60D));
		level.sendParticles(HOT_LIGHT_PARTICLE, burst.x, burst.y, burst.z, 22, 0.22D, 0.28D, 0.22D, 0.040D);
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, burst.x, burst.y, burst.z, 10, 0.18D, 0.20D, 0.18D, 0.035D);
		level.sendParticles(ParticleTypes.END_ROD, burst.x, burst.y, burst.z, 8, 0.16D, 0.20D, 0.16D, 0.030D);
	}

	/**
	 * Iterates over a copy so entries can be updated safely during the loop. An entry whose entity
	 * is absent from this level is left alone, while an entity that is found but dead or not
	 * living is dropped. Each tick reapplies 8-tick Weakness X and Slowness II and clears a mob's
	 * target and path so it cannot re-acquire.
	 */
	private static void tickBlindedHeadGlows(ServerLevel level) {
		if (BLINDED_HEAD_GLOW_TICKS.isEmpty()) return;
		List<UUID> expired = new ArrayList<>();
		for (Map.Entry<UUID, Integer> entry : new ArrayList<>(BLINDED_HEAD_GLOW_TICKS.entrySet())) {
			UUID id = entry.getKey();
			var entity = level.getEntity(id);
			if (!(entity instanceof LivingEntity living) || !living.isAlive()) {
				if (entity != null) expired.add(id);
				continue;
			}
			int ticks = entry.getValue();
			if (ticks <= 0) {
				expired.add(id);
				continue;
			}
			if (ticks % 5 == 0) spawnHeadGlow(level, living, 70);
			living.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 8, 9, false, false, true));
			living.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 8, 1, false, false, true));
			if (living instanceof Mob mob) {
				mob.setTarget(null);
				mob.getNavigation().stop();
			}
			int next = ticks - 1;
			if (next <= 0) expired.add(id);
			else BLINDED_HEAD_GLOW_TICKS.put(id, next);
		}
		for (UUID id : expired) BLINDED_HEAD_GLOW_TICKS.remove(id);
	}

	private static void chargeFromLight(ServerPlayer player, ChargeScan scan) {
		UUID id = player.getUUID();
		// Example: with photon_charge, 0.135 becomes 0.216. A buffer of 0.9 then reaches 1.116,
		// adds 1 light and keeps 0.116.
		double gain = node(player, "starlight.photon_charge") ? scan.gain() * 1.60D : scan.gain();
		double progress = CHARGE_BUFFER.getOrDefault(id, 0.0D) + gain;
		int whole = (int) progress;
		if (whole > 0) {
			addLight(player, whole);
			progress -= whole;
		}
		CHARGE_BUFFER.put(id, progress);

		// At 95+ light with no burst cooldown, the counter climbs while a small lift and
		// levitation hold the player up. Dropping below 95 resets the counter.
		if (light(player) >= OVERCHARGE_START_LIGHT && BURST_COOLDOWNS.getOrDefault(id, 0) <= 0) {
			int ticks = OVERCHARGE_TICKS.merge(id, 1, Integer::sum);
			player.setDeltaMovement(player.getDeltaMovement().add(0.0D, 0.028D, 0.0D));
			player.fallDistance = 0.0F;
			player.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 12, 0, false, false, false));
			player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 8, 1, false, false, false));
			if (ticks % 20 == 0) overlay(player, "compoundvmod.starlight.overcharging");
			if (ticks >= OVERCHARGE_THRESHOLD_TICKS) radiantBurst(player);
		} else {
			OVERCHARGE_TICKS.remove(id);
		}
	}

	/**
	 * Damage is 4 to players, 10 to undead and 7.5 to others, with knockback added to their
	 * existing velocity. The caster's reserve is emptied, charging stops and a 240-tick burst
	 * cooldown blocks new overcharge.
	 */
	private static void radiantBurst(ServerPlayer player) {
		UUID id = player.getUUID();
		ServerLevel level = player.level();
		Vec3 center = player.position().add(0.0D, 1.0D, 0.0D);
		double rangeSqr = RADIANT_BURST_RADIUS * RADIANT_BURST_RADIUS;
		int hit = 0;

		for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), player.getBoundingBox().inflate(RADIANT_BURST_RADIUS),
				e -> e != player && e.isAlive() && !e.isSpectator() && player.distanceToSqr(e) <= rangeSqr)) {
			boolean isPlayer = target instanceof ServerPlayer;
			float damage = isPlayer ? 4.0F : isUndead(target) ? 10.0F : 7.5F;
			target.hurtServer(level, player.damageSources().magic(), damage);
			applyStarlightBlind(level, player, target, isPlayer ? 60 : 100, isPlayer ? 100 : 75);
			target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 140, 0, false, false, true));
			Vec3 knock = target.position().subtract(player.position()).normalize().scale(0.9D).add(0.0D, 0.35D, 0.0D);
			target.setDeltaMovement(target.getDeltaMovement().add(knock));
			target.hurtMarked = true;
			hit++;
		}

		spawnFlashRing(level, center, RADIANT_BURST_RADIUS);
		level.sendParticles(HOT_LIGHT_PARTICLE, center.x, center.y, center.z, 72, 2.4D, 1.3D, 2.4D, 0.05D);
		level.sendParticles(ParticleTypes.POOF, center.x, center.y, center.z, 32, 1.2D, 0.9D, 1.2D, 0.08D);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.55F, 1.65F);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.15F, 1.95F);

		LIGHT_RESERVE.put(id, 0);
		CHARGE_BUFFER.remove(id);
		OVERCHARGE_TICKS.remove(id);
		BURST_COOLDOWNS.put(id, RADIANT_BURST_COOLDOWN);
		CHARGING.remove(id);

		player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 80, 0, false, false, true));
		player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1, false, false, true));
		overlay(player, "compoundvmod.starlight.radiant_burst", hit);
		syncStarlight(player);
	}

	/**
	 * Power held, not a spectator and not suppressed. Every ability checks this first.
	 */
	private static boolean canUse(ServerPlayer player) {
		return ModPowers.hasStarlightPower(player) && !player.isSpectator() && !PowerSuppressionHandler.isSuppressed(player);
	}

	private static boolean node(ServerPlayer player, String nodeId) {
		return PowerProgression.hasNode(player, nodeId);
	}

	/**
	 * Unlike node, a failed check also tells the player the ability is locked.
	 */
	private static boolean unlocked(ServerPlayer player, String nodeId) {
		if (node(player, nodeId)) return true;
		overlay(player, "compoundvmod.starlight.locked");
		return false;
	}

	/**
	 * Fails with a message showing cost and current light, and leaves the reserve untouched. A
	 * success also resets the overcharge counter.
	 */
	private static boolean spend(ServerPlayer player, int cost) {
		UUID id = player.getUUID();
		int current = LIGHT_RESERVE.getOrDefault(id, 0);
		if (current < cost) {
			overlay(player, "compoundvmod.starlight.need_light", cost, current);
			return false;
		}
		LIGHT_RESERVE.put(id, current - cost);
		OVERCHARGE_TICKS.remove(id);
		return true;
	}

	private static void addLight(ServerPlayer player, int amount) {
		UUID id = player.getUUID();
		// Excess is discarded: 98 + 5 stores 100.
		int next = Math.min(MAX_LIGHT, LIGHT_RESERVE.getOrDefault(id, 0) + amount);
		LIGHT_RESERVE.put(id, next);
	}

	private static int light(ServerPlayer player) {
		return LIGHT_RESERVE.getOrDefault(player.getUUID(), 0);
	}

	private static ChargeScan scanLightSources(ServerLevel level, ServerPlayer player) {
		BlockPos origin = player.blockPosition();
		List<LightSource> sources = new ArrayList<>();
		int bestStrength = 0;
		double extra = 0.0D;

		// Every block in range counts as a source regardless of line of sight. Dimmed blocks are
		// skipped, checked only after a nonzero strength.
		for (BlockPos check : BlockPos.betweenClosed(origin.offset(-LIGHT_SCAN_RADIUS, -3, -LIGHT_SCAN_RADIUS), origin.offset(LIGHT_SCAN_RADIUS, 3, LIGHT_SCAN_RADIUS))) {
			BlockState state = level.getBlockState(check);
			int strength = lightStrength(state);
			if (strength <= 0 || isDimmed(level, check)) continue;
			double distance = Math.sqrt(check.distSqr(origin));
			if (distance > LIGHT_SCAN_RADIUS + 0.5D) continue;
			bestStrength = Math.max(bestStrength, strength);
			// Each source adds (strength/5)*(1 - d/7.5)*0.018. A torch at 3 blocks adds
			// 0.4*0.6*0.018 ≈ 0.0043.
			extra += Math.max(0.0D, (strength / 5.0D) * (1.0D - Math.min(1.0D, distance / (LIGHT_SCAN_RADIUS + 0.5D))) * 0.018D);
			sources.add(new LightSource(check.immutable(), strength, distance));
		}

		// Sorted nearest first; findDetonationLight's fallback relies on index 0 being the
		// closest.
		sources.sort(Comparator.comparingDouble(LightSource::distance));
		double baseGain = switch (bestStrength) {
			case 1, 2 -> WEAK_LIGHT_GAIN;
			case 3 -> MEDIUM_LIGHT_GAIN;
			case 4 -> STRONG_LIGHT_GAIN;
			case 5 -> BEACON_LIGHT_GAIN;
			default -> NO_SOURCE_GAIN;
		};
		// The total is capped at 0.19, or 0.30 with a beacon. Glowstone plus the full bonus gives
		// min(0.135 + 0.055, 0.19) = 0.19.
		double gain = Math.min(baseGain + Math.min(extra, EXTRA_SOURCE_GAIN_CAP), bestStrength == 5 ? 0.300D : 0.190D);
		return new ChargeScan(gain, bestStrength, sources);
	}

	private static LightSource findDetonationLight(ServerLevel level, ServerPlayer player) {
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle().normalize();
		LightSource best = null;
		// Samples the view line from 0.8 to 18 blocks in 0.45 steps (39 samples), each checking a
		// 3x3x3 cube. A later sample is 0.45 farther while the offset adds at most about 0.21, so
		// it can only replace the best by being stronger.
		for (double distance = 0.8D; distance <= LIGHT_DETONATE_RANGE; distance += 0.45D) {
			Vec3 sample = eye.add(look.scale(distance));
			LightSource source = bestLightNear(level, BlockPos.containing(sample.x, sample.y, sample.z), 1, distance);
			if (source == null) continue;
			if (best == null || source.strength() > best.strength() || source.distance() < best.distance()) {
				best = source;
				// Stops at the first source of strength 4 or more.
				if (source.strength() >= 4) break;
			}
		}
		if (best != null) return best;

		// With nothing along the view, it falls back to the nearest source in the charge scan
		// area, which may lie behind the player.
		ChargeScan nearby = scanLightSources(level, player);
		if (!nearby.sources().isEmpty()) return nearby.sources().get(0);
		return null;
	}

	/**
	 * Picks the strongest block in the cube, breaking ties by distance. The distance is the ray
	 * distance plus 0.12 times the offset from the sample centre.
	 */
	private static LightSource bestLightNear(ServerLevel level, BlockPos center, int radius, double rayDistance) {
		LightSource best = null;
		for (BlockPos check : BlockPos.betweenClosed(center.offset(-radius, -radius, -radius), center.offset(radius, radius, radius))) {
			// betweenClosed yields a reused mutable position, so it is frozen before being stored.
			BlockPos pos = check.immutable();
			if (isDimmed(level, pos)) continue;
			BlockState state = level.getBlockState(pos);
			int strength = lightStrength(state);
			if (strength <= 0) continue;
			double distance = rayDistance + Math.sqrt(pos.distSqr(center)) * 0.12D;
			if (best == null || strength > best.strength() || (strength == best.strength() && distance < best.distance())) {
				best = new LightSource(pos, strength, distance);
			}
		}
		return best;
	}

	private static void burstLightSource(ServerLevel level, LightSource source) {
		BlockState state = level.getBlockState(source.pos());
		if (isDimmableLight(state) && state.getValue(BlockStateProperties.LIT)) {
			// Flag 3 updates neighbours and sends the change to clients. Only lit lamps and bulbs
			// switch off; torches, glowstone and beacons stay as they are but are skipped for the
			// dim time.
			level.setBlock(source.pos(), state.setValue(BlockStateProperties.LIT, false), 3);
		}
		LightSourceKey key = lightSourceKey(level, source.pos());
		LIGHT_DRAIN.remove(key);
		// The dim lasts 20*(16 + 3*strength) ticks; a torch gives 440.
		DIMMED_LIGHT_UNTIL.put(key, level.getGameTime() + 20L * (16 + source.strength() * 3));
	}

	/**
	 * Tiers: beacon 5; glowstone, sea lantern and froglights 4; end rod, lit lamp, jack o'lantern
	 * and lit copper bulb 3; lanterns and torches 2. Unlit lamps and bulbs return 0 before the
	 * tier checks.
	 */
	private static int lightStrength(BlockState state) {
		if (state.is(Blocks.BEACON)) return 5;
		if (state.is(Blocks.REDSTONE_LAMP) && (!state.hasProperty(BlockStateProperties.LIT) || !state.getValue(BlockStateProperties.LIT))) return 0;
		if (isCopperBulb(state) && (!state.hasProperty(BlockStateProperties.LIT) || !state.getValue(BlockStateProperties.LIT))) return 0;
		if (state.is(Blocks.GLOWSTONE) || state.is(Blocks.SEA_LANTERN) || state.is(Blocks.OCHRE_FROGLIGHT)
				|| state.is(Blocks.VERDANT_FROGLIGHT) || state.is(Blocks.PEARLESCENT_FROGLIGHT)) return 4;
		if (state.is(Blocks.END_ROD) || state.is(Blocks.REDSTONE_LAMP) || state.is(Blocks.JACK_O_LANTERN) || isCopperBulb(state)) return 3;
		if (state.is(Blocks.LANTERN) || state.is(Blocks.SOUL_LANTERN) || state.is(Blocks.TORCH) || state.is(Blocks.SOUL_TORCH)) return 2;
		return 0;
	}

	private static boolean isCopperBulb(BlockState state) {
		// Matches any block whose registry path contains this text, in any namespace.
		return BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().contains("copper_bulb");
	}

	private static boolean isDimmableLight(BlockState state) {
		String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
		// Only these blocks can be switched off. Requiring the LIT property keeps the later
		// getValue calls from failing on other blocks.
		return state.hasProperty(BlockStateProperties.LIT) && (path.equals("redstone_lamp") || path.contains("copper_bulb"));
	}

	/**
	 * Not a block raycast: it returns the nearest living entity whose eye is in range and inside
	 * the cone, with no occlusion check.
	 */
	private static LivingEntity raycastLiving(ServerPlayer player, double range, double minDot) {
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle().normalize();
		AABB box = player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.1D);
		LivingEntity best = null;
		double bestDistance = range + 1.0D;

		for (LivingEntity entity : player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class), box,
				e -> e != player && e.isAlive() && !e.isSpectator())) {
			Vec3 to = entity.getEyePosition().subtract(eye);
			double distance = to.length();
			if (distance > range || distance <= 0.001D) continue;
			double dot = to.normalize().dot(look);
			if (dot < minDot || distance >= bestDistance) continue;
			bestDistance = distance;
			best = entity;
		}
		return best;
	}

	private static void drawLightLine(ServerLevel level, Vec3 start, Vec3 end, int points, boolean hot) {
		Vec3 diff = end.subtract(start);
		DustParticleOptions dust = hot ? HOT_LIGHT_PARTICLE : LIGHT_PARTICLE;
		// Draws points+1 particles with both ends included, plus an end rod on every third point.
		for (int i = 0; i <= points; i++) {
			Vec3 p = start.add(diff.scale((double) i / points));
			level.sendParticles(dust, p.x, p.y, p.z, 1, 0.015D, 0.015D, 0.015D, 0.0D);
			if (i % 3 == 0) level.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 1, 0.01D, 0.01D, 0.01D, 0.0D);
		}
	}

	private static void spawnChargeParticles(ServerLevel level, ServerPlayer player, List<LightSource> sources) {
		Vec3 center = player.position().add(0.0D, 1.0D, 0.0D);
		level.sendParticles(light(player) >= OVERCHARGE_START_LIGHT ? HOT_LIGHT_PARTICLE : LIGHT_PARTICLE,
				center.x, center.y, center.z, 3, 0.42D, 0.75D, 0.42D, 0.018D);
		level.sendParticles(ParticleTypes.END_ROD, center.x, center.y + 0.1D, center.z, 1, 0.25D, 0.45D, 0.25D, 0.012D);
		for (LightSource source : sources) {
			Vec3 sourceCenter = Vec3.atCenterOf(source.pos());
			Vec3 diff = center.subtract(sourceCenter);
			// Each source streams 4 + min(4, strength) particles toward the player, starting one
			// step past the source; a beacon gets 8.
			int points = 4 + Math.min(4, source.strength());
			for (int i = 1; i <= points; i++) {
				Vec3 p = sourceCenter.add(diff.scale((double) i / points));
				level.sendParticles(source.strength() >= 4 ? HOT_LIGHT_PARTICLE : LIGHT_PARTICLE, p.x, p.y, p.z, 1, 0.025D, 0.025D, 0.025D, 0.0D);
			}
		}
		if (player.tickCount % 24 == 0) {
			level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 0.22F, 1.65F);
		}
	}

	private static void spawnHitSpark(ServerLevel level, Vec3 pos) {
		level.sendParticles(HOT_LIGHT_PARTICLE, pos.x, pos.y, pos.z, 18, 0.18D, 0.18D, 0.18D, 0.03D);
		level.sendParticles(ParticleTypes.END_ROD, pos.x, pos.y, pos.z, 8, 0.16D, 0.16D, 0.16D, 0.04D);
	}

	private static void spawnFlashRing(ServerLevel level, Vec3 center, double radius) {
		// Places 40 dust points on a horizontal ring, plus 10 end rods at 72% of the radius.
		for (int i = 0; i < 40; i++) {
			double angle = Math.PI * 2.0D * (i / 40.0D);
			double x = Math.cos(angle) * radius;
			double z = Math.sin(angle) * radius;
			level.sendParticles(HOT_LIGHT_PARTICLE, center.x + x, center.y, center.z + z, 1, 0.05D, 0.08D, 0.05D, 0.0D);
			if (i % 4 == 0) level.sendParticles(ParticleTypes.END_ROD, center.x + x * 0.72D, center.y + 0.2D, center.z + z * 0.72D, 1, 0.04D, 0.04D, 0.04D, 0.0D);
		}
		level.sendParticles(ParticleTypes.POOF, center.x, center.y, center.z, 16, 0.5D, 0.35D, 0.5D, 0.05D);
	}

	private static void applyStarlightBlind(ServerLevel level, ServerPlayer source, LivingEntity target, int durationTicks, int intensity) {
		target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, durationTicks, 0, false, false, true));
		// Weakness X and, for non-players, Slowness II last at least 20 ticks. The follow-up timer
		// is set to at least 40, replacing any longer timer already running.
		target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, Math.max(20, durationTicks), 9, false, false, true));
		if (!(target instanceof ServerPlayer)) {
			target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, Math.max(20, durationTicks), 1, false, false, true));
		}
		BLINDED_HEAD_GLOW_TICKS.put(target.getUUID(), Math.max(durationTicks, 40));
		if (target instanceof Mob mob) {
			mob.setTarget(null);
			mob.getNavigation().stop();
		}
		spawnHeadGlow(level, target, intensity);
		if (target instanceof ServerPlayer victim) {
			// Only players get the payload for their client-side blind overlay.
			ServerPlayNetworking.send(victim, new StarlightBlindPayload(durationTicks, intensity));
		}
	}

	private static void spawnHeadGlow(ServerLevel level, LivingEntity target, int intensity) {
		Vec3 eye = target.getEyePosition();
		// Intensity scales the spread (capped at +0.22), dust count and rod count. At intensity 70
		// this gives spread ≈0.36, 18 dust and 6 rods; at 80 and above, extra rods and fireworks
		// are added.
		double spread = 0.14D + Math.min(0.22D, intensity / 320.0D);
		int dustCount = 10 + intensity / 8;
		int endRodCount = 3 + intensity / 18;
		level.sendParticles(HOT_LIGHT_PARTICLE, eye.x, eye.y, eye.z, dustCount, spread, spread * 0.75D, spread, 0.020D);
		level.sendParticles(ParticleTypes.END_ROD, eye.x, eye.y, eye.z, endRodCount, spread * 0.65D, spread * 0.45D, spread * 0.65D, 0.035D);
		if (intensity >= 80) {
			level.sendParticles(ParticleTypes.END_ROD, eye.x, eye.y, eye.z, 8, 0.22D, 0.18D, 0.22D, 0.035D);
			level.sendParticles(ParticleTypes.FIREWORK, eye.x, eye.y, eye.z, 3, 0.10D, 0.08D, 0.10D, 0.020D);
		}
	}

	private static void drainNearbyLightSources(ServerLevel level, List<LightSource> sources) {
		for (LightSource source : sources) {
			BlockState state = level.getBlockState(source.pos());
			// Only lit lamps and bulbs are drained; other sources just feed charge.
			if (!isDimmableLight(state) || !state.getValue(BlockStateProperties.LIT)) continue;
			LightSourceKey key = lightSourceKey(level, source.pos());
			// Runs every 10 charging ticks. A strength-3 lamp gains 4 per pass, reaches 55 on the
			// 14th pass (about 140 ticks), then switches off and is dimmed for 360 ticks.
			int progress = LIGHT_DRAIN.merge(key, 1 + source.strength(), Integer::sum);
			int threshold = source.strength() >= 4 ? 95 : 55;
			if (progress < threshold) continue;
			level.setBlock(source.pos(), state.setValue(BlockStateProperties.LIT, false), 3);
			LIGHT_DRAIN.remove(key);
			DIMMED_LIGHT_UNTIL.put(key, level.getGameTime() + 20L * 18L);
			Vec3 center = Vec3.atCenterOf(source.pos());
			level.sendParticles(ParticleTypes.SMOKE, center.x, center.y, center.z, 5, 0.18D, 0.18D, 0.18D, 0.01D);
			level.sendParticles(LIGHT_PARTICLE, center.x, center.y, center.z, 8, 0.22D, 0.22D, 0.22D, 0.0D);
			level.playSound(null, source.pos(), SoundEvents.REDSTONE_TORCH_BURNOUT, SoundSource.BLOCKS, 0.35F, 1.45F);
		}
	}

	private static boolean isDimmed(ServerLevel level, BlockPos pos) {
		LightSourceKey key = lightSourceKey(level, pos);
		Long dimmedUntil = DIMMED_LIGHT_UNTIL.get(key);
		if (dimmedUntil == null) return false;
		// Expired entries are removed here when first checked, so the periodic sweep is not the
		// only cleanup.
		if (level.getGameTime() >= dimmedUntil) {
			DIMMED_LIGHT_UNTIL.remove(key);
			return false;
		}
		return true;
	}

	private static LightSourceKey lightSourceKey(ServerLevel level, BlockPos pos) {
		// The dimension is part of the key so equal coordinates in different worlds stay separate.
		// The position is frozen so a mutable one cannot change a stored key.
		return new LightSourceKey(level.dimension(), pos.immutable());
	}

	private static boolean isUndead(LivingEntity entity) {
		return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(entity.getType()).is(EntityTypeTags.UNDEAD);
	}

	/**
	 * Clears every per-player map. It does not touch BLINDED_HEAD_GLOW_TICKS, which is keyed by
	 * targets, or the player's gravity and abilities, which callers handle.
	 */
	private static void clearPlayer(UUID id) {
		CHARGING.remove(id);
		LIGHT_RESERVE.remove(id);
		CHARGE_BUFFER.remove(id);
		OVERCHARGE_TICKS.remove(id);
		BURST_COOLDOWNS.remove(id);
		IDLE_TICKS.remove(id);
		BLAST_COOLDOWNS.remove(id);
		FLASH_COOLDOWNS.remove(id);
		OVERLOAD_COOLDOWNS.remove(id);
		ILLUMINATE_COOLDOWNS.remove(id);
		LIGHT_DETONATE_COOLDOWNS.remove(id);
		RADIANT_FLIGHT.remove(id);
		RADIANT_PREV_NO_GRAVITY.remove(id);
		RADIANT_FLIGHT_INPUTS.remove(id);
		RADIANT_FLIGHT_TICKS.remove(id);
		RADIANT_TAKEOFF_TICKS.remove(id);
		RADIANT_LANDING_TICKS.remove(id);
		RADIANT_DODGE_TICKS.remove(id);
		RADIANT_DODGE_COOLDOWNS.remove(id);
		RADIANT_ANIM_STATES.remove(id);
		RADIANT_DODGE_DIRECTIONS.remove(id);
	}

	private static void resetIdle(UUID id) {
		IDLE_TICKS.put(id, 0);
	}

	/**
	 * Removes the entry on reaching zero, so an absent key means ready.
	 */
	private static void tickCooldown(Map<UUID, Integer> map, UUID id) {
		int ticks = map.getOrDefault(id, 0);
		if (ticks <= 0) return;
		ticks--;
		if (ticks <= 0) map.remove(id);
		else map.put(id, ticks);
	}

	private static int secondsLeft(int ticks) {
		// Rounds up to whole seconds with a floor of 1: 21 ticks shows 2, and 20 shows 1.
		return Math.max(1, (ticks + 19) / 20);
	}

	private static void syncStarlight(ServerPlayer player) {
		UUID id = player.getUUID();
		// Sent only to the owner. It carries the reserve, charging flag, overcharge ticks and the
		// blast, flash, overload and illuminate cooldowns.
		ServerPlayNetworking.send(player, new StarlightSyncPayload(
				light(player),
				CHARGING.contains(id),
				OVERCHARGE_TICKS.getOrDefault(id, 0),
				BLAST_COOLDOWNS.getOrDefault(id, 0),
				FLASH_COOLDOWNS.getOrDefault(id, 0),
				OVERLOAD_COOLDOWNS.getOrDefault(id, 0),
				ILLUMINATE_COOLDOWNS.getOrDefault(id, 0)
		));
	}

	private static void syncStarlight(ServerPlayer player, int reserve, boolean charging) {
		// An all-zero snapshot, sent to a player who has just lost the power.
		ServerPlayNetworking.send(player, new StarlightSyncPayload(reserve, charging, 0, 0, 0, 0, 0));
	}

	private static void overlay(ServerPlayer player, String key, Object... args) {
		player.sendOverlayMessage(Component.translatable(key, args));
	}

	/**
	 * The distance here is from the player in scans, but ray distance plus offset in
	 * bestLightNear.
	 */
	private record LightSource(BlockPos pos, int strength, double distance) {
	}

	private record LightSourceKey(ResourceKey<Level> dimension, BlockPos pos) {
	}

	/**
	 * The per-tick gain, the strongest tier found, and the sources sorted nearest first.
	 */
	private record ChargeScan(double gain, int bestStrength, List<LightSource> sources) {
	}

	private record FlightInput(boolean forward, boolean backward, boolean left, boolean right, boolean jump, boolean sneak,
			boolean dodgePressed, int dodgeDirection, float yaw, float pitch) {
		/**
		 * Used before any input arrives. Its zero pitch and yaw give a fixed level heading.
		 */
		private static final FlightInput EMPTY = new FlightInput(false, false, false, false, false, false, false, 0, 0.0F, 0.0F);

		private Vec3 lookVector() {
			// The pitch and yaw sent by the client, turned into a unit direction that drives
			// forward flight and the dodge heading.
			return Vec3.directionFromRotation(pitch, yaw).normalize();
		}
	}
}
