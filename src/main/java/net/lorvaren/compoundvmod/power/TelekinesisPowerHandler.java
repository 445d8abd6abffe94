/*
 * Runs a server-side telekinesis power: a player toggles an active mode, and while it is on they
 * can hold and throw one creature, disarm, push everything nearby, break iron blocks, shield
 * against projectiles and run two timed finishers. All per-player state lives in static maps and
 * sets keyed by player UUID, and the presence of a key is itself the flag, so a cooldown is
 * running exactly while its key exists. register() wires an end-of-level tick, which counts every
 * timer down and advances holds and finishers, and a damage gate that cancels or reflects
 * qualifying hits. The public entry points mostly need setActive(player, true) first, because
 * canUseActiveTelekinesis requires membership in ACTIVE_PLAYERS. Finishers store entity ids when
 * they start and look them up again each tick, so dead or unloaded targets simply drop out.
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
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.network.TelekinesisFinisherSyncPayload;
import net.lorvaren.compoundvmod.progression.GenericNodePerks;
import net.lorvaren.compoundvmod.sound.ModSounds;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class TelekinesisPowerHandler {
	/**
	 * Distances are in blocks and durations in server ticks. Each range has a precomputed square
	 * so it can be compared directly against distanceToSqr without a square root.
	 */
	private static final double PROJECTILE_SHIELD_RANGE = 5.0D;
	private static final double PROJECTILE_SHIELD_RANGE_SQR = PROJECTILE_SHIELD_RANGE * PROJECTILE_SHIELD_RANGE;
	private static final double HOLD_RANGE = 18.0D;
	private static final double HOLD_RANGE_SQR = HOLD_RANGE * HOLD_RANGE;
	private static final double HOLD_DISTANCE = 3.0D;
	private static final double HOLD_STRENGTH = 0.34D;
	private static final double THROW_STRENGTH = 2.2D;
	private static final double SHOCKWAVE_RANGE = 6.0D;
	private static final double SHOCKWAVE_RANGE_SQR = SHOCKWAVE_RANGE * SHOCKWAVE_RANGE;
	private static final double SHOCKWAVE_STRENGTH = 1.65D;
	private static final double IRON_BEND_RANGE = 8.0D;
	private static final int SHOCKWAVE_COOLDOWN_TICKS = 80;
	private static final int DISARM_COOLDOWN_TICKS = 160;
	private static final int IRON_BEND_COOLDOWN_TICKS = 140;
	private static final int TELEKINESIS_SOUND_INTERVAL_TICKS = 16;
	private static final int ACTIVE_EXHAUSTION_INTERVAL_TICKS = 20;
	private static final int ACTIVE_COOLDOWN_TICKS = 70;
	private static final int FAILED_ACTIVATE_SOUND_COOLDOWN_TICKS = 10;
	private static final int HOLD_STRAIN_GRACE_TICKS = 40;
	private static final int HOLD_STRAIN_INTERVAL_TICKS = 20;
	private static final float HOLD_STRAIN_BASE_DAMAGE = 0.5F;
	private static final float HOLD_STRAIN_HEAVY_BONUS = 0.5F;
	private static final int MAX_THROWS = 6;
	private static final int OVERCLOCKED_THROW_LIMIT_MULTIPLIER = 2;
	private static final int THROW_RESET_TICKS = 2400;
	private static final int THROW_COOLDOWN_TICKS = 40;
	private static final float ACTIVE_EXHAUSTION_AMOUNT = 0.035F;
	private static final float HOLD_BASE_EXHAUSTION_AMOUNT = 0.025F;
	private static final float HEAVY_TARGET_EXHAUSTION_MULTIPLIER = 0.018F;
	private static final double PASSIVE_ITEM_PULL_SPEED = 0.035D;
	private static final double MIN_INCOMING_SPEED_SQR = 0.01D;
	private static final double INCOMING_DOT_THRESHOLD = 0.35D;
	private static final double DAMPENED_HORIZONTAL_SPEED = 0.08D;
	private static final double DROP_SPEED = -0.45D;
	private static final int OVERCLOCKED_MAX_TARGETS = 3;
	private static final double OVERCLOCKED_HOLD_STRENGTH = 0.52D;
	private static final double OVERCLOCKED_THROW_STRENGTH = 3.25D;
	private static final double OVERCLOCKED_SHOCKWAVE_RANGE = 9.5D;
	private static final double OVERCLOCKED_SHOCKWAVE_RANGE_SQR = OVERCLOCKED_SHOCKWAVE_RANGE * OVERCLOCKED_SHOCKWAVE_RANGE;
	private static final double OVERCLOCKED_SHOCKWAVE_STRENGTH = 2.55D;
	private static final double OVERCLOCKED_PROJECTILE_REFLECT_SPEED = 1.65D;
	private static final float OVERCLOCKED_PROJECTILE_REFLECT_DAMAGE = 7.0F;
	private static final float OVERCLOCKED_HEAT_REFLECT_DAMAGE = 12.0F;
	private static final float OVERCLOCKED_RADIOACTIVE_REFLECT_DAMAGE = 10.0F;
	private static final int OVERCLOCKED_SHOCKWAVE_COOLDOWN_TICKS = 55;
	private static final int OVERCLOCKED_DISARM_COOLDOWN_TICKS = 95;
	private static final int GRAVITY_FINISHER_COOLDOWN_TICKS = 360;
	private static final float GRAVITY_FINISHER_DAMAGE = 28.0F;
	private static final double NEON_FINISHER_RANGE = 12.0D;
	private static final double NEON_FINISHER_RANGE_SQR = NEON_FINISHER_RANGE * NEON_FINISHER_RANGE;
	private static final int NEON_FINISHER_MAX_TARGETS = 16;
	private static final int NEON_FINISHER_DURATION_TICKS = 92;
	private static final int NEON_FINISHER_LIFT_TICKS = 28;
	private static final int NEON_FINISHER_PROJECTILE_PASSES = 5;
	private static final float NEON_FINISHER_SLASH_DAMAGE = 7.0F;
	private static final int CLAP_FINISHER_DURATION_TICKS = 112;
	private static final int CLAP_FINISHER_RIGHT_TICKS = 34;
	private static final int CLAP_FINISHER_LEFT_TICKS = 68;
	private static final int CLAP_FINISHER_CLAP_TICKS = 92;
	private static final double CLAP_FINISHER_RANGE = 13.5D;
	private static final double CLAP_FINISHER_RANGE_SQR = CLAP_FINISHER_RANGE * CLAP_FINISHER_RANGE;
	private static final int CLAP_FINISHER_MAX_SIDE_TARGETS = 10;
	private static final float CLAP_FINISHER_CRUSH_DAMAGE = 22.0F;
	private static final String POWER_KEY = "effect.compoundvmod.telekinesis";
	/**
	 * Maps a player to the integer entity id of the single creature they hold. The id is looked up
	 * in the level every tick, so a target that dies or unloads releases itself instead of being
	 * kept alive by a stored reference.
	 */
	private static final Map<UUID, Integer> HELD_TARGETS = new HashMap<>();
	private static final Map<UUID, Set<Integer>> OVERCLOCKED_HELD_TARGETS = new HashMap<>();
	/**
	 * Shared by both finishers: gravityFinisher sets 360 ticks and clapFinisher sets 400. Because
	 * both check this key, neither finisher can start while the other is cooling down, and each
	 * cooldown outlasts either run (92 or 112 ticks).
	 */
	private static final Map<UUID, Integer> GRAVITY_FINISHER_COOLDOWNS = new HashMap<>();
	/**
	 * Counts consecutive ticks of the current hold; pullHeldTarget uses it to start strain damage
	 * after the grace period. Starting a new hold or releasing removes it, so the count restarts
	 * from zero.
	 */
	private static final Map<UUID, Integer> HOLD_TICKS = new HashMap<>();
	/**
	 * THROW_COUNTS holds throws used in the current window, and THROW_RESET_TIMERS holds the ticks
	 * until that window clears; each successful throw restarts the timer at 2400.
	 */
	private static final Map<UUID, Integer> THROW_COUNTS = new HashMap<>();
	private static final Map<UUID, Integer> THROW_RESET_TIMERS = new HashMap<>();
	private static final Map<UUID, Integer> THROW_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, Integer> SHOCKWAVE_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, Integer> DISARM_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, Integer> IRON_BEND_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, Integer> HOLD_SOUND_TICKS = new HashMap<>();
	private static final Map<UUID, Integer> ACTIVE_EXHAUSTION_TICKS = new HashMap<>();
	private static final Map<UUID, Integer> ACTIVE_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, Integer> FAILED_ACTIVATE_SOUND_COOLDOWNS = new HashMap<>();
	/**
	 * Players whose active mode is on. Nearly every ability, the projectile shield and the damage
	 * gate test this set.
	 */
	private static final Set<UUID> ACTIVE_PLAYERS = new HashSet<>();
	/**
	 * UUIDs of players currently being hit by a reflected heat-vision blast. While a UUID is here,
	 * the damage gate lets that player's damage through untouched, so two overclocked defenders
	 * cannot bounce the same blast back and forth.
	 */
	private static final Set<UUID> HEAT_REFLECTION_GUARD = new HashSet<>();
	/**
	 * Finisher runs in progress, one per player. Each tick replaces the record with one whose
	 * remaining-tick count is one lower, because records are immutable.
	 */
	private static final Map<UUID, NeonFinisherState> NEON_FINISHERS = new HashMap<>();
	private static final Map<UUID, ClapFinisherState> CLAP_FINISHERS = new HashMap<>();

	public static void register() {
		// The level tick runs once per ServerLevel per server tick and only visits that level's
		// players, while the maps are shared across all levels.
		ServerTickEvents.END_LEVEL_TICK.register(TelekinesisPowerHandler::tickLevel);
		// Returning false from ALLOW_DAMAGE cancels the hit. Only non-spectator players are
		// inspected; every other entity passes through unchanged.
		ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, damageSource, amount) -> {
			if (entity instanceof ServerPlayer player && !player.isSpectator()) {
				// Reflected heat damage has to land on its target, so the guard is checked before
				// any reflection or block logic.
				if (HEAT_REFLECTION_GUARD.contains(player.getUUID())) {
					return true;
				}
				// The overclocked reflection is tested before the plain kinetic block, so a hit
				// that qualifies for both (for example MOB_PROJECTILE) is reflected rather than
				// just absorbed.
				if (isOverclocked(player) && ACTIVE_PLAYERS.contains(player.getUUID())
						&& isOverclockedReflectDamage(damageSource)) {
					reflectOverclockedDamage(player, damageSource, amount);
					return false;
				}
				// Blocked hits are cancelled outright with only a particle and sound effect;
				// nothing is sent back at the attacker.
				if (ModPowers.hasTelekinesisPower(player) && ACTIVE_PLAYERS.contains(player.getUUID())
						&& isKineticShieldDamage(damageSource)) {
					blockKineticDamage(player);
					return false;
				}
				return true;
			}
			return true;
		});
	}

	/**
	 * Toggles active mode. A request to activate from a player without the power, or from a
	 * spectator, falls into the deactivation branch, so it switches them off instead of doing
	 * nothing.
	 */
	public static void setActive(ServerPlayer player, boolean active) {
		UUID playerId = player.getUUID();
		if (active && ModPowers.hasTelekinesisPower(player) && !player.isSpectator()) {
			// While the post-deactivation cooldown runs, activation is refused with the throttled
			// failure sound instead.
			if (ACTIVE_COOLDOWNS.containsKey(playerId)) {
				playFailedActivationSound(player, playerId);
				return;
			}
			// Set.add returns false if the player was already active, so repeated activation
			// requests play the sound only once.
			if (ACTIVE_PLAYERS.add(playerId)) {
				level(player).playSound(null, player.getX(), player.getY(), player.getZ(),
						SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.65F, 1.7F);
			}
		} else {
			// The deactivation cooldown is applied only when the player really was active.
			// Overclocked players get max(16, 70 / 2) = 35 ticks; others get the full 70.
			if (ACTIVE_PLAYERS.remove(playerId)) {
				level(player).playSound(null, player.getX(), player.getY(), player.getZ(),
						SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.55F, 1.45F);
				ACTIVE_COOLDOWNS.put(playerId, isOverclocked(player) ? Math.max(16, ACTIVE_COOLDOWN_TICKS / 2) : ACTIVE_COOLDOWN_TICKS);
			}
			// Deactivating also releases any held target without throwing it. Running finishers
			// are not stopped here; tickLevel keeps advancing them whether or not the player is
			// active.
			ACTIVE_EXHAUSTION_TICKS.remove(playerId);
			stopHolding(player, false);
		}
	}

	public static boolean isActive(ServerPlayer player) {
		return ACTIVE_PLAYERS.contains(player.getUUID());
	}

	/**
	 * Grabs the creature the player is aiming at, or, if none qualifies, falls back to breaking
	 * the iron block in view. Overclocked state and the hold-tick counter are cleared first, so
	 * strain damage for the new hold starts over from zero.
	 */
	public static void startHolding(ServerPlayer player) {
		if (!canUseActiveTelekinesis(player)) {
			return;
		}

		UUID playerId = player.getUUID();
		OVERCLOCKED_HELD_TARGETS.remove(playerId);
		HOLD_TICKS.remove(playerId);
		// findLookedAtTarget applies no size check, so large creatures can be held; they only add
		// extra strain damage in pullHeldTarget.
		LivingEntity target = findLookedAtTarget(player);
		if (target != null) {
			HELD_TARGETS.put(player.getUUID(), target.getId());
			// Primes the ambient-sound countdown so tickHoldSound plays its next loop a full 16
			// ticks after this opening sound.
			HOLD_SOUND_TICKS.put(player.getUUID(), TELEKINESIS_SOUND_INTERVAL_TICKS);
			level(player).playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_AMBIENT,
					SoundSource.PLAYERS, 0.7F, 1.6F);
			return;
		}

		ironBend(player);
	}

	public static void startMultiHolding(ServerPlayer player) {
		startHolding(player);
	}

	/**
	 * One input with two meanings: with a held target it throws it, otherwise it attempts a disarm
	 * on whatever the player is looking at.
	 */
	public static void throwHeld(ServerPlayer player) {
		UUID playerId = player.getUUID();
		if (HELD_TARGETS.containsKey(playerId)) {
			stopHolding(player, true);
			return;
		}

		disarm(player);
	}

	public static void adjustHoldDistance(ServerPlayer player, int amount) {
		// Hold distance is fixed; nothing to adjust.
	}

	/**
	 * Starts the neon finisher: nearby creatures are lifted into a crescent in front of the player
	 * and slashed repeatedly by tickNeonFinisher. Requires active and overclocked state, no shared
	 * finisher cooldown, and no neon run already going.
	 */
	public static void gravityFinisher(ServerPlayer player) {
		UUID playerId = player.getUUID();
		if (!canUseActiveTelekinesis(player) || !isOverclocked(player) || GRAVITY_FINISHER_COOLDOWNS.containsKey(playerId)
				|| NEON_FINISHERS.containsKey(playerId)) {
			return;
		}

		ServerLevel level = level(player);
		// Nearby creatures come sorted nearest first and capped at 16. A currently held creature
		// is put at the front if it is not already included, so it joins even when it is beyond
		// the 12-block radius, which can make the list one longer than the cap.
		List<LivingEntity> targets = findNeonFinisherTargets(player);
		Integer single = HELD_TARGETS.get(playerId);
		if (single != null) {
			Entity entity = level.getEntity(single);
			if (entity instanceof LivingEntity livingEntity && livingEntity.isAlive() && !targets.contains(livingEntity)) {
				targets.add(0, livingEntity);
			}
		}

		// With nothing to affect, no cooldown is spent; only the throttled failure sound plays.
		if (targets.isEmpty()) {
			playFailedActivationSound(player, playerId);
			return;
		}

		// Any ordinary hold ends here so pullHeldTarget does not fight the finisher for the same
		// creature.
		HELD_TARGETS.remove(playerId);
		OVERCLOCKED_HELD_TARGETS.remove(playerId);
		HOLD_TICKS.remove(playerId);
		List<Integer> targetIds = new ArrayList<>();
		for (LivingEntity target : targets) {
			targetIds.add(target.getId());
		}
		// Only ids are stored; tickNeonFinisher resolves them against the level every tick.
		NEON_FINISHERS.put(playerId, new NeonFinisherState(targetIds, NEON_FINISHER_DURATION_TICKS));
		GRAVITY_FINISHER_COOLDOWNS.put(playerId, GRAVITY_FINISHER_COOLDOWN_TICKS);
		// Mode 0 tells receiving clients this is the neon finisher; the clap finisher sends mode
		// 1.
		syncNeonFinisher(level, player, NEON_FINISHER_DURATION_TICKS);
		spawnGroundLiftParticles(level, player);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_POWER_SELECT,
				SoundSource.PLAYERS, 1.05F, 1.95F);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_SONIC_BOOM,
				SoundSource.PLAYERS, 0.65F, 2.0F);
		sendOverlay(player, Component.translatable("compoundvmod.telekinesis.overlay.neon_finisher", targets.size()));
	}

	/**
	 * Starts the clap finisher: creatures to the player's right and left are lifted into two
	 * floating columns one side at a time, driven together and crushed in front of the player.
	 * Unlike gravityFinisher it also refuses while a clap run is already going.
	 */
	public static void clapFinisher(ServerPlayer player) {
		UUID playerId = player.getUUID();
		if (!canUseActiveTelekinesis(player) || !isOverclocked(player) || GRAVITY_FINISHER_COOLDOWNS.containsKey(playerId)
				|| NEON_FINISHERS.containsKey(playerId) || CLAP_FINISHERS.containsKey(playerId)) {
			return;
		}

		ServerLevel level = level(player);
		// Creatures are split by which side of the player's view they stand on; the run starts if
		// either side has at least one.
		SideTargets sides = findClapTargets(player);
		if (sides.left().isEmpty() && sides.right().isEmpty()) {
			playFailedActivationSound(player, playerId);
			return;
		}

		HELD_TARGETS.remove(playerId);
		OVERCLOCKED_HELD_TARGETS.remove(playerId);
		HOLD_TICKS.remove(playerId);
		// Left ids go first in the record; tickClapFinisher reads them back by name, so the order
		// only matters to this constructor.
		CLAP_FINISHERS.put(playerId, new ClapFinisherState(toIds(sides.left()), toIds(sides.right()), CLAP_FINISHER_DURATION_TICKS));
		// A 400-tick cooldown in the shared finisher map, longer than the 112-tick run, so the
		// neon finisher is locked out for the whole clap as well.
		GRAVITY_FINISHER_COOLDOWNS.put(playerId, 400);
		syncFinisher(level, player, CLAP_FINISHER_DURATION_TICKS, 1);
		spawnGroundLiftParticles(level, player);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_ACTIVATE,
				SoundSource.PLAYERS, 1.05F, 0.7F);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_SONIC_BOOM,
				SoundSource.PLAYERS, 0.75F, 1.95F);
		sendOverlay(player, Component.translatable("compoundvmod.telekinesis.overlay.clap_finisher", sides.left().size() + sides.right().size()));
	}

	private static List<Integer> toIds(List<LivingEntity> targets) {
		List<Integer> ids = new ArrayList<>();
		for (LivingEntity target : targets) {
			ids.add(target.getId());
		}
		return ids;
	}

	/**
	 * Sorts creatures within 13.5 blocks into left and right groups relative to the player's view,
	 * each sorted nearest first and capped at 10.
	 */
	private static SideTargets findClapTargets(ServerPlayer player) {
		ServerLevel level = level(player);
		Vec3 look = player.getLookAngle().normalize();
		// look × up gives the horizontal direction to the player's right: looking south (0, 0, 1)
		// yields (-1, 0, 0). When looking almost straight up or down the product is near zero, so
		// +x is used instead to keep the later normalize meaningful.
		Vec3 right = look.cross(new Vec3(0.0D, 1.0D, 0.0D));
		if (right.lengthSqr() < 0.001D) {
			right = new Vec3(1.0D, 0.0D, 0.0D);
		}
		right = right.normalize();

		List<LivingEntity> left = new ArrayList<>();
		List<LivingEntity> rightTargets = new ArrayList<>();
		AABB searchBox = player.getBoundingBox().inflate(CLAP_FINISHER_RANGE);
		// The distance test inside the predicate is what bounds the search to the 13.5-block
		// radius.
		for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), candidate ->
				candidate != player && candidate.isAlive() && !candidate.isSpectator()
						&& candidate.distanceToSqr(player) <= CLAP_FINISHER_RANGE_SQR)) {
			Vec3 toTarget = target.position().subtract(player.position());
			double forward = toTarget.dot(look);
			// Creatures up to 4 blocks behind the player are still accepted; only those further
			// back are skipped.
			if (forward < -4.0D) {
				continue;
			}
			double side = toTarget.dot(right);
			// A creature exactly on the centre line (side = 0) is counted on the right.
			if (side >= 0.0D) {
				rightTargets.add(target);
			} else {
				left.add(target);
			}
		}
		// Sorting before the cap means the 10 kept per side are the nearest ones.
		left.sort(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(player)));
		rightTargets.sort(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(player)));
		if (left.size() > CLAP_FINISHER_MAX_SIDE_TARGETS) {
			left = new ArrayList<>(left.subList(0, CLAP_FINISHER_MAX_SIDE_TARGETS));
		}
		if (rightTargets.size() > CLAP_FINISHER_MAX_SIDE_TARGETS) {
			rightTargets = new ArrayList<>(rightTargets.subList(0, CLAP_FINISHER_MAX_SIDE_TARGETS));
		}
		return new SideTargets(left, rightTargets);
	}

	private static void syncNeonFinisher(ServerLevel level, ServerPlayer player, int durationTicks) {
		syncFinisher(level, player, durationTicks, 0);
	}

	/**
	 * Sends the finisher start to every player in the same level within 96 blocks whose client has
	 * registered the payload type. Checking canSend first avoids sending to clients that cannot
	 * decode it.
	 */
	private static void syncFinisher(ServerLevel level, ServerPlayer player, int durationTicks, int mode) {
		TelekinesisFinisherSyncPayload payload = new TelekinesisFinisherSyncPayload(player.getUUID(), durationTicks, mode);
		double rangeSqr = 96.0D * 96.0D;
		for (ServerPlayer viewer : level.players()) {
			if (viewer.distanceToSqr(player) <= rangeSqr && ServerPlayNetworking.canSend(viewer, TelekinesisFinisherSyncPayload.TYPE)) {
				ServerPlayNetworking.send(viewer, payload);
			}
		}
	}

	/**
	 * Returns up to 16 living non-spectator creatures within 12 blocks of the player, nearest
	 * first. The returned list is a fresh ArrayList, so gravityFinisher may insert into it.
	 */
	private static List<LivingEntity> findNeonFinisherTargets(ServerPlayer player) {
		ServerLevel level = level(player);
		AABB searchBox = player.getBoundingBox().inflate(NEON_FINISHER_RANGE);
		List<LivingEntity> targets = new ArrayList<>();
		for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), candidate ->
				candidate != player && candidate.isAlive() && !candidate.isSpectator()
						&& candidate.distanceToSqr(player) <= NEON_FINISHER_RANGE_SQR)) {
			targets.add(target);
		}
		targets.sort(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(player)));
		if (targets.size() > NEON_FINISHER_MAX_TARGETS) {
			return new ArrayList<>(targets.subList(0, NEON_FINISHER_MAX_TARGETS));
		}
		return targets;
	}

	/**
	 * Advances the clap finisher by one tick. The run's clock is elapsed = 112 − ticksRemaining,
	 * and the phase is chosen from it: 0–33 lift the right side, 34–67 also lift the left side,
	 * 68–91 pull both sides together, and at 92 crush and end.
	 */
	private static void tickClapFinisher(ServerLevel level, ServerPlayer player, UUID playerId) {
		ClapFinisherState state = CLAP_FINISHERS.get(playerId);
		if (state == null) {
			return;
		}

		// Example: on the first tick ticksRemaining is 112 so elapsed is 0; at ticksRemaining 20
		// elapsed is 92 and the crush branch runs.
		int elapsed = CLAP_FINISHER_DURATION_TICKS - state.ticksRemaining();
		Vec3 look = player.getLookAngle().normalize();
		Vec3 right = look.cross(new Vec3(0.0D, 1.0D, 0.0D));
		if (right.lengthSqr() < 0.001D) {
			right = new Vec3(1.0D, 0.0D, 0.0D);
		}
		right = right.normalize();
		// The player is hovered on every tick of the run, before targets are checked, so they
		// float even on the tick the run ends.
		hoverPlayerDuringClap(player, elapsed);

		// Stored ids are kept unchanged; resolving each tick just filters out creatures that have
		// died or are no longer in this level.
		List<LivingEntity> rightTargets = resolveTargets(level, state.rightIds());
		List<LivingEntity> leftTargets = resolveTargets(level, state.leftIds());

		// If every target on both sides is gone, the run ends quietly with no crush.
		if (rightTargets.isEmpty() && leftTargets.isEmpty()) {
			CLAP_FINISHERS.remove(playerId);
			return;
		}

		// During the first phase only the right side rises, with its lift progress growing from
		// elapsed.
		if (elapsed < CLAP_FINISHER_RIGHT_TICKS) {
			liftClapSide(level, player, rightTargets, look, right, true, elapsed, 0.0F);
			pulseHandLine(level, player, right, true, elapsed);
		} else if (elapsed < CLAP_FINISHER_LEFT_TICKS) {
			liftClapSide(level, player, rightTargets, look, right, true, elapsed, 1.0F);
			liftClapSide(level, player, leftTargets, look, right, false, elapsed - CLAP_FINISHER_RIGHT_TICKS, 0.0F);
			pulseHandLine(level, player, right, false, elapsed);
		} else if (elapsed < CLAP_FINISHER_CLAP_TICKS) {
			liftClapSide(level, player, rightTargets, look, right, true, elapsed, 1.0F);
			liftClapSide(level, player, leftTargets, look, right, false, elapsed, 1.0F);
			pullSidesToCenter(level, player, rightTargets, leftTargets, look, right, elapsed);
		} else {
			crushClapCenter(level, player, rightTargets, leftTargets, look);
			CLAP_FINISHERS.remove(playerId);
			return;
		}

		if (elapsed % 5 == 0) {
			spawnGroundLiftParticles(level, player);
		}

		// Records are immutable, so the decremented count is stored as a new state holding the
		// same id lists.
		int next = state.ticksRemaining() - 1;
		if (next <= 0) {
			crushClapCenter(level, player, rightTargets, leftTargets, look);
			CLAP_FINISHERS.remove(playerId);
		} else {
			CLAP_FINISHERS.put(playerId, new ClapFinisherState(state.leftIds(), state.rightIds(), next));
		}
	}

	/**
	 * Looks up each id in the level and keeps only living creatures, preserving the stored order
	 * so column positions stay stable between ticks.
	 */
	private static List<LivingEntity> resolveTargets(ServerLevel level, List<Integer> ids) {
		List<LivingEntity> result = new ArrayList<>();
		for (Integer id : ids) {
			Entity entity = level.getEntity(id);
			if (entity instanceof LivingEntity target && target.isAlive()) {
				result.add(target);
			}
		}
		return result;
	}

	/**
	 * Keeps the player floating during the clap: existing velocity is cut to 35% each tick and a
	 * small vertical push added, +0.18 for the first 26 ticks, +0.04 until the clap, then −0.04 to
	 * settle.
	 */
	private static void hoverPlayerDuringClap(ServerPlayer player, int elapsed) {
		double hover = elapsed < 26 ? 0.18D : elapsed < CLAP_FINISHER_CLAP_TICKS ? 0.04D : -0.04D;
		player.setDeltaMovement(player.getDeltaMovement().scale(0.35D).add(0.0D, hover, 0.0D));
		// Resetting fall distance each tick keeps the hover from turning into fall damage when the
		// player lands.
		player.resetFallDistance();
		player.hurtMarked = true;
	}

	/**
	 * Pulls one side's creatures toward a column 5.5 blocks ahead and 5 blocks to that side of the
	 * player's eyes. Progress is elapsed / 26 capped at 1, but forcedProgress can raise it, which
	 * is how a side that has finished rising is held at full height.
	 */
	private static void liftClapSide(ServerLevel level, ServerPlayer player, List<LivingEntity> targets, Vec3 look,
			Vec3 right, boolean rightSide, int elapsed, float forcedProgress) {
		float progress = Math.max(forcedProgress, Math.min(1.0F, elapsed / 26.0F));
		Vec3 sideDir = rightSide ? right : right.scale(-1.0D);
		// The column's base height rises from 1.6 to 2.7 blocks above eye level as progress goes
		// from 0 to 1.
		Vec3 base = player.getEyePosition().add(look.scale(5.5D)).add(sideDir.scale(5.0D)).add(0.0D, 1.6D + progress * 1.1D, 0.0D);
		int count = Math.max(1, targets.size());
		for (int i = 0; i < targets.size(); i++) {
			LivingEntity target = targets.get(i);
			// Spreads targets front to back along the look direction, centred on the column: with
			// 3 targets the offsets are −1.15, 0 and +1.15 blocks. A small sine bob offset by
			// index keeps them from moving in lockstep.
			double stack = (i - (count - 1) / 2.0D) * 1.15D;
			Vec3 point = base.add(look.scale(stack)).add(0.0D, Math.sin((elapsed + i) * 0.22D) * 0.25D, 0.0D);
			Vec3 pull = point.subtract(target.position().add(0.0D, target.getBbHeight() * 0.52D, 0.0D));
			// Old velocity is damped to 7% and replaced mostly by a pull toward the slot, 0.42 to
			// 0.56 of the gap per tick, plus 0.10 upward. The pull aims at about mid-body height
			// so creatures are centred on the point rather than standing on it.
			target.setDeltaMovement(target.getDeltaMovement().scale(0.07D).add(pull.scale(0.42D + progress * 0.14D)).add(0.0D, 0.10D, 0.0D));
			target.resetFallDistance();
			target.hurtMarked = true;
			if (elapsed % 3 == 0) {
				level.sendParticles(ParticleTypes.END_ROD, point.x, point.y, point.z, 3, 0.18D, 0.16D, 0.18D, 0.02D);
				level.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), target.getY() + target.getBbHeight() * 0.55D, target.getZ(), 4, 0.25D, 0.22D, 0.25D, 0.07D);
			}
		}
	}

	/**
	 * Drives both columns inward over the 24 ticks between elapsed 68 and 92. Each group aims at a
	 * point offset sideways from the shared centre by 2.8 × (1 − progress), so at elapsed 80
	 * (progress 0.5) each side is 1.4 blocks from the centre, and at the clap both aim at the
	 * centre itself.
	 */
	private static void pullSidesToCenter(ServerLevel level, ServerPlayer player, List<LivingEntity> rightTargets,
			List<LivingEntity> leftTargets, Vec3 look, Vec3 right, int elapsed) {
		// Math.max(1, …) keeps the divisor non-zero if the two phase constants are ever made
		// equal.
		float progress = Math.min(1.0F, (float) (elapsed - CLAP_FINISHER_LEFT_TICKS) / Math.max(1, CLAP_FINISHER_CLAP_TICKS - CLAP_FINISHER_LEFT_TICKS));
		Vec3 center = player.getEyePosition().add(look.scale(6.1D)).add(0.0D, 2.35D, 0.0D);
		pullGroupToCenter(level, player, rightTargets, center.add(right.scale(2.8D * (1.0D - progress))), progress);
		pullGroupToCenter(level, player, leftTargets, center.add(right.scale(-2.8D * (1.0D - progress))), progress);
		if (elapsed % 4 == 0) {
			level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y, center.z, 10, 0.75D, 0.45D, 0.75D, 0.12D);
		}
	}

	/**
	 * Pulls every creature in a group toward one point, with strength rising from 0.46 to 0.72 of
	 * the gap per tick as progress grows.
	 */
	private static void pullGroupToCenter(ServerLevel level, ServerPlayer player, List<LivingEntity> targets, Vec3 point, float progress) {
		for (LivingEntity target : targets) {
			Vec3 pull = point.subtract(target.position().add(0.0D, target.getBbHeight() * 0.52D, 0.0D));
			target.setDeltaMovement(target.getDeltaMovement().scale(0.05D).add(pull.scale(0.46D + progress * 0.26D)));
			target.resetFallDistance();
			target.hurtMarked = true;
			// Once progress passes 0.65 (from elapsed 84, 16 / 24 ≈ 0.67) each creature takes 2
			// magic damage on every third game tick. The check uses the level's game time, not the
			// run's clock.
			if (progress > 0.65F && level.getGameTime() % 3L == 0L) {
				target.hurtServer(level, player.damageSources().magic(), 2.0F);
			}
		}
	}

	/**
	 * Ends the clap: every remaining creature on either side is flung toward the same centre used
	 * by pullSidesToCenter, 6.1 blocks ahead of the eyes and 2.35 up, and takes 22 magic damage,
	 * which unlike the neon slashes is not passed through GenericNodePerks.scaleDamage.
	 */
	private static void crushClapCenter(ServerLevel level, ServerPlayer player, List<LivingEntity> rightTargets,
			List<LivingEntity> leftTargets, Vec3 look) {
		Vec3 center = player.getEyePosition().add(look.normalize().scale(6.1D)).add(0.0D, 2.35D, 0.0D);
		List<LivingEntity> all = new ArrayList<>();
		all.addAll(rightTargets);
		all.addAll(leftTargets);
		for (LivingEntity target : all) {
			Vec3 impact = center.subtract(target.position().add(0.0D, target.getBbHeight() * 0.52D, 0.0D));
			// The new velocity replaces the old one entirely: 1.25 blocks per tick toward the
			// centre plus a small upward push.
			target.setDeltaMovement(impact.normalize().scale(1.25D).add(0.0D, 0.12D, 0.0D));
			target.hurtMarked = true;
			target.hurtServer(level, player.damageSources().magic(), CLAP_FINISHER_CRUSH_DAMAGE);
			GoreEffects.impactGore(level, target, impact, 22.0F);
			GoreEffects.limbBurst(level, target, impact, 42);
			// The extra burst runs only when the creature is dead after the hit, so it follows
			// from the damage just dealt.
			if (!target.isAlive()) {
				GoreEffects.bloodBurst(level, target, 52);
			}
		}
		level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y, center.z, 3, 0.35D, 0.2D, 0.35D, 0.02D);
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y, center.z, 70, 1.1D, 0.75D, 1.1D, 0.25D);
		spawnBlockPulse(level, BlockPos.containing(center), 86, 1.65D);
		level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 1.05F, 0.75F);
		level.playSound(null, center.x, center.y, center.z, ModSounds.HEAD_EXPLODE, SoundSource.PLAYERS, 2.0F, 0.88F);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_SONIC_BOOM,
				SoundSource.PLAYERS, 1.25F, 0.55F);
	}

	/**
	 * Draws a particle line from just beside the player's eyes out to the side being lifted, every
	 * third tick, as a visual link to that column.
	 */
	private static void pulseHandLine(ServerLevel level, ServerPlayer player, Vec3 right, boolean rightHand, int elapsed) {
		Vec3 look = player.getLookAngle().normalize();
		Vec3 side = rightHand ? right : right.scale(-1.0D);
		Vec3 start = player.getEyePosition().add(side.scale(0.55D)).add(0.0D, 0.35D, 0.0D);
		Vec3 end = start.add(side.scale(5.2D)).add(look.scale(4.4D)).add(0.0D, 1.15D, 0.0D);
		if (elapsed % 3 == 0) {
			spawnTelekineticProjectileLine(level, start, end, elapsed);
		}
	}

	/**
	 * Advances the neon finisher by one tick: creatures are held in a crescent, slashed every 7
	 * ticks once the 28-tick lift is over, and blasted outward on the last tick. elapsed = 92 −
	 * ticksRemaining, so it runs from 0 to 91.
	 */
	private static void tickNeonFinisher(ServerLevel level, ServerPlayer player, UUID playerId) {
		NeonFinisherState state = NEON_FINISHERS.get(playerId);
		if (state == null) {
			return;
		}

		int elapsed = NEON_FINISHER_DURATION_TICKS - state.ticksRemaining();
		Vec3 look = player.getLookAngle().normalize();
		Vec3 right = look.cross(new Vec3(0.0D, 1.0D, 0.0D));
		if (right.lengthSqr() < 0.001D) {
			right = new Vec3(1.0D, 0.0D, 0.0D);
		}
		right = right.normalize();

		// Dead or unloaded creatures are skipped each tick but stay in the stored id list; once
		// none resolve, the run is dropped without the final burst.
		List<LivingEntity> targets = new ArrayList<>();
		for (Integer id : state.targetIds()) {
			Entity entity = level.getEntity(id);
			if (entity instanceof LivingEntity target && target.isAlive()) {
				targets.add(target);
			}
		}

		if (targets.isEmpty()) {
			NEON_FINISHERS.remove(playerId);
			return;
		}

		// Positions are recomputed from the player's current look every tick, so the crescent
		// turns with the player's view.
		holdTargetsInCrescent(level, player, targets, look, right, elapsed);

		if (elapsed % 5 == 0) {
			spawnGroundLiftParticles(level, player);
		}
		// Three ambient cues at fixed ticks during the lift.
		if (elapsed == 10 || elapsed == 22 || elapsed == 34) {
			level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_AMBIENT,
					SoundSource.PLAYERS, 0.7F, 1.95F);
		}

		if (elapsed >= NEON_FINISHER_LIFT_TICKS && elapsed % 7 == 0) {
			// Slash ticks are elapsed 28, 35, 42 …; pass is the index of that slash, so elapsed 28
			// is pass 0 and elapsed 91 is pass 9.
			int pass = Math.max(0, (elapsed - NEON_FINISHER_LIFT_TICKS) / 7);
			slashCrescentPass(level, player, targets, look, right, pass);
		}

		int next = state.ticksRemaining() - 1;
		// On the last tick (ticksRemaining 1, elapsed 91) the final burst follows that tick's
		// slash pass, and the state is removed.
		if (next <= 0) {
			finalCrescentBurst(level, player, targets, look);
			NEON_FINISHERS.remove(playerId);
		} else {
			NEON_FINISHERS.put(playerId, new NeonFinisherState(state.targetIds(), next));
		}
	}

	/**
	 * Arranges targets on an arch centred 5.4 blocks ahead of the eyes and 1.45 up. Lift progress
	 * is elapsed / 28 capped at 1; as it grows the arch widens and rises.
	 */
	private static void holdTargetsInCrescent(ServerLevel level, ServerPlayer player, List<LivingEntity> targets,
			Vec3 look, Vec3 right, int elapsed) {
		Vec3 center = player.getEyePosition().add(look.scale(5.4D)).add(0.0D, 1.45D, 0.0D);
		int count = Math.max(1, targets.size());
		float liftProgress = Math.min(1.0F, (float) elapsed / Math.max(1, NEON_FINISHER_LIFT_TICKS));
		for (int i = 0; i < targets.size(); i++) {
			LivingEntity target = targets.get(i);
			// t spreads targets evenly from 0 to 1; a lone target gets 0.5 so it sits at the top
			// of the arch.
			double t = count == 1 ? 0.5D : i / (double) (count - 1);
			double angle = Math.toRadians(-86.0D + t * 172.0D);
			// The angle runs from −86° to +86°. Example with 3 targets at lift 0: the ends are
			// about 4.34 blocks to either side and 0.15 up, the middle is straight ahead and 2.15
			// up, so the sides sit lower than the middle.
			double side = Math.sin(angle) * (4.35D + liftProgress * 0.45D);
			double vertical = Math.cos(angle) * 2.15D + liftProgress * 0.85D;
			Vec3 crescentPoint = center.add(right.scale(side)).add(0.0D, vertical, 0.0D);
			Vec3 pull = crescentPoint.subtract(target.position().add(0.0D, target.getBbHeight() * 0.52D, 0.0D));
			// Same scheme as the clap columns: old velocity cut to 5%, pull of 0.34 to 0.54 of the
			// gap, plus 0.10 upward so creatures do not sag under gravity between ticks.
			target.setDeltaMovement(target.getDeltaMovement().scale(0.05D).add(pull.scale(0.34D + liftProgress * 0.20D)).add(0.0D, 0.10D, 0.0D));
			target.resetFallDistance();
			target.hurtMarked = true;
			if (elapsed % 3 == 0) {
				level.sendParticles(ParticleTypes.END_ROD, crescentPoint.x, crescentPoint.y, crescentPoint.z, 3, 0.20D, 0.16D, 0.20D, 0.02D);
				level.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), target.getY() + target.getBbHeight() * 0.55D, target.getZ(), 3, 0.28D, 0.22D, 0.28D, 0.05D);
			}
		}
	}

	/**
	 * Fires one slash pass from a point just ahead of the player's eyes. The origin shifts
	 * sideways with pass % 5: −1.1, −0.55, 0, +0.55, +1.1 blocks, then repeats.
	 */
	private static void slashCrescentPass(ServerLevel level, ServerPlayer player, List<LivingEntity> targets,
			Vec3 look, Vec3 right, int pass) {
		Vec3 origin = player.getEyePosition().add(look.scale(1.15D)).add(right.scale((pass % 5 - 2) * 0.55D)).add(0.0D, 0.25D, 0.0D);
		for (int i = 0; i < targets.size(); i++) {
			LivingEntity target = targets.get(i);
			// For passes 0 to 5 only every other target is hit, alternating which half; from pass
			// 6 onward every target is hit on each pass.
			if ((i + pass) % 2 != 0 && pass <= NEON_FINISHER_PROJECTILE_PASSES) {
				continue;
			}
			Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
			spawnTelekineticProjectileLine(level, origin, targetCenter, pass);
			// Base damage grows with the target's maximum health, capped: 20 max health gives 7 +
			// 0.7 = 7.7, while 200 max health gives 7 + 6 = 13 before perk scaling.
			float damage = NEON_FINISHER_SLASH_DAMAGE + Math.min(6.0F, target.getMaxHealth() * 0.035F);
			damage = GenericNodePerks.scaleDamage(player, POWER_KEY, damage);
			target.hurtServer(level, player.damageSources().magic(), damage);
			// Knockback points away from a spot 0.7 above the player's feet; if the target sits on
			// that spot, the look direction is used to avoid normalizing a zero vector.
			Vec3 knock = targetCenter.subtract(player.position().add(0.0D, 0.7D, 0.0D));
			if (knock.lengthSqr() < 0.001D) {
				knock = look;
			}
			target.setDeltaMovement(target.getDeltaMovement().scale(0.12D).add(knock.normalize().scale(0.20D)).add(0.0D, 0.10D, 0.0D));
			target.hurtMarked = true;
			target.resetFallDistance();
		}
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.TRIDENT_RIPTIDE_1,
				SoundSource.PLAYERS, 0.55F, 1.85F + Math.min(0.35F, pass * 0.04F));
	}

	/**
	 * Last blast of the neon finisher: each remaining target takes 11.55 base damage scaled by
	 * perks and is thrown outward and up, replacing its current velocity.
	 */
	private static void finalCrescentBurst(ServerLevel level, ServerPlayer player, List<LivingEntity> targets, Vec3 look) {
		for (LivingEntity target : targets) {
			Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
			target.hurtServer(level, player.damageSources().magic(), GenericNodePerks.scaleDamage(player, POWER_KEY, 11.55F));
			Vec3 knock = targetCenter.subtract(player.position().add(0.0D, 0.7D, 0.0D));
			if (knock.lengthSqr() < 0.001D) {
				knock = look;
			}
			target.setDeltaMovement(knock.normalize().scale(0.75D).add(0.0D, 0.34D, 0.0D));
			target.hurtMarked = true;
		}
		spawnBlockPulse(level, player.blockPosition(), 70, 1.45D);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.GENERIC_EXPLODE,
				SoundSource.PLAYERS, 0.55F, 1.65F);
	}

	/**
	 * Draws an alternating particle line between two points. The number of segments is ceil(length
	 * × 2.2) clamped to 4–22; a 5-block line gives 11 segments and 12 particles, since both ends
	 * are drawn.
	 */
	private static void spawnTelekineticProjectileLine(ServerLevel level, Vec3 start, Vec3 end, int pass) {
		Vec3 ray = end.subtract(start);
		double length = ray.length();
		if (length < 0.001D) {
			return;
		}
		Vec3 step = ray.normalize();
		int points = Math.max(4, Math.min(22, (int) Math.ceil(length * 2.2D)));
		for (int i = 0; i <= points; i++) {
			double progress = i / (double) points;
			Vec3 point = start.add(step.scale(length * progress));
			// pass shifts the alternation, so successive lines along the same path swap which
			// points get which particle.
			if ((i + pass) % 2 == 0) {
				level.sendParticles(ParticleTypes.END_ROD, point.x, point.y, point.z, 1, 0.025D, 0.025D, 0.025D, 0.0D);
			} else {
				level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z, 1, 0.018D, 0.018D, 0.018D, 0.0D);
			}
		}
	}

	/**
	 * Draws 42 block-dust puffs in a broken ring around the player, with radius stepping 1.4 +
	 * 0.55 × (i % 7), i.e. from 1.4 to 4.7 blocks.
	 */
	private static void spawnGroundLiftParticles(ServerLevel level, ServerPlayer player) {
		BlockPos base = player.blockPosition();
		for (int i = 0; i < 42; i++) {
			double angle = (Math.PI * 2.0D) * i / 42.0D;
			double radius = 1.4D + (i % 7) * 0.55D;
			double x = player.getX() + Math.cos(angle) * radius;
			double z = player.getZ() + Math.sin(angle) * radius;
			BlockPos pos = BlockPos.containing(x, player.getY() - 0.15D, z);
			BlockState state = level.getBlockState(pos.below());
			// If the ground at a ring point is air, the block under the player is used instead; if
			// that is air too, only the spark is drawn.
			if (state.isAir()) {
				state = level.getBlockState(base.below());
			}
			if (!state.isAir()) {
				level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), x, player.getY() + 0.05D, z, 3, 0.12D, 0.45D, 0.12D, 0.2D);
			}
			if (i % 3 == 0) {
				level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, player.getY() + 0.25D, z, 1, 0.05D, 0.35D, 0.05D, 0.1D);
			}
		}
	}

	/**
	 * Releases the held target and, when throwTarget is true, launches it along the look
	 * direction. Hold state is cleared before any check, so a throw refused by cooldown or limit
	 * still drops the creature.
	 */
	public static void stopHolding(ServerPlayer player, boolean throwTarget) {
		UUID playerId = player.getUUID();
		OVERCLOCKED_HELD_TARGETS.remove(playerId);
		Integer targetId = HELD_TARGETS.remove(playerId);
		HOLD_SOUND_TICKS.remove(playerId);
		HOLD_TICKS.remove(playerId);
		// The active check comes after clearing, so setActive can call this on deactivation and
		// still have the hold released.
		if (!throwTarget || targetId == null || !canUseActiveTelekinesis(player)) {
			return;
		}
		if (THROW_COOLDOWNS.containsKey(playerId)) {
			// Converts remaining ticks to whole seconds, rounding up: 21 ticks shows 2, 20 shows
			// 1.
			int cd = (THROW_COOLDOWNS.get(playerId) + 19) / 20;
			sendOverlay(player, Component.translatable("compoundvmod.telekinesis.overlay.throw_cooldown", cd));
			level(player).playSound(null, player.getX(), player.getY(), player.getZ(),
					SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.45F, 0.7F);
			return;
		}
		int maxThrows = maxThrowsFor(player);
		int throwCount = THROW_COUNTS.getOrDefault(playerId, 0);
		// At the throw limit (6, or 12 when overclocked) further throws are refused until
		// tickThrowReset clears the count; the message shows the seconds left on that timer,
		// rounded up.
		if (throwCount >= maxThrows) {
			sendOverlay(player, Component.translatable("compoundvmod.telekinesis.overlay.throw_locked", (THROW_RESET_TIMERS.getOrDefault(playerId, 0) + 19) / 20));
			level(player).playSound(null, player.getX(), player.getY(), player.getZ(),
					SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.45F, 0.6F);
			return;
		}

		ServerLevel level = level(player);
		Entity target = level.getEntity(targetId);
		// If the held creature has died or gone, nothing is thrown and neither the count nor the
		// cooldown is spent.
		if (target instanceof LivingEntity livingEntity && livingEntity.isAlive()) {
			// Velocity is replaced outright: 2.2 blocks per tick along the look plus 0.35 up, or
			// 3.25 and 0.52 when overclocked.
			Vec3 throwVelocity = player.getLookAngle().normalize().scale(isOverclocked(player) ? OVERCLOCKED_THROW_STRENGTH : THROW_STRENGTH)
					.add(0.0D, isOverclocked(player) ? 0.52D : 0.35D, 0.0D);
			livingEntity.setDeltaMovement(throwVelocity);
			livingEntity.hurtMarked = true;
			level.playSound(null, livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(),
					SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.8F, 1.4F);
			// Each throw restarts the 2400-tick reset window, so the count only clears after that
			// long without a throw.
			int newCount = throwCount + 1;
			THROW_COUNTS.put(playerId, newCount);
			THROW_RESET_TIMERS.put(playerId, THROW_RESET_TICKS);
			THROW_COOLDOWNS.put(playerId, GenericNodePerks.scaleCooldown(player, POWER_KEY, THROW_COOLDOWN_TICKS));
			sendOverlay(player, Component.translatable("compoundvmod.telekinesis.overlay.throws", newCount, maxThrows));
		}
	}

	/**
	 * Copies the message before styling it so the caller's component is left unchanged, then shows
	 * it above the hotbar.
	 */
	private static void sendOverlay(ServerPlayer player, Component text) {
		player.sendOverlayMessage(text.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
	}

	/**
	 * Pushes every living creature, dropped item and projectile within 6 blocks (9.5 overclocked)
	 * directly away from the player. Ends any single hold afterwards.
	 */
	public static void shockwave(ServerPlayer player) {
		UUID playerId = player.getUUID();
		if (!canUseActiveTelekinesis(player) || SHOCKWAVE_COOLDOWNS.containsKey(playerId)) {
			return;
		}

		boolean overclocked = isOverclocked(player);
		double rangeSqr = overclocked ? OVERCLOCKED_SHOCKWAVE_RANGE_SQR : SHOCKWAVE_RANGE_SQR;
		ServerLevel level = level(player);
		// The candidate filter limits the push to those three entity kinds; other entities within
		// range are not moved.
		for (Entity entity : level.getEntities(EntityTypeTest.forClass(Entity.class), candidate ->
				candidate != player && candidate.isAlive() && candidate.distanceToSqr(player) <= rangeSqr
						&& (candidate instanceof LivingEntity || candidate instanceof ItemEntity || candidate instanceof Projectile))) {
			Vec3 push = entity.position().subtract(player.position());
			// An entity at the player's exact position is pushed along the look direction instead,
			// since a zero vector cannot be normalized.
			if (push.lengthSqr() < 0.001D) {
				push = player.getLookAngle();
			}
			// Items and projectiles are pushed harder than creatures: 1.65 × 1.25 ≈ 2.06 normally,
			// or 2.55 × 1.35 ≈ 3.44 when overclocked.
			double scale = entity instanceof LivingEntity
					? (overclocked ? OVERCLOCKED_SHOCKWAVE_STRENGTH : SHOCKWAVE_STRENGTH)
					: (overclocked ? OVERCLOCKED_SHOCKWAVE_STRENGTH * 1.35D : SHOCKWAVE_STRENGTH * 1.25D);
			entity.setDeltaMovement(push.normalize().scale(scale).add(0.0D, overclocked ? 0.85D : 0.45D, 0.0D));
			entity.hurtMarked = true;
			// Only the overclocked shockwave deals damage, 3 magic to each living creature it
			// pushes.
			if (overclocked && entity instanceof LivingEntity livingEntity) {
				livingEntity.hurtServer(level, player.damageSources().magic(), 3.0F);
			}
		}

		spawnBlockPulse(level, player.blockPosition(), overclocked ? 52 : 28, overclocked ? 1.55D : 1.0D);
		if (overclocked) {
			level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 0.95D, player.getZ(), 24, 0.75D, 0.55D, 0.75D, 0.16D);
		}
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_SONIC_BOOM,
				SoundSource.PLAYERS, overclocked ? 1.15F : 0.9F, overclocked ? 1.25F : 1.8F);
		// The cooldown is set even when nothing was in range.
		SHOCKWAVE_COOLDOWNS.put(playerId, GenericNodePerks.scaleCooldown(player, POWER_KEY, overclocked ? OVERCLOCKED_SHOCKWAVE_COOLDOWN_TICKS : SHOCKWAVE_COOLDOWN_TICKS));
		// Only the single hold is dropped here; the pushed creature would otherwise be dragged
		// straight back by pullHeldTarget on the next tick.
		HELD_TARGETS.remove(playerId);
	}

	/**
	 * Knocks the main-hand item out of the creature the player aims at. Overclocked players get
	 * the area version instead; both share DISARM_COOLDOWNS.
	 */
	public static void disarm(ServerPlayer player) {
		UUID playerId = player.getUUID();
		if (!canUseActiveTelekinesis(player) || DISARM_COOLDOWNS.containsKey(playerId)) {
			return;
		}

		if (isOverclocked(player)) {
			overclockedMassDisarm(player);
			return;
		}

		LivingEntity target = findLookedAtTarget(player);
		// Large creatures, by isLargeTarget's size and health limits, cannot be disarmed.
		if (target == null || isLargeTarget(target)) {
			playFailedActivationSound(player, playerId);
			return;
		}

		ItemStack heldItem = target.getMainHandItem();
		if (heldItem.isEmpty()) {
			playFailedActivationSound(player, playerId);
			return;
		}

		// The stack is copied before the slot is cleared, so the dropped entity holds its own
		// stack rather than the emptied one.
		ItemStack dropped = heldItem.copy();
		target.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
		ItemEntity item = target.spawnAtLocation(level(player), dropped);
		if (item != null) {
			// The dropped item flies away from the player at 0.45 plus 0.25 up; if the creature
			// stands on the player's position the look direction is used instead.
			Vec3 push = target.position().subtract(player.position());
			if (push.lengthSqr() < 0.001D) {
				push = player.getLookAngle();
			}
			item.setDeltaMovement(push.normalize().scale(0.45D).add(0.0D, 0.25D, 0.0D));
			item.hurtMarked = true;
		}
		spawnBlockPulse(level(player), target.blockPosition(), 12, 0.45D);
		level(player).playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.ITEM_PICKUP,
				SoundSource.PLAYERS, 0.65F, 0.55F);
		// The cooldown is set only on success; a miss or empty hand costs only the throttled
		// failure sound.
		DISARM_COOLDOWNS.put(playerId, DISARM_COOLDOWN_TICKS);
	}

	/**
	 * Disarms up to 6 creatures (OVERCLOCKED_MAX_TARGETS × 2) in a cone ahead of the player,
	 * nearest first.
	 */
	private static void overclockedMassDisarm(ServerPlayer player) {
		UUID playerId = player.getUUID();
		if (DISARM_COOLDOWNS.containsKey(playerId)) {
			return;
		}

		ServerLevel level = level(player);
		Vec3 start = player.getEyePosition();
		Vec3 look = player.getLookAngle().normalize();
		// The search box is the player's box stretched 18 blocks along the look and padded by 3
		// blocks on every side; HOLD_DISTANCE is reused here as that padding.
		AABB searchArea = player.getBoundingBox().expandTowards(look.scale(HOLD_RANGE)).inflate(HOLD_DISTANCE);
		int disarmed = 0;
		List<LivingEntity> targets = new ArrayList<>();
		for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), candidate ->
				candidate != player && candidate.isAlive() && !isLargeTarget(candidate)
						&& candidate.distanceToSqr(player) <= HOLD_RANGE_SQR && candidate.getBoundingBox().intersects(searchArea))) {
			Vec3 toTarget = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D).subtract(start);
			// Keeps only creatures whose centre is within about 57° of the look direction (dot ≥
			// 0.55).
			if (toTarget.lengthSqr() <= 0.001D || look.dot(toTarget.normalize()) < 0.55D) {
				continue;
			}
			targets.add(target);
		}
		// Sorting first makes the 6-target cap keep the nearest creatures.
		targets.sort(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(player)));

		for (LivingEntity target : targets) {
			ItemStack heldItem = target.getMainHandItem();
			if (heldItem.isEmpty()) {
				continue;
			}
			ItemStack dropped = heldItem.copy();
			target.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
			ItemEntity item = target.spawnAtLocation(level, dropped);
			if (item != null) {
				Vec3 push = target.position().subtract(player.position());
				if (push.lengthSqr() < 0.001D) {
					push = player.getLookAngle();
				}
				item.setDeltaMovement(push.normalize().scale(0.75D).add(0.0D, 0.42D, 0.0D));
				item.hurtMarked = true;
			}
			spawnBlockPulse(level, target.blockPosition(), 8, 0.38D);
			level.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), target.getY() + target.getBbHeight() * 0.55D, target.getZ(), 8, 0.25D, 0.2D, 0.25D, 0.06D);
			disarmed++;
			// Only creatures that actually had an item count toward the cap; empty-handed ones are
			// skipped without using a slot.
			if (disarmed >= OVERCLOCKED_MAX_TARGETS * 2) {
				break;
			}
		}

		// With nothing disarmed, no cooldown is spent.
		if (disarmed <= 0) {
			playFailedActivationSound(player, playerId);
			return;
		}
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ITEM_PICKUP,
				SoundSource.PLAYERS, 0.85F, 0.72F);
		DISARM_COOLDOWNS.put(playerId, OVERCLOCKED_DISARM_COOLDOWN_TICKS);
		sendOverlay(player, Component.translatable("compoundvmod.telekinesis.overlay.mass_disarm", disarmed));
	}

	/**
	 * Breaks the iron door, trapdoor or bars block the player is looking at within 8 blocks,
	 * dropping it as items. Called as the fallback when startHolding finds no creature.
	 */
	private static void ironBend(ServerPlayer player) {
		UUID playerId = player.getUUID();
		if (!canUseActiveTelekinesis(player) || IRON_BEND_COOLDOWNS.containsKey(playerId)) {
			return;
		}

		ServerLevel level = level(player);
		Vec3 start = player.getEyePosition();
		Vec3 end = start.add(player.getLookAngle().normalize().scale(IRON_BEND_RANGE));
		// COLLIDER ignores blocks without collision, and fluids are ignored, so the ray can pass
		// through water to reach the block behind it.
		BlockHitResult hitResult = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, player));
		// Missing or hitting a non-iron block costs no cooldown and gives no feedback.
		if (hitResult.getType() != HitResult.Type.BLOCK) {
			return;
		}

		BlockPos pos = hitResult.getBlockPos();
		BlockState state = level.getBlockState(pos);
		if (!isBendableIron(state)) {
			return;
		}

		bendIronAt(level, player, pos);
		// A door is two blocks tall, so the matching half above or below is broken too; the other
		// half is only touched if it is also an iron door.
		if (state.is(Blocks.IRON_DOOR)) {
			BlockPos above = pos.above();
			BlockPos below = pos.below();
			if (level.getBlockState(above).is(Blocks.IRON_DOOR)) {
				bendIronAt(level, player, above);
			}
			if (level.getBlockState(below).is(Blocks.IRON_DOOR)) {
				bendIronAt(level, player, below);
			}
		}

		spawnBlockPulse(level, pos, 18, 0.55D);
		level.playSound(null, pos, SoundEvents.ANVIL_DESTROY, SoundSource.BLOCKS, 0.65F, 1.35F);
		IRON_BEND_COOLDOWNS.put(playerId, IRON_BEND_COOLDOWN_TICKS);
		// Each successful bend costs a fixed 0.25 food exhaustion on top of the 140-tick cooldown.
		player.causeFoodExhaustion(0.25F);
	}

	private static boolean isBendableIron(BlockState state) {
		return state.is(Blocks.IRON_DOOR) || state.is(Blocks.IRON_TRAPDOOR) || state.is(Blocks.IRON_BARS);
	}

	private static void bendIronAt(ServerLevel level, ServerPlayer player, BlockPos pos) {
		level.destroyBlock(pos, true, player, 512);
	}

	/**
	 * Per-tick driver for one level. Players without the power or in spectator mode lose all their
	 * state, including active mode. Everyone else has every cooldown counted down, then
	 * exhaustion, finishers and, while active, hold, item pull and projectile shield are advanced.
	 */
	private static void tickLevel(ServerLevel level) {
		for (ServerPlayer player : level.players()) {
			UUID playerId = player.getUUID();
			if (!ModPowers.hasTelekinesisPower(player) || player.isSpectator()) {
				clearPlayerState(playerId);
				continue;
			}

			// Cooldowns are counted down before anything else so a cooldown ending this tick is
			// clear before the abilities and finishers that follow run.
			tickCooldown(SHOCKWAVE_COOLDOWNS, playerId);
			tickCooldown(DISARM_COOLDOWNS, playerId);
			tickCooldown(IRON_BEND_COOLDOWNS, playerId);
			tickCooldown(ACTIVE_COOLDOWNS, playerId);
			tickCooldown(FAILED_ACTIVATE_SOUND_COOLDOWNS, playerId);
			tickCooldown(THROW_COOLDOWNS, playerId);
			tickCooldown(GRAVITY_FINISHER_COOLDOWNS, playerId);
			tickThrowReset(playerId);
			tickActiveExhaustion(player, playerId);
			// Finishers advance whether or not the player is still active; deactivating does not
			// stop a run in progress.
			tickNeonFinisher(level, player, playerId);
			tickClapFinisher(level, player, playerId);

			// Everything in this branch needs active mode; each call does nothing for players
			// without the matching state.
			if (ACTIVE_PLAYERS.contains(playerId)) {
				tickHoldSound(player, playerId);
				pullHeldTarget(level, player, playerId);
				pullNearbyItems(level, player);
				deflectIncomingProjectiles(level, player);
			} else {
				HELD_TARGETS.remove(playerId);
				OVERCLOCKED_HELD_TARGETS.remove(playerId);
				HOLD_SOUND_TICKS.remove(playerId);
				HOLD_TICKS.remove(playerId);
			}
		}
	}

	/**
	 * Counts down the throw-limit window. It only runs while a throw count exists; when the timer
	 * reaches zero both the count and the timer are removed, restoring the full throw allowance.
	 */
	private static void tickThrowReset(UUID playerId) {
		if (!THROW_COUNTS.containsKey(playerId)) {
			return;
		}
		// A missing timer reads as 0, so 0 − 1 clears the count on the next tick rather than
		// leaving it stuck.
		int timer = THROW_RESET_TIMERS.getOrDefault(playerId, 0) - 1;
		if (timer <= 0) {
			THROW_COUNTS.remove(playerId);
			THROW_RESET_TIMERS.remove(playerId);
		} else {
			THROW_RESET_TIMERS.put(playerId, timer);
		}
	}

	private static void startOverclockedHolding(ServerPlayer player) {
		List<LivingEntity> targets = findOverclockedTargets(player);
		if (!targets.isEmpty()) {
			Set<Integer> ids = new HashSet<>();
			for (LivingEntity target : targets) {
				ids.add(target.getId());
			}
			OVERCLOCKED_HELD_TARGETS.put(player.getUUID(), ids);
			HOLD_SOUND_TICKS.put(player.getUUID(), Math.max(6, TELEKINESIS_SOUND_INTERVAL_TICKS / 2));
			level(player).playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_POWER_SELECT,
					SoundSource.PLAYERS, 0.85F, 1.85F);
			level(player).sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 0.9D, player.getZ(),
					18, 0.65D, 0.45D, 0.65D, 0.12D);
			sendOverlay(player, Component.translatable("compoundvmod.telekinesis.overlay.overclocked_targets", ids.size(), OVERCLOCKED_MAX_TARGETS));
			return;
		}
		ironBend(player);
	}

	private static void stopOverclockedHolding(ServerPlayer player, boolean throwTarget) {
		UUID playerId = player.getUUID();
		Set<Integer> targetIds = OVERCLOCKED_HELD_TARGETS.remove(playerId);
		HOLD_SOUND_TICKS.remove(playerId);
		HOLD_TICKS.remove(playerId);
		if (!throwTarget || targetIds == null || targetIds.isEmpty() || !canUseActiveTelekinesis(player)) {
			return;
		}
		if (THROW_COOLDOWNS.containsKey(playerId)) {
			int cd = (THROW_COOLDOWNS.get(playerId) + 19) / 20;
			sendOverlay(player, Component.translatable("compoundvmod.telekinesis.overlay.throw_cooldown", cd));
			return;
		}

		ServerLevel level = level(player);
		Vec3 base = player.getLookAngle().normalize();
		Vec3 side = base.cross(new Vec3(0.0D, 1.0D, 0.0D));
		if (side.lengthSqr() < 0.001D) {
			side = new Vec3(1.0D, 0.0D, 0.0D);
		}
		side = side.normalize();
		int index = 0;
		for (Integer targetId : targetIds) {
			Entity target = level.getEntity(targetId);
			if (!(target instanceof LivingEntity livingEntity) || !livingEntity.isAlive()) {
				continue;
			}
			double spread = (index - (targetIds.size() - 1) / 2.0D) * 0.32D;
			Vec3 throwVelocity = base.add(side.scale(spread)).normalize().scale(OVERCLOCKED_THROW_STRENGTH).add(0.0D, 0.58D, 0.0D);
			livingEntity.setDeltaMovement(throwVelocity);
			livingEntity.hurtMarked = true;
			livingEntity.resetFallDistance();
			level.sendParticles(ParticleTypes.ELECTRIC_SPARK, livingEntity.getX(), livingEntity.getY() + livingEntity.getBbHeight() * 0.55D, livingEntity.getZ(), 12, 0.35D, 0.28D, 0.35D, 0.08D);
			index++;
		}
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_SONIC_BOOM,
				SoundSource.PLAYERS, 1.0F, 1.45F);
		THROW_COOLDOWNS.put(playerId, Math.max(12, THROW_COOLDOWN_TICKS / 2));
	}

	private static List<LivingEntity> findOverclockedTargets(ServerPlayer player) {
		Vec3 start = player.getEyePosition();
		Vec3 look = player.getLookAngle().normalize();
		AABB searchArea = player.getBoundingBox().expandTowards(look.scale(HOLD_RANGE)).inflate(HOLD_DISTANCE + 0.2D);
		List<LivingEntity> targets = new ArrayList<>();
		for (LivingEntity target : level(player).getEntities(EntityTypeTest.forClass(LivingEntity.class), candidate ->
				candidate != player && candidate.isAlive() && candidate.distanceToSqr(player) <= HOLD_RANGE_SQR)) {
			Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
			if (!target.getBoundingBox().intersects(searchArea)) {
				continue;
			}
			Vec3 toTarget = targetCenter.subtract(start);
			double distance = toTarget.length();
			if (distance < 0.001D || distance > HOLD_RANGE) {
				continue;
			}
			double aimScore = look.dot(toTarget.normalize());
			if (aimScore >= 0.68D || target.getBoundingBox().inflate(1.1D).clip(start, start.add(look.scale(HOLD_RANGE))).isPresent()) {
				targets.add(target);
			}
		}
		targets.sort(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(player)));
		if (targets.size() > OVERCLOCKED_MAX_TARGETS) {
			return new ArrayList<>(targets.subList(0, OVERCLOCKED_MAX_TARGETS));
		}
		return targets;
	}

	private static void pullOverclockedHeldTargets(ServerLevel level, ServerPlayer player, UUID playerId) {
		Set<Integer> targetIds = OVERCLOCKED_HELD_TARGETS.get(playerId);
		if (targetIds == null || targetIds.isEmpty()) {
			return;
		}

		Vec3 look = player.getLookAngle().normalize();
		Vec3 side = look.cross(new Vec3(0.0D, 1.0D, 0.0D));
		if (side.lengthSqr() < 0.001D) {
			side = new Vec3(1.0D, 0.0D, 0.0D);
		}
		side = side.normalize();

		List<Integer> ids = new ArrayList<>(targetIds);
		int kept = 0;
		for (int i = 0; i < ids.size(); i++) {
			Entity target = level.getEntity(ids.get(i));
			if (!(target instanceof LivingEntity livingEntity) || !livingEntity.isAlive()
					|| livingEntity.distanceToSqr(player) > HOLD_RANGE_SQR) {
				targetIds.remove(ids.get(i));
				continue;
			}
			double offset = (kept - (ids.size() - 1) / 2.0D) * 1.15D;
			Vec3 holdPoint = computeHoldPoint(player).add(side.scale(offset));
			Vec3 pull = holdPoint.subtract(livingEntity.position().add(0.0D, livingEntity.getBbHeight() * 0.5D, 0.0D));
			livingEntity.setDeltaMovement(livingEntity.getDeltaMovement().scale(0.30D).add(pull.scale(OVERCLOCKED_HOLD_STRENGTH)));
			livingEntity.resetFallDistance();
			livingEntity.hurtMarked = true;
			if (level.getGameTime() % 8L == 0L) {
				level.sendParticles(ParticleTypes.ELECTRIC_SPARK, livingEntity.getX(), livingEntity.getY() + livingEntity.getBbHeight() * 0.55D, livingEntity.getZ(), 6, 0.28D, 0.22D, 0.28D, 0.06D);
			}
			kept++;
		}

		if (targetIds.isEmpty()) {
			OVERCLOCKED_HELD_TARGETS.remove(playerId);
			HOLD_TICKS.remove(playerId);
			return;
		}

		int holdTicks = HOLD_TICKS.getOrDefault(playerId, 0) + 1;
		HOLD_TICKS.put(playerId, holdTicks);
		if (holdTicks > HOLD_STRAIN_GRACE_TICKS && holdTicks % HOLD_STRAIN_INTERVAL_TICKS == 0) {
			for (Integer targetId : new ArrayList<>(targetIds)) {
				Entity target = level.getEntity(targetId);
				if (target instanceof LivingEntity livingEntity && livingEntity.isAlive()) {
					livingEntity.hurtServer(level, player.damageSources().magic(), 1.35F);
				}
			}
			spawnBlockPulse(level, player.blockPosition(), 12, 0.55D);
		}
	}

	/**
	 * The hold point is fixed 3 blocks ahead of the eyes along the current look, so the held
	 * creature follows the player's aim.
	 */
	private static Vec3 computeHoldPoint(ServerPlayer player) {
		return player.getEyePosition().add(player.getLookAngle().normalize().scale(HOLD_DISTANCE));
	}

	/**
	 * Drags the held creature toward the hold point each tick, charges food exhaustion by its
	 * size, and after a grace period hurts the player for keeping the hold.
	 */
	private static void pullHeldTarget(ServerLevel level, ServerPlayer player, UUID playerId) {
		Integer targetId = HELD_TARGETS.get(playerId);
		if (targetId == null) {
			return;
		}

		Entity target = level.getEntity(targetId);
		// The hold ends if the creature is dead, no longer in this level, or more than 18 blocks
		// from the player.
		if (!(target instanceof LivingEntity livingEntity) || !livingEntity.isAlive()
				|| livingEntity.distanceToSqr(player) > HOLD_RANGE_SQR) {
			HELD_TARGETS.remove(playerId);
			return;
		}

		Vec3 holdPoint = computeHoldPoint(player);
		Vec3 pull = holdPoint.subtract(livingEntity.position().add(0.0D, livingEntity.getBbHeight() * 0.5D, 0.0D));
		// Velocity is damped to 35% and 34% of the remaining gap is added, aiming at mid-body
		// height. Fall distance is cleared so being dropped from the air does not hurt the
		// creature.
		livingEntity.setDeltaMovement(livingEntity.getDeltaMovement().scale(0.35D).add(pull.scale(HOLD_STRENGTH)));
		livingEntity.resetFallDistance();
		livingEntity.hurtMarked = true;
		exhaustForHeldTarget(player, livingEntity);

		// The hold counter only grows on ticks when a target is actually held.
		int holdTicks = HOLD_TICKS.getOrDefault(playerId, 0) + 1;
		HOLD_TICKS.put(playerId, holdTicks);
		// Strain hits the player every 20 ticks once 40 ticks have passed: first at tick 60, then
		// 80, 100 and so on.
		if (holdTicks > HOLD_STRAIN_GRACE_TICKS && (holdTicks - HOLD_STRAIN_GRACE_TICKS) % HOLD_STRAIN_INTERVAL_TICKS == 0) {
			float strain = HOLD_STRAIN_BASE_DAMAGE;
			if (isLargeTarget(livingEntity)) {
				strain += HOLD_STRAIN_HEAVY_BONUS;
			}

			// Strain grows with hold time, up to four times base. At tick 60 scaling is 20 / 80 =
			// 0.25, so a normal target costs 0.5 × 1.25 = 0.625 and a large one 1.0 × 1.25 = 1.25.
			// From tick 280 scaling is capped at 3, giving 2.0 and 4.0.
			float scaling = Math.min(3.0F, (holdTicks - HOLD_STRAIN_GRACE_TICKS) / (HOLD_STRAIN_INTERVAL_TICKS * 4.0F));
			strain *= 1.0F + scaling;

			player.hurtServer(level, player.damageSources().magic(), strain);
			spawnBlockPulse(level, player.blockPosition(), 6, 0.3D);
		}

		// The dust pulse under the held creature follows the level's game time, so it appears
		// every 8 ticks regardless of when the hold started.
		if (level.getGameTime() % 8L == 0L) {
			spawnBlockPulse(level, livingEntity.blockPosition(), 8, 0.35D);
		}
	}

	/**
	 * Draws dropped items within 4.5 blocks (20.25 = 4.5²) gently toward a point 0.8 above the
	 * player's feet. Old velocity is damped to 82% each tick and 0.035 added toward the player, so
	 * items drift in rather than snap.
	 */
	private static void pullNearbyItems(ServerLevel level, ServerPlayer player) {
		for (ItemEntity item : level.getEntities(EntityTypeTest.forClass(ItemEntity.class), candidate ->
				candidate.isAlive() && candidate.distanceToSqr(player) <= 20.25D)) {
			Vec3 pull = player.position().add(0.0D, 0.8D, 0.0D).subtract(item.position());
			// Items already at the pull point are left alone to avoid normalizing a zero vector.
			if (pull.lengthSqr() > 0.001D) {
				item.setDeltaMovement(item.getDeltaMovement().scale(0.82D).add(pull.normalize().scale(PASSIVE_ITEM_PULL_SPEED)));
				item.hurtMarked = true;
			}
		}
	}

	/**
	 * Shields an active player from projectiles heading toward them: normally within 5 blocks they
	 * are dropped to the ground, and when overclocked within 9.25 blocks they are sent back at
	 * their owner.
	 */
	private static void deflectIncomingProjectiles(ServerLevel level, ServerPlayer player) {
		boolean overclocked = isOverclocked(player);
		double range = overclocked ? 9.25D : PROJECTILE_SHIELD_RANGE;
		double rangeSqr = range * range;
		AABB shieldArea = player.getBoundingBox().inflate(range);
		Vec3 playerCenter = player.position().add(0.0D, player.getBbHeight() * 0.5D, 0.0D);
		// Projectiles owned by the player are ignored, and reflectProjectile makes the player the
		// owner, so a reflected projectile is not caught again on the next tick.
		for (Projectile projectile : level.getEntities(EntityTypeTest.forClass(Projectile.class), candidate ->
				candidate.isAlive() && candidate.distanceToSqr(player) <= rangeSqr
						&& candidate.getBoundingBox().intersects(shieldArea) && isIncoming(candidate, playerCenter)
						&& !isOwnedBy(candidate, player))) {
			if (overclocked) {
				reflectProjectile(projectile, player);
			} else {
				dropProjectile(projectile);
			}
		}
	}

	/**
	 * A projectile counts as incoming if it moves faster than 0.1 blocks per tick and its
	 * direction is within about 70° of the line to the player's centre (dot ≥ 0.35).
	 */
	private static boolean isIncoming(Projectile projectile, Vec3 targetPosition) {
		Vec3 movement = projectile.getDeltaMovement();
		if (movement.lengthSqr() < MIN_INCOMING_SPEED_SQR) {
			return false;
		}
		Vec3 toTarget = targetPosition.subtract(projectile.position());
		// A projectile already at the player's centre is treated as incoming.
		if (toTarget.lengthSqr() < 0.001D) {
			return true;
		}
		return movement.normalize().dot(toTarget.normalize()) >= INCOMING_DOT_THRESHOLD;
	}

	/**
	 * False when the projectile has no owner, so ownerless projectiles are always eligible for the
	 * shield.
	 */
	private static boolean isOwnedBy(Projectile projectile, ServerPlayer player) {
		Entity owner = projectile.getOwner();
		return owner != null && owner.getUUID().equals(player.getUUID());
	}

	/**
	 * A creature is large if any one of the three limits is met: at least 80 max health, 2.7
	 * blocks tall, or 1.6 blocks wide. Large creatures cannot be disarmed and cost extra strain to
	 * hold.
	 */
	private static boolean isLargeTarget(LivingEntity target) {
		return target.getMaxHealth() >= 80.0F || target.getBbHeight() >= 2.7F || target.getBbWidth() >= 1.6F;
	}

	/**
	 * Cuts horizontal speed to 8%, forces a downward speed of 0.45 and turns gravity back on, so
	 * the projectile falls short of the player.
	 */
	private static void dropProjectile(Projectile projectile) {
		Vec3 movement = projectile.getDeltaMovement();
		projectile.setDeltaMovement(movement.x * DAMPENED_HORIZONTAL_SPEED, DROP_SPEED, movement.z * DAMPENED_HORIZONTAL_SPEED);
		projectile.setNoGravity(false);
		projectile.hurtMarked = true;
	}

	/**
	 * Turns a projectile back at 1.85 blocks per tick. If it has a living owner other than the
	 * player, the owner takes 7 magic damage immediately and the projectile aims at them;
	 * otherwise it is sent straight away from the player's centre.
	 */
	private static void reflectProjectile(Projectile projectile, ServerPlayer player) {
		ServerLevel level = level(player);
		Entity owner = projectile.getOwner();
		Vec3 direction;
		if (owner instanceof LivingEntity livingOwner && owner != player) {
			direction = livingOwner.position().add(0.0D, livingOwner.getBbHeight() * 0.55D, 0.0D).subtract(projectile.position());
			livingOwner.hurtServer(level, player.damageSources().magic(), OVERCLOCKED_PROJECTILE_REFLECT_DAMAGE);
			level.sendParticles(ParticleTypes.ELECTRIC_SPARK, livingOwner.getX(), livingOwner.getY() + livingOwner.getBbHeight() * 0.55D,
					livingOwner.getZ(), 12, 0.30D, 0.22D, 0.30D, 0.08D);
		} else {
			direction = projectile.position().subtract(player.position().add(0.0D, player.getBbHeight() * 0.5D, 0.0D));
		}
		// If the projectile sits on the aim point, the reverse of the player's look is used
		// instead.
		if (direction.lengthSqr() < 0.001D) {
			direction = player.getLookAngle().scale(-1.0D);
		}
		// Changing the owner to the player keeps the shield from catching the same projectile
		// again.
		projectile.setOwner(player);
		projectile.setDeltaMovement(direction.normalize().scale(1.85D).add(0.0D, 0.08D, 0.0D));
		projectile.setNoGravity(false);
		projectile.hurtMarked = true;
	}

	/**
	 * Returns the creature within 18 blocks whose centre lies closest to the look direction, or
	 * null. A candidate must be within about 20° of the aim (dot > 0.94) and the look ray must
	 * pass within 0.6 blocks of its box. Among those, the most centred one wins, not the nearest.
	 */
	private static LivingEntity findLookedAtTarget(ServerPlayer player) {
		Vec3 start = player.getEyePosition();
		Vec3 look = player.getLookAngle().normalize();
		Vec3 end = start.add(look.scale(HOLD_RANGE));
		// A broad box along the look ray filters out creatures well off to the side before the
		// angle test.
		AABB searchArea = player.getBoundingBox().expandTowards(look.scale(HOLD_RANGE)).inflate(1.5D);
		LivingEntity bestTarget = null;
		double bestScore = 0.94D;

		for (LivingEntity target : level(player).getEntities(EntityTypeTest.forClass(LivingEntity.class), candidate ->
				candidate != player && candidate.isAlive() && candidate.distanceToSqr(player) <= HOLD_RANGE_SQR)) {
			Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
			if (!target.getBoundingBox().intersects(searchArea)) {
				continue;
			}

			Vec3 toTarget = targetCenter.subtract(start);
			double distance = toTarget.length();
			if (distance < 0.001D || distance > HOLD_RANGE) {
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
	 * Plays a quiet ambient loop while a single target is held, counting down 16 ticks between
	 * plays. A missing countdown reads as 0, so the sound plays on the first tick and the count
	 * restarts.
	 */
	private static void tickHoldSound(ServerPlayer player, UUID playerId) {
		if (!HELD_TARGETS.containsKey(playerId)) {
			return;
		}

		int ticks = HOLD_SOUND_TICKS.getOrDefault(playerId, 0) - 1;
		if (ticks > 0) {
			HOLD_SOUND_TICKS.put(playerId, ticks);
			return;
		}
		level(player).playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_AMBIENT,
				SoundSource.PLAYERS, 0.35F, 1.8F);
		HOLD_SOUND_TICKS.put(playerId, TELEKINESIS_SOUND_INTERVAL_TICKS);
	}

	private static ServerLevel level(ServerPlayer player) {
		return player.level();
	}

	private static boolean isOverclocked(ServerPlayer player) {
		return ModPowers.hasOverclockedTelekinesisPower(player);
	}

	/**
	 * Throw limit per reset window: 6 normally, 12 when overclocked.
	 */
	private static int maxThrowsFor(ServerPlayer player) {
		return isOverclocked(player) ? MAX_THROWS * OVERCLOCKED_THROW_LIMIT_MULTIPLIER : MAX_THROWS;
	}

	/**
	 * Gate for every active ability: the player must have the power, not be a spectator, not be
	 * suppressed according to PowerSuppressionHandler, and be in active mode.
	 */
	private static boolean canUseActiveTelekinesis(ServerPlayer player) {
		return ModPowers.hasTelekinesisPower(player) && !player.isSpectator()
				&& !PowerSuppressionHandler.isSuppressed(player)
				&& ACTIVE_PLAYERS.contains(player.getUUID());
	}

	/**
	 * Damage the overclocked gate turns back: any hit delivered by a projectile entity, heat
	 * vision, and the listed projectile-like vanilla types.
	 */
	private static boolean isOverclockedReflectDamage(DamageSource damageSource) {
		return damageSource.getDirectEntity() instanceof Projectile
				|| damageSource.is(ModDamageTypes.HEAT_VISION)
				|| damageSource.is(DamageTypes.MOB_PROJECTILE)
				|| damageSource.is(DamageTypes.WITHER_SKULL)
				|| damageSource.is(DamageTypes.FIREBALL)
				|| damageSource.is(DamageTypes.UNATTRIBUTED_FIREBALL)
				|| damageSource.is(DamageTypes.WIND_CHARGE)
				|| damageSource.is(DamageTypes.SPIT);
	}

	/**
	 * Chooses how to answer a reflected hit: projectiles are sent back, heat vision is returned to
	 * a player attacker, and the remaining reflect types are just absorbed with the block effect.
	 */
	private static void reflectOverclockedDamage(ServerPlayer player, DamageSource damageSource, float amount) {
		ServerLevel level = level(player);
		Entity direct = damageSource.getDirectEntity();
		Entity attacker = damageSource.getEntity();
		if (direct instanceof Projectile projectile) {
			reflectProjectileHit(level, player, projectile, attacker, amount);
		} else if (damageSource.is(ModDamageTypes.HEAT_VISION)) {
			reflectHeatVisionHit(level, player, attacker, amount);
		} else {
			blockKineticDamage(player);
		}
	}

	/**
	 * Sends a projectile that just hit the player back at whoever fired it and damages that
	 * creature. The target is the damage source's attacker if there is one, otherwise the
	 * projectile's owner.
	 */
	private static void reflectProjectileHit(ServerLevel level, ServerPlayer player, Projectile projectile,
			Entity attacker, float amount) {
		Entity originalOwner = projectile.getOwner();
		Vec3 movement = projectile.getDeltaMovement();
		if (movement.lengthSqr() < 0.001D) {
			movement = projectile.position().subtract(player.position());
		}
		if (movement.lengthSqr() < 0.001D) {
			movement = player.getLookAngle().scale(-1.0D);
		}
		Vec3 reflected;
		Entity target = attacker != null ? attacker : originalOwner;
		if (target instanceof LivingEntity livingTarget && target != player) {
			reflected = livingTarget.position().add(0.0D, livingTarget.getBbHeight() * 0.55D, 0.0D).subtract(projectile.position());
		} else {
			reflected = movement.scale(-1.0D);
		}
		if (reflected.lengthSqr() < 0.001D) {
			reflected = movement.scale(-1.0D);
		}
		// Return speed is 1.65 times the incoming speed with a floor of 1.45: at 1.0 blocks per
		// tick it returns at 1.65, at 0.5 it returns at 1.45.
		projectile.setDeltaMovement(reflected.normalize().scale(Math.max(1.45D, movement.length() * OVERCLOCKED_PROJECTILE_REFLECT_SPEED)).add(0.0D, 0.05D, 0.0D));
		projectile.setNoGravity(false);
		projectile.hurtMarked = true;
		projectile.setOwner(player);
		if (target instanceof LivingEntity livingTarget && target != player) {
			// Reflected damage is 115% of the hit with a floor of 7: a 10-damage hit returns 11.5.
			float reflectedDamage = Math.max(OVERCLOCKED_PROJECTILE_REFLECT_DAMAGE, amount * 1.15F);
			livingTarget.hurtServer(level, player.damageSources().magic(), reflectedDamage);
			level.sendParticles(ParticleTypes.ELECTRIC_SPARK, livingTarget.getX(), livingTarget.getY() + livingTarget.getBbHeight() * 0.55D,
					livingTarget.getZ(), 16, 0.35D, 0.28D, 0.35D, 0.10D);
		}
		spawnBlockPulse(level, player.blockPosition(), 20, 0.55D);
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 0.9D, player.getZ(),
				22, 0.55D, 0.45D, 0.55D, 0.14D);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SHIELD_BLOCK,
				SoundSource.PLAYERS, 0.85F, 1.85F);
	}

	/**
	 * Shows the block effect on the defender and, when the attacker is another player, returns
	 * heat-vision damage of 135% of the hit with a floor of 12; a 10-damage hit returns 13.5.
	 */
	private static void reflectHeatVisionHit(ServerLevel level, ServerPlayer player, Entity attacker, float amount) {
		spawnBlockPulse(level, player.blockPosition(), 24, 0.65D);
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 0.95D, player.getZ(),
				30, 0.75D, 0.55D, 0.75D, 0.18D);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SHIELD_BLOCK,
				SoundSource.PLAYERS, 1.0F, 0.95F);
		if (attacker instanceof ServerPlayer heatOwner && heatOwner != player) {
			float reflectedDamage = Math.max(OVERCLOCKED_HEAT_REFLECT_DAMAGE, amount * 1.35F);
			// The attacker is guarded while the return damage is applied, so the damage gate lets
			// it through even if the attacker could reflect it. finally removes the guard even if
			// the damage call throws.
			HEAT_REFLECTION_GUARD.add(heatOwner.getUUID());
			try {
				heatOwner.hurtServer(level, level.damageSources().source(ModDamageTypes.HEAT_VISION, heatOwner), reflectedDamage);
			} finally {
				HEAT_REFLECTION_GUARD.remove(heatOwner.getUUID());
			}
			level.sendParticles(ParticleTypes.ELECTRIC_SPARK, heatOwner.getX(), heatOwner.getY() + heatOwner.getBbHeight() * 0.65D,
					heatOwner.getZ(), 36, 0.65D, 0.45D, 0.65D, 0.20D);
			level.playSound(null, heatOwner.getX(), heatOwner.getY(), heatOwner.getZ(), SoundEvents.FIRECHARGE_USE,
					SoundSource.PLAYERS, 0.85F, 0.65F);
		}
	}

	/**
	 * Lets a heat-vision beam be reflected before it deals damage. Returns true when it was
	 * reflected, false when the defender cannot reflect, including when the defender is currently
	 * guarded because they are themselves taking a reflected blast.
	 */
	public static boolean reflectHeatVisionBeam(ServerPlayer defender, ServerPlayer attacker, float amount) {
		if (defender == null || attacker == null || defender == attacker || defender.isSpectator()
				|| !isOverclocked(defender) || !ACTIVE_PLAYERS.contains(defender.getUUID())) {
			return false;
		}
		if (HEAT_REFLECTION_GUARD.contains(defender.getUUID())) {
			return false;
		}
		reflectHeatVisionHit(level(defender), defender, attacker, amount);
		return true;
	}

	/**
	 * Returns a radioactive beam to the attacking player as magic damage of 120% of the hit with a
	 * floor of 10; a 10-damage beam returns 12. Returns true when it was reflected.
	 */
	public static boolean reflectRadioactiveBeam(ServerPlayer defender, ServerPlayer attacker, float amount) {
		if (defender == null || attacker == null || defender == attacker || defender.isSpectator()
				|| !isOverclocked(defender) || !ACTIVE_PLAYERS.contains(defender.getUUID())) {
			return false;
		}

		ServerLevel level = level(defender);
		spawnBlockPulse(level, defender.blockPosition(), 24, 0.70D);
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, defender.getX(), defender.getY() + 0.95D,
				defender.getZ(), 34, 0.80D, 0.60D, 0.80D, 0.20D);
		level.playSound(null, defender.getX(), defender.getY(), defender.getZ(), SoundEvents.SHIELD_BLOCK,
				SoundSource.PLAYERS, 1.05F, 0.75F);
		float reflectedDamage = Math.max(OVERCLOCKED_RADIOACTIVE_REFLECT_DAMAGE, amount * 1.20F);
		attacker.hurtServer(level, defender.damageSources().magic(), reflectedDamage);
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, attacker.getX(), attacker.getY() + attacker.getBbHeight() * 0.65D,
				attacker.getZ(), 34, 0.65D, 0.45D, 0.65D, 0.18D);
		level.playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(), SoundEvents.FIRECHARGE_USE,
				SoundSource.PLAYERS, 0.80F, 0.55F);
		return true;
	}

	/**
	 * Damage the non-overclocked shield blocks: the listed ranged and indirect types, plus any hit
	 * from a living attacker delivered through a different entity that has a source position.
	 */
	private static boolean isKineticShieldDamage(DamageSource damageSource) {
		if (damageSource.is(DamageTypes.SONIC_BOOM)
				|| damageSource.is(DamageTypes.MOB_PROJECTILE)
				|| damageSource.is(DamageTypes.WITHER_SKULL)
				|| damageSource.is(DamageTypes.FIREBALL)
				|| damageSource.is(DamageTypes.UNATTRIBUTED_FIREBALL)
				|| damageSource.is(DamageTypes.WIND_CHARGE)
				|| damageSource.is(DamageTypes.SPIT)
				|| damageSource.is(DamageTypes.INDIRECT_MAGIC)) {
			return true;
		}

		// This fallback catches indirect hits not in the type list, such as damage from something
		// a creature threw or fired, as long as the source reports a position.
		Entity attacker = damageSource.getEntity();
		Entity directEntity = damageSource.getDirectEntity();
		return attacker instanceof LivingEntity && directEntity != attacker && damageSource.getSourcePosition() != null;
	}

	private static void blockKineticDamage(ServerPlayer player) {
		ServerLevel level = level(player);
		spawnBlockPulse(level, player.blockPosition(), 14, 0.45D);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SHIELD_BLOCK,
				SoundSource.PLAYERS, 0.65F, 1.55F);
	}

	/**
	 * Throttles the failure sound to once per 10 ticks so repeated presses do not stack sounds.
	 */
	private static void playFailedActivationSound(ServerPlayer player, UUID playerId) {
		if (FAILED_ACTIVATE_SOUND_COOLDOWNS.containsKey(playerId)) {
			return;
		}
		level(player).playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.45F, 1.9F);
		FAILED_ACTIVATE_SOUND_COOLDOWNS.put(playerId, FAILED_ACTIVATE_SOUND_COOLDOWN_TICKS);
	}

	/**
	 * While active, charges 0.035 food exhaustion once every 20 ticks. The counter is removed when
	 * it fires, so a missing value restarts the count at 1.
	 */
	private static void tickActiveExhaustion(ServerPlayer player, UUID playerId) {
		if (!ACTIVE_PLAYERS.contains(playerId)) {
			ACTIVE_EXHAUSTION_TICKS.remove(playerId);
			return;
		}

		int ticks = ACTIVE_EXHAUSTION_TICKS.getOrDefault(playerId, 0) + 1;
		if (ticks >= ACTIVE_EXHAUSTION_INTERVAL_TICKS) {
			player.causeFoodExhaustion(ACTIVE_EXHAUSTION_AMOUNT);
			ACTIVE_EXHAUSTION_TICKS.remove(playerId);
		} else {
			ACTIVE_EXHAUSTION_TICKS.put(playerId, ticks);
		}
	}

	/**
	 * Charges exhaustion every held tick by the creature's larger box dimension: a 0.6 × 1.8
	 * creature costs 0.025 + 1.8 × 0.018 ≈ 0.057 per tick.
	 */
	private static void exhaustForHeldTarget(ServerPlayer player, LivingEntity target) {
		float targetWeight = Math.max(target.getBbWidth(), target.getBbHeight());
		float exhaustion = HOLD_BASE_EXHAUSTION_AMOUNT + targetWeight * HEAVY_TARGET_EXHAUSTION_MULTIPLIER;
		player.causeFoodExhaustion(exhaustion);
	}

	/**
	 * Sprays dust of the block under center, or of the center block itself when the one below is
	 * air. count and spread set the amount and horizontal size of the puff.
	 */
	private static void spawnBlockPulse(ServerLevel level, BlockPos center, int count, double spread) {
		BlockPos particlePos = center.below();
		if (level.getBlockState(particlePos).isAir()) {
			particlePos = center;
		}
		level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, level.getBlockState(particlePos)),
				center.getX() + 0.5D, center.getY() + 0.2D, center.getZ() + 0.5D, count, spread, 0.18D, spread, 0.08D);
	}

	/**
	 * Counts a cooldown down by one. A value of 1 or less removes the key, so a cooldown of N
	 * ticks keeps its key for N tick calls.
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
	 * Removes the player from every map and set. Called each tick for players without the power or
	 * in spectator mode, so losing the power also ends active mode and any running finisher.
	 */
	private static void clearPlayerState(UUID playerId) {
		HELD_TARGETS.remove(playerId);
		OVERCLOCKED_HELD_TARGETS.remove(playerId);
		HOLD_TICKS.remove(playerId);
		SHOCKWAVE_COOLDOWNS.remove(playerId);
		DISARM_COOLDOWNS.remove(playerId);
		IRON_BEND_COOLDOWNS.remove(playerId);
		HOLD_SOUND_TICKS.remove(playerId);
		ACTIVE_EXHAUSTION_TICKS.remove(playerId);
		ACTIVE_COOLDOWNS.remove(playerId);
		FAILED_ACTIVATE_SOUND_COOLDOWNS.remove(playerId);
		THROW_COUNTS.remove(playerId);
		THROW_RESET_TIMERS.remove(playerId);
		THROW_COOLDOWNS.remove(playerId);
		GRAVITY_FINISHER_COOLDOWNS.remove(playerId);
		NEON_FINISHERS.remove(playerId);
		CLAP_FINISHERS.remove(playerId);
		ACTIVE_PLAYERS.remove(playerId);
	}

	/**
	 * Ids of the neon finisher's targets, fixed at start, and ticks left in the run.
	 */
	private record NeonFinisherState(List<Integer> targetIds, int ticksRemaining) {}
	/**
	 * Ids of the clap finisher's left and right groups, fixed at start, and ticks left in the run.
	 */
	private record ClapFinisherState(List<Integer> leftIds, List<Integer> rightIds, int ticksRemaining) {}
	/**
	 * Creatures split by side of the player's view, as returned by findClapTargets.
	 */
	private record SideTargets(List<LivingEntity> left, List<LivingEntity> right) {}
}
