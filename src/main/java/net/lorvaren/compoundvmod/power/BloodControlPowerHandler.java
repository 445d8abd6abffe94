/*
 * Runs a server-side blood-manipulation power: players switch it on, grip living targets to drain
 * blood into a per-player store capped at 100, and spend that store on targeted and area attacks,
 * sensing and healing. State for players and targets lives in static maps keyed by UUID, and the
 * tick callbacks added by register() count down cooldowns, advance grip, healing and overload
 * charge, and push a sync payload to each eligible player. Targets build up blood marks (at most
 * 3) and a drained flag through grip, spear and web, and the finishing moves rupture, mass rupture
 * and head pop need and clear them. Each ability entry point requires canUseBloodControl, and all
 * except startGrip also need a progression node; results are reported on the action bar.
 */
package net.lorvaren.compoundvmod.power;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.network.BloodSyncPayload;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.lorvaren.compoundvmod.sound.ModSounds;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class BloodControlPowerHandler {
	/**
	 * Ranges are in blocks, and each has a squared twin so checks can compare against
	 * distanceToSqr without a square root, e.g. 16 blocks becomes 256.
	 */
	private static final double GRIP_RANGE = 16.0D;
	private static final double GRIP_RANGE_SQR = GRIP_RANGE * GRIP_RANGE;
	private static final double SENSE_RANGE = 14.0D;
	private static final double SENSE_RANGE_SQR = SENSE_RANGE * SENSE_RANGE;
	private static final double OVERLOAD_RANGE = 8.0D;
	private static final double OVERLOAD_RANGE_SQR = OVERLOAD_RANGE * OVERLOAD_RANGE;

	/**
	 * Tick counts assume 20 server ticks per second, so 20 is one second, 400 is twenty seconds
	 * and 900 is forty-five seconds.
	 */
	private static final int ACTIVE_EXHAUSTION_INTERVAL_TICKS = 20;
	private static final int ACTIVE_TOGGLE_COOLDOWN_TICKS = 60;
	private static final int DRAIN_INTERVAL_TICKS = 20;
	private static final int SENSE_COOLDOWN_TICKS = 60;
	private static final int BLOOD_SPEAR_COOLDOWN_TICKS = 60;
	private static final int BLOOD_WEB_COOLDOWN_TICKS = 400;
	private static final int HEAD_POP_COOLDOWN_TICKS = 900;
	private static final double BLOOD_SPEAR_RANGE = 32.0D;
	private static final double BLOOD_WEB_RANGE = 9.0D;
	private static final double BLOOD_WEB_RANGE_SQR = BLOOD_WEB_RANGE * BLOOD_WEB_RANGE;
	private static final double MASS_RUPTURE_RANGE = 20.0D;
	private static final double MASS_RUPTURE_RANGE_SQR = MASS_RUPTURE_RANGE * MASS_RUPTURE_RANGE;
	private static final int MIN_BURST_CHARGE_TICKS = 30;
	private static final int FULL_BURST_CHARGE_TICKS = 80;
	private static final int BLOOD_OVERLOAD_COOLDOWN_TICKS = 400;
	private static final int BLOOD_OVERLOAD_CHARGE_TICKS = 60;
	private static final int BLOOD_OVERLOAD_HEARTBEAT_INTERVAL_TICKS = 10;
	/**
	 * Exhaustion amounts go to the food bar through payBloodCost; the blood costs and gains are
	 * units of the per-player store that addBlood clamps at MAX_BLOOD_STORAGE.
	 */
	private static final float ACTIVE_EXHAUSTION_AMOUNT = 0.035F;
	private static final float GRIP_EXHAUSTION_AMOUNT = 0.045F;
	private static final float MAX_BLOOD_STORAGE = 100.0F;
	private static final float FULL_BURST_BLOOD_COST = 35.0F;
	private static final float NORMAL_BURST_BLOOD_COST = 12.0F;
	private static final float BLOOD_SENSE_COST = 4.0F;
	private static final float BLOOD_SPEAR_COST = 25.0F;
	private static final float BLOOD_SPEAR_BASE_DAMAGE = 9.0F;
	private static final float BLOOD_WEB_COST = 45.0F;
	private static final float BLOOD_WEB_DAMAGE = 5.0F;
	private static final float MASS_RUPTURE_COST = 60.0F;
	private static final float HEAD_POP_COST = 80.0F;
	private static final float BLOOD_SPEAR_DRAINED_BONUS = 8.0F;
	private static final float BLOOD_OVERLOAD_COST = 100.0F;
	private static final float BLOOD_OVERLOAD_DAMAGE = 20.0F;
	private static final int HEAL_FOCUS_FULL_TICKS = 60;
	private static final int HEAL_TICK_INTERVAL = 10;
	private static final int HEAL_COMPLETE_COOLDOWN_TICKS = 500;
	private static final float SELF_HEAL_BLOOD_COST = 2.5F;
	private static final float SELF_HEAL_AMOUNT = 1.0F;
	private static final float TARGET_HEAL_BLOOD_COST = 3.0F;
	private static final float TARGET_HEAL_AMOUNT = 1.0F;
	private static final float BURST_BASE_DAMAGE = 4.0F;
	private static final float BURST_DAMAGE_PER_SECOND = 1.5F;
	private static final float MAX_BURST_DAMAGE = 12.0F;
	private static final float LARGE_TARGET_BURST_HEALTH_FRACTION = 0.25F;

	/**
	 * Players whose power is switched on; canUseBloodControl requires membership, and tickLevel
	 * runs grip and healing only for members.
	 */
	private static final Set<UUID> ACTIVE_PLAYERS = new HashSet<>();
	/**
	 * Maps a player UUID to the gripped entity's numeric id, which tickGrip looks up in the
	 * player's current level each tick. GRIP_TICKS and DRAIN_TICKS count up from 0 beside it;
	 * startGrip sets all three, and stopGrip and clearGrip remove all three.
	 */
	private static final Map<UUID, Integer> GRIPPED_TARGETS = new HashMap<>();
	private static final Map<UUID, Integer> GRIP_TICKS = new HashMap<>();
	private static final Map<UUID, Integer> DRAIN_TICKS = new HashMap<>();
	private static final Map<UUID, Integer> ACTIVE_EXHAUSTION_TICKS = new HashMap<>();
	/**
	 * Cooldown maps hold remaining ticks; a present key means the ability is blocked, and
	 * tickCooldown removes the key once the count reaches 1.
	 */
	private static final Map<UUID, Integer> ACTIVE_TOGGLE_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, Integer> BLOOD_SPEAR_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, Integer> BLOOD_SENSE_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, Integer> BLOOD_WEB_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, Integer> HEAD_POP_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, Integer> BLOOD_OVERLOAD_COOLDOWNS = new HashMap<>();
	/**
	 * Remaining ticks of an overload charge; while a key is present, tickLevel hands the player to
	 * tickBloodOverloadCharge and skips everything after it.
	 */
	private static final Map<UUID, Integer> BLOOD_OVERLOAD_CHARGES = new HashMap<>();
	/**
	 * Heal state per healer: either a target entity id here or membership in SELF_HEALING_PLAYERS
	 * (each start method clears the other), a focus counter capped at 60 that feeds the progress
	 * bar, and a timer that triggers a heal every 10 ticks.
	 */
	private static final Map<UUID, Integer> HEAL_TARGETS = new HashMap<>();
	private static final Map<UUID, Integer> HEAL_FOCUS_TICKS = new HashMap<>();
	private static final Map<UUID, Integer> HEAL_TICK_TIMERS = new HashMap<>();
	/**
	 * Keyed by the healed entity's UUID rather than the healer's, so once a target is brought to
	 * full health, no player can start healing it again for 500 ticks.
	 */
	private static final Map<UUID, Integer> HEAL_COMPLETE_COOLDOWNS = new HashMap<>();
	private static final Set<UUID> SELF_HEALING_PLAYERS = new HashSet<>();
	/**
	 * Stored blood per player, read as 0 when absent; addBlood clamps it at 100, and consumeBlood
	 * refuses any spend that would take it below 0.
	 */
	private static final Map<UUID, Float> BLOOD_STORAGE = new HashMap<>();
	/**
	 * Target UUIDs flagged once a grip reaches full charge. The flag adds damage to rupture, spear
	 * and mass rupture and satisfies head pop, and each of those moves removes it.
	 */
	private static final Set<UUID> DRAINED_TARGETS = new HashSet<>();
	/**
	 * Marks per target UUID range from 0 to 3 and expire 200 server ticks after their last
	 * refresh; both maps share keys and are cleared together.
	 */
	private static final Map<UUID, Integer> BLOOD_MARKS = new HashMap<>();
	private static final Map<UUID, Integer> BLOOD_MARK_TICKS = new HashMap<>();

	/**
	 * Call once at startup. Per-player logic runs on each level's tick for the players in that
	 * level, while mark expiry is tied to the server tick, so mark timers count down once per tick
	 * however many levels are loaded.
	 */
	public static void register() {
		ServerTickEvents.END_LEVEL_TICK.register(BloodControlPowerHandler::tickLevel);
		ServerTickEvents.END_SERVER_TICK.register(server -> tickBloodMarks());
	}

	/**
	 * Activation is refused silently while the toggle cooldown runs. A request to activate that
	 * fails the power or spectator check falls through to the deactivation path below.
	 */
	public static void setActive(ServerPlayer player, boolean active) {
		UUID playerId = player.getUUID();

		if (active && ModPowers.hasBloodControlPower(player) && !player.isSpectator()) {
			if (ACTIVE_TOGGLE_COOLDOWNS.containsKey(playerId)) {
				return;
			}

			// Set.add returns false when the player is already active, so repeated activation
			// plays no sound.
			if (ACTIVE_PLAYERS.add(playerId)) {
				level(player).playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.8F, 1.25F);
			}

			return;
		}

		// The 60-tick toggle cooldown starts only when the player really was active, and it then
		// blocks reactivation. Grip, healing and the exhaustion timer are cleared on every pass
		// through here, even if the player was not active.
		if (ACTIVE_PLAYERS.remove(playerId)) {
			level(player).playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.CREAKING_HEART_HURT, SoundSource.PLAYERS, 0.45F, 0.9F);
			ACTIVE_TOGGLE_COOLDOWNS.put(playerId, ACTIVE_TOGGLE_COOLDOWN_TICKS);
		}

		stopGrip(player, true);
		clearHealing(playerId);
		ACTIVE_EXHAUSTION_TICKS.remove(playerId);
	}

	public static boolean isActive(ServerPlayer player) {
		return ACTIVE_PLAYERS.contains(player.getUUID());
	}

	/**
	 * Flips the current state; setActive then applies the toggle cooldown and the other checks.
	 */
	public static void toggleActive(ServerPlayer player) {
		if (!ModPowers.hasBloodControlPower(player) || player.isSpectator()) {
			return;
		}

		setActive(player, !ACTIVE_PLAYERS.contains(player.getUUID()));
	}

	private static boolean node(ServerPlayer player, String nodeId) {
		return PowerProgression.hasNode(player, nodeId);
	}

	/**
	 * Tells the player the node is locked before returning false, so callers can simply return
	 * without sending their own message.
	 */
	private static boolean unlocked(ServerPlayer player, String nodeId) {
		if (node(player, nodeId)) {
			return true;
		}

		sendBloodOverlay(player, bloodText("locked"));

		return false;
	}

	/**
	 * Locks onto the best aimed-at target with blood within 16 blocks, drained targets included,
	 * and resets the grip and drain counters to 0; tickGrip does all further work each tick.
	 * Unlike the other abilities, it needs no progression node.
	 */
	public static void startGrip(ServerPlayer player) {
		if (!canUseBloodControl(player)) {
			return;
		}

		LivingEntity target = findLookedAtTarget(player, true, true);

		if (target == null) {
			return;
		}

		UUID playerId = player.getUUID();
		// Read before any grip state changes; a drained target gets a quieter, lower heartbeat and
		// an overlay notice instead of the normal sound.
		boolean drainedTarget = isBloodDrained(target);

		GRIPPED_TARGETS.put(playerId, target.getId());
		GRIP_TICKS.put(playerId, 0);
		DRAIN_TICKS.put(playerId, 0);

		level(player).playSound(
			null,
			target.getX(),
			target.getY(),
			target.getZ(),
			SoundEvents.WARDEN_HEARTBEAT,
			SoundSource.PLAYERS,
			drainedTarget ? 0.7F : 0.9F,
			drainedTarget ? 0.9F : 1.6F
		);

		if (drainedTarget) {
			sendBloodOverlay(player, bloodText("drained_pulse_locked"));
		}
	}

	/**
	 * Clears the three grip maps for this player, so tickGrip finds no target on the next tick and
	 * does nothing.
	 */
	public static void stopGrip(ServerPlayer player, boolean burst) {
		UUID playerId = player.getUUID();

		GRIPPED_TARGETS.remove(playerId);
		GRIP_TICKS.remove(playerId);
		DRAIN_TICKS.remove(playerId);
	}

	/**
	 * Finishes a target that carries marks or is drained, for 30 blood. The target must be found
	 * and validated first, so a missing or unmarked target costs no blood.
	 */
	public static void rupture(ServerPlayer player) {
		UUID playerId = player.getUUID();

		if (!canUseBloodControl(player)) {
			return;
		}
	
		if (!unlocked(player, "blood_control.rupture")) {
			return;
		}

		LivingEntity target = findLookedAtTarget(player, true, true);

		if (target == null) {
			sendBloodOverlay(player, bloodText("no_marked_pulse"));

			return;
		}

		int mark = getBloodMark(target);
		boolean drained = isBloodDrained(target);

		if (mark <= 0 && !drained) {
			sendBloodOverlay(player, bloodText("rupture_needs_mark"));

			return;
		}

		if (!consumeBlood(playerId, 30.0F)) {
			sendBloodOverlay(player, bloodText("rupture_needs_blood", 30));

			level(player).playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.35F, 0.65F);

			return;
		}

		ServerLevel level = level(player);

		// Worked example: mark 2, not drained, gives 4 + 6 = 10; mark 3, drained, gives 4 + 9 + 4
		// = 17. Player targets are capped at 8. Large targets ignore marks and take 10% of max
		// health clamped to 6..18, so 300 max health gives 18.
		float damage = 4.0F + Math.min(3, mark) * 3.0F + (drained ? 4.0F : 0.0F);

		if (target instanceof ServerPlayer) {
			damage = Math.min(damage, 8.0F);
		} else if (isLargeTarget(target)) {
			damage = Math.min(Math.max(6.0F, target.getMaxHealth() * 0.10F), 18.0F);
		}

		target.hurtServer(level, player.damageSources().source(ModDamageTypes.BLOOD_CONTROL, player), damage);
		// Duration is 55 + 15 per mark and amplifier is min(2, mark): a drained target with no
		// marks gets 55 ticks at amplifier 0, and mark 3 gives 100 ticks at amplifier 2.
		target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 55 + mark * 15, Math.min(2, mark), false, true, true), player);

		// The bigger particle burst and sound use the same condition that triggers the fear
		// knockback below: mark 3 or drained.
		spawnBloodPulse(level, target.blockPosition(), mark < 3 && !drained ? 28 : 55, mark < 3 && !drained ? 0.45D : 0.75D);
		level.playSound(null, target.getX(), target.getY(), target.getZ(), ModSounds.HEAD_EXPLODE, SoundSource.PLAYERS, mark < 3 && !drained ? 1.55F : 2.0F, mark < 3 && !drained ? 1.08F : 0.95F);
		level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.25F, 1.45F);

		if (mark >= 3 || drained) {
			fearNearbyTargets(level, player, target);
		}

		// Both the marks and the drained flag are used up, so the next rupture on this target
		// needs fresh marks or a new full grip.
		clearBloodMark(target);
		DRAINED_TARGETS.remove(target.getUUID());

		sendBloodOverlay(player, bloodText("rupture"));
	}

	/**
	 * Detonates every linked target near the player at once. A target counts as linked if it is
	 * drained or has 3 marks, and at least two such targets are needed. This path writes
	 * BLOOD_OVERLOAD_COOLDOWNS, and it is also blocked while that cooldown is present.
	 */
	public static void massRupture(ServerPlayer player) {
		UUID playerId = player.getUUID();

		if (!canUseBloodControl(player) || BLOOD_OVERLOAD_COOLDOWNS.containsKey(playerId)) {
			return;
		}
	
		if (!unlocked(player, "blood_control.mass_rupture")) {
			return;
		}

		ServerLevel level = level(player);
		List<LivingEntity> targets = new ArrayList<>();
		AABB area = player.getBoundingBox().inflate(MASS_RUPTURE_RANGE);

		// The predicate keeps living entities with blood within a 20-block sphere of the player
		// whose boxes also touch the inflated player box; only the linked ones among them become
		// targets.
		for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), target -> target != player && target.isAlive() && !isBloodless(target) && target.distanceToSqr(player) <= MASS_RUPTURE_RANGE_SQR && target.getBoundingBox().intersects(area))) {
			int mark = getBloodMark(target);

			if (isBloodDrained(target) || mark >= 3) {
				targets.add(target);
			}
		}

		// Sorted nearest first, so the cap of eight below keeps the closest targets.
		targets.sort(Comparator.comparingDouble(target -> target.distanceToSqr(player)));

		// The link check happens before blood is spent, so failing it costs nothing.
		if (targets.size() < 2) {
			sendBloodOverlay(player, bloodText("mass_rupture_needs_link"));

			level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.35F, 0.65F);

			return;
		}

		if (targets.size() > 8) {
			targets = new ArrayList<>(targets.subList(0, 8));
		}

		if (!consumeBlood(playerId, MASS_RUPTURE_COST)) {
			sendBloodOverlay(player, bloodText("mass_rupture_needs_blood", 60));

			level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.35F, 0.65F);

			return;
		}

		// The hub is the mean chest-height point of the chosen targets; each target draws a blood
		// line toward it, and the final burst and sounds play there.
		Vec3 hub = averagePosition(targets);
		int affected = 0;

		for (LivingEntity target : targets) {
			int mark = getBloodMark(target);
			boolean drained = isBloodDrained(target);

			// Example: mark 3, not drained, gives 7 + 7.5 = 14.5; a drained target with no marks
			// gives 12. Players are capped at 8 and also get weakness and slowness. Large targets
			// take 12% of max health clamped to 8..20.
			float damage = 7.0F + Math.min(3, mark) * 2.5F + (drained ? 5.0F : 0.0F);

			if (target instanceof ServerPlayer) {
				damage = Math.min(damage, 8.0F);

				target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0, false, true, true), player);
				target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1, false, true, true), player);
			} else if (isLargeTarget(target)) {
				damage = Math.min(Math.max(8.0F, target.getMaxHealth() * 0.12F), 20.0F);
			}

			target.hurtServer(level, player.damageSources().source(ModDamageTypes.BLOOD_CONTROL, player), damage);
			// This 80-tick slowness at amplifier 2 goes to every target after damage, players
			// included, on top of the player-only effects above.
			target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 2, false, true, true), player);

			Vec3 chest = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);

			drawBloodLine(level, chest, hub, 14);
			spawnBloodPulse(level, target.blockPosition().above(), 28, 0.45D);

			clearBloodMark(target);
			DRAINED_TARGETS.remove(target.getUUID());

			affected++;
		}

		spawnBloodPulse(level, BlockPos.containing(hub), 90, 0.95D);
		// Puts 400 ticks on the overload cooldown map, the same entry that blocks bloodOverload
		// and this method, so each of the two moves locks out both for that time.
		BLOOD_OVERLOAD_COOLDOWNS.put(playerId, 400);

		level.playSound(null, hub.x, hub.y, hub.z, ModSounds.HEAD_EXPLODE, SoundSource.PLAYERS, 2.0F, 0.90F);
		level.playSound(null, hub.x, hub.y, hub.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.35F, 1.25F);
		level.playSound(null, hub.x, hub.y, hub.z, SoundEvents.CREAKING_HEART_HURT, SoundSource.PLAYERS, 0.95F, 0.45F);

		sendBloodOverlay(player, bloodText("mass_rupture", affected));

		// Refunds 3 blood per affected target, capped at 20: two targets give 6, and seven or
		// eight give 20.
		addBlood(playerId, Math.min(20.0F, affected * 3.0F));
	}

	/**
	 * Returns the mean chest-height position, taken at 55% of each box height. The count has a
	 * floor of 1, so an empty list yields the origin instead of NaN.
	 */
	private static Vec3 averagePosition(List<LivingEntity> targets) {
		double x = 0.0D;
		double y = 0.0D;
		double z = 0.0D;

		for (LivingEntity target : targets) {
			x += target.getX();
			y += target.getY() + target.getBbHeight() * 0.55D;
			z += target.getZ();
		}

		double count = Math.max(1, targets.size());

		return new Vec3(x / count, y / count, z / count);
	}

	/**
	 * Casts a 32-block ray from the eyes and damages the first body with blood that it crosses.
	 * Blood is spent and the 60-tick cooldown set before the result is known, so a miss still pays
	 * both.
	 */
	public static void bloodSpear(ServerPlayer player) {
		UUID playerId = player.getUUID();

		if (!canUseBloodControl(player) || BLOOD_SPEAR_COOLDOWNS.containsKey(playerId)) {
			return;
		}
	
		if (!unlocked(player, "blood_control.blood_spear")) {
			return;
		}

		if (!consumeBlood(playerId, BLOOD_SPEAR_COST)) {
			sendBloodOverlay(player, bloodText("spear_needs_blood"));

			level(player).playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.35F, 0.70F);

			return;
		}

		ServerLevel level = level(player);
		Vec3 start = player.getEyePosition();
		Vec3 look = player.getLookAngle().normalize();
		Vec3 end = start.add(look.scale(BLOOD_SPEAR_RANGE));
		// This box is the player box stretched 32 blocks along the look vector and padded by 1; it
		// only prefilters candidates. A hit also needs the eye-to-end segment to cross the target
		// box inflated by 0.3.
		AABB scan = player.getBoundingBox().expandTowards(look.scale(BLOOD_SPEAR_RANGE)).inflate(1.0D);
		LivingEntity hit = null;
		double bestDist = BLOOD_SPEAR_RANGE;

		for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), t -> t != player && t.isAlive() && !isBloodless(t) && t.getBoundingBox().intersects(scan))) {
			Optional<Vec3> clip = target.getBoundingBox().inflate(0.30D).clip(start, end);

			if (clip.isEmpty()) {
				continue;
			}

			// Keeps the closest crossing point, so the first body along the ray wins, not the
			// best-centered one.
			double d = clip.get().distanceTo(start);

			if (d < bestDist) {
				bestDist = d;
				hit = target;
			}
		}

		BLOOD_SPEAR_COOLDOWNS.put(playerId, BLOOD_SPEAR_COOLDOWN_TICKS);

		// The trail stops at the hit point, or runs the full 32 blocks on a miss.
		spawnSpearTrail(level, start, look, hit == null ? BLOOD_SPEAR_RANGE : bestDist);

		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.85F, 1.4F);

		if (hit != null) {
			int mark = getBloodMark(hit);
			// The mark is read before addBloodMark, so this hit's own mark does not count yet:
			// mark 2 plus drained gives 9 + 4 + 8 = 21, after which the mark rises to 3.
			float damage = BLOOD_SPEAR_BASE_DAMAGE + Math.min(3, mark) * 2.0F;

			if (isBloodDrained(hit)) {
				damage += BLOOD_SPEAR_DRAINED_BONUS;
				DRAINED_TARGETS.remove(hit.getUUID());
			}

			hit.hurtServer(level, player.damageSources().source(ModDamageTypes.BLOOD_CONTROL, player), damage);
			addBloodMark(hit, 1);

			spawnBloodPulse(level, hit.blockPosition(), 28, 0.55D);
			level.playSound(null, hit.getX(), hit.getY(), hit.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.6F, 1.7F);

			sendBloodOverlay(player, bloodText("blood_spear_hit"));
		} else {
			sendBloodOverlay(player, bloodText("blood_spear_miss"));
		}
	}

	/**
	 * Pulls up to five nearby bodies with blood toward the player, marking and damaging each one.
	 * The 45 blood is paid first. With no targets, 55% (24.75) is refunded and no cooldown is set,
	 * so an empty cast costs a net 20.25.
	 */
	public static void bloodWeb(ServerPlayer player) {
		UUID playerId = player.getUUID();

		if (!canUseBloodControl(player) || BLOOD_WEB_COOLDOWNS.containsKey(playerId)) {
			return;
		}
	
		if (!unlocked(player, "blood_control.blood_web")) {
			return;
		}

		if (!consumeBlood(playerId, BLOOD_WEB_COST)) {
			sendBloodOverlay(player, bloodText("blood_web_needs_blood", 45));

			level(player).playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.35F, 0.65F);

			return;
		}

		ServerLevel level = level(player);
		List<LivingEntity> targets = new ArrayList<>();
		AABB area = player.getBoundingBox().inflate(BLOOD_WEB_RANGE);

		for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), target -> target != player && target.isAlive() && !isBloodless(target) && target.distanceToSqr(player) <= BLOOD_WEB_RANGE_SQR && target.getBoundingBox().intersects(area))) {
			targets.add(target);
		}

		targets.sort(Comparator.comparingDouble(t -> t.distanceToSqr(player)));

		// The list is already sorted nearest first, so this keeps the five closest.
		if (targets.size() > 5) {
			targets = new ArrayList<>(targets.subList(0, 5));
		}

		if (targets.isEmpty()) {
			addBlood(playerId, BLOOD_WEB_COST * 0.55F);

			sendBloodOverlay(player, bloodText("no_pulse_in_range"));

			return;
		}

		int affected = 0;

		for (LivingEntity target : targets) {
			// The mark is raised first, and the capped result drives damage: the first web on an
			// unmarked target makes mark 1 and 6.5 damage, while mark 3 gives 9.5. Player targets
			// are capped at 7.
			int mark = addBloodMark(target, 1);
			Vec3 pull = player.position().subtract(target.position());

			// The pull is skipped when positions nearly coincide, to avoid normalizing a zero
			// vector. New velocity is the old velocity times 0.15, plus a unit vector toward the
			// player times 0.85 (0.45 for players), plus 0.18 upward.
			if (pull.lengthSqr() > 0.001D) {
				double pullStrength = target instanceof ServerPlayer ? 0.45D : 0.85D;

				target.setDeltaMovement(target.getDeltaMovement().scale(0.15D).add(pull.normalize().scale(pullStrength)).add(0.0D, 0.18D, 0.0D));
				// Flags the entity so the server sends its changed motion to clients.
				target.hurtMarked = true;
			}

			float damage = BLOOD_WEB_DAMAGE + Math.min(3, mark) * 1.5F;

			if (target instanceof ServerPlayer) {
				damage = Math.min(damage, 7.0F);
			}

			target.hurtServer(level, player.damageSources().source(ModDamageTypes.BLOOD_CONTROL, player), damage);
			target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1, false, true, true), player);

			drawBloodLine(level, target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D), player.getEyePosition().subtract(0.0D, 0.25D, 0.0D), 12);
			spawnBloodPulse(level, target.blockPosition(), 18, 0.35D);

			// Each target refunds 5 blood, so five targets return 25 of the 45 spent, within the
			// 100 cap.
			addBlood(playerId, 5.0F);

			affected++;
		}

		BLOOD_WEB_COOLDOWNS.put(playerId, BLOOD_WEB_COOLDOWN_TICKS);

		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 1.0F, 0.55F);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.55F, 1.65F);

		sendBloodOverlay(player, bloodText("blood_web", affected));
	}

	/**
	 * Executes a target that is drained or has 3 marks, for 80 blood and a 900-tick cooldown.
	 * Targets are validated before blood is spent, and the cooldown starts only after a successful
	 * hit.
	 */
	public static void headPop(ServerPlayer player) {
		UUID playerId = player.getUUID();

		if (!canUseBloodControl(player) || HEAD_POP_COOLDOWNS.containsKey(playerId)) {
			return;
		}
	
		if (!unlocked(player, "blood_control.head_pop")) {
			return;
		}

		LivingEntity target = findLookedAtTarget(player, true, true);

		if (target == null) {
			sendBloodOverlay(player, bloodText("no_skull_pressure"));

			return;
		}

		int mark = getBloodMark(target);

		if (mark < 3 && !isBloodDrained(target)) {
			sendBloodOverlay(player, bloodText("head_pop_needs_mark"));

			return;
		}

		if (!consumeBlood(playerId, HEAD_POP_COST)) {
			sendBloodOverlay(player, bloodText("head_pop_needs_blood", 80));

			return;
		}

		ServerLevel level = level(player);

		boolean playerTarget = target instanceof ServerPlayer;
		float damage;

		// Players take a flat 8 plus blindness, weakness and slowness. Other non-large targets at
		// or below 45% health are killed outright. Everything else takes a fixed blow that scales
		// with size.
		if (playerTarget) {
			damage = 8.0F;

			target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 45, 0, false, true, true), player);
			target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1, false, true, true), player);
			target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1, false, true, true), player);
		} else if (target.getHealth() <= target.getMaxHealth() * 0.45F && !isLargeTarget(target)) {
			// Damage exceeds the remaining health plus absorption: a target at 8 of 20 health
			// (40%) with no absorption takes 14.
			damage = target.getHealth() + target.getAbsorptionAmount() + 6.0F;
		} else {
			// Large targets take 18% of max health with a floor of 10, so 300 max health gives 54;
			// other non-large targets above 45% health take 16.
			damage = isLargeTarget(target) ? Math.max(10.0F, target.getMaxHealth() * 0.18F) : 16.0F;
		}

		target.hurtServer(level, player.damageSources().source(ModDamageTypes.BLOOD_CONTROL, player), damage);

		clearBloodMark(target);
		DRAINED_TARGETS.remove(target.getUUID());

		HEAD_POP_COOLDOWNS.put(playerId, HEAD_POP_COOLDOWN_TICKS);

		spawnBloodPulse(level, target.blockPosition().above(), playerTarget ? 55 : 80, 0.75D);

		level.playSound(null, target.getX(), target.getY(), target.getZ(), ModSounds.HEAD_EXPLODE, SoundSource.PLAYERS, 2.0F, 1.0F);
		level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.35F, 1.35F);
		level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.CREAKING_HEART_HURT, SoundSource.PLAYERS, 0.9F, 0.55F);

		sendBloodOverlay(player, bloodText(playerTarget ? "cranial_pressure" : "head_pop"));
	}

	/**
	 * Makes every body with blood within 14 blocks glow for 100 ticks, for 4 blood and a 60-tick
	 * cooldown, and reports how many were found.
	 */
	public static void bloodSense(ServerPlayer player) {
		UUID playerId = player.getUUID();

		if (!canUseBloodControl(player) || BLOOD_SENSE_COOLDOWNS.containsKey(playerId)) {
			return;
		}
	
		if (!unlocked(player, "blood_control.blood_sense")) {
			return;
		}

		if (!consumeBlood(playerId, BLOOD_SENSE_COST)) {
			sendBloodOverlay(player, bloodText("sense_needs_blood"));

			return;
		}

		ServerLevel level = level(player);
		int sensed = 0;
		AABB area = player.getBoundingBox().inflate(SENSE_RANGE);

		// Both the 14-block sphere in the predicate and the box overlap check inside the loop must
		// pass.
		for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), t -> t != player && t.isAlive() && !isBloodless(t) && t.distanceToSqr(player) <= SENSE_RANGE_SQR)) {
			if (!target.getBoundingBox().intersects(area)) {
				continue;
			}

			// Glowing is applied without particles but with a status icon, and the player is
			// credited as its source.
			target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0, false, false, true), player);

			sensed++;
		}

		BLOOD_SENSE_COOLDOWNS.put(playerId, SENSE_COOLDOWN_TICKS);

		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.55F, 1.8F);

		sendBloodOverlay(player, bloodText("blood_sense", sensed));
	}

	/**
	 * Places one particle puff every half block, with at least 6 steps: 32 blocks gives 64 steps,
	 * and 2 blocks gives 6.
	 */
	private static void spawnSpearTrail(ServerLevel level, Vec3 start, Vec3 dir, double distance) {
		int steps = Math.max(6, (int) (distance * 2.0D));

		for (int i = 1; i <= steps; i++) {
			double f = (double) i / (double) steps * distance;
			Vec3 p = start.add(dir.scale(f));

			level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.REDSTONE_BLOCK.defaultBlockState()), p.x, p.y, p.z, 2, 0.05D, 0.05D, 0.05D, 0.0D);
		}
	}

	/**
	 * Starts a 60-tick charge that needs a full store (100 blood, the maximum) and ends in an
	 * 8-block blast. While the charge runs, tickLevel pins the player and runs no grip, healing or
	 * exhaustion for them.
	 */
	public static void bloodOverload(ServerPlayer player) {
		UUID playerId = player.getUUID();

		if (!canUseBloodControl(player) || BLOOD_OVERLOAD_COOLDOWNS.containsKey(playerId) || BLOOD_OVERLOAD_CHARGES.containsKey(playerId)) {
			return;
		}
	
		if (!unlocked(player, "blood_control.crimson_overload")) {
			return;
		}

		if (!consumeBlood(playerId, BLOOD_OVERLOAD_COST)) {
			sendBloodOverlay(player, bloodText("overload_needs_full_storage"));

			level(player).playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.45F, 0.55F);

			return;
		}

		// The charge entry both counts down and signals tickLevel to divert this player; the grip
		// is ended here so it cannot resume after the blast.
		BLOOD_OVERLOAD_CHARGES.put(playerId, BLOOD_OVERLOAD_CHARGE_TICKS);

		stopGrip(player, true);

		player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 100, 1, false, true, true));
		player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 9, false, true, true));
		player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 2, false, true, true));

		level(player).playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.0F, 0.70F);

		sendBloodOverlay(player, bloodText("overload_charging"));
	}

	/**
	 * Starts healing the player's own body; it refuses at full health. The completion cooldown is
	 * looked up by the player's own UUID, because for self-healing the player is the target.
	 */
	public static void startSelfHeal(ServerPlayer player) {
		UUID playerId = player.getUUID();

		if (!canUseBloodControl(player) || player.getHealth() >= player.getMaxHealth()) {
			return;
		}
	
		if (!unlocked(player, "blood_control.blood_storage")) {
			return;
		}

		if (HEAL_COMPLETE_COOLDOWNS.containsKey(playerId)) {
			sendBloodOverlay(player, bloodText("self_heal_cooldown"));

			return;
		}

		// Removing any heal target makes self-healing and target healing exclusive, and the
		// counters reset so a restart waits a fresh 10 ticks before the first heal.
		SELF_HEALING_PLAYERS.add(playerId);
		HEAL_TARGETS.remove(playerId);
		HEAL_FOCUS_TICKS.put(playerId, 0);
		HEAL_TICK_TIMERS.put(playerId, 0);
	}

	/**
	 * Starts healing the aimed-at living entity; undead and drained bodies are excluded by the
	 * look filter.
	 */
	public static void startTargetHeal(ServerPlayer player) {
		UUID playerId = player.getUUID();

		if (!canUseBloodControl(player)) {
			return;
		}
	
		if (!unlocked(player, "blood_control.blood_storage")) {
			return;
		}

		LivingEntity target = findLookedAtHealTarget(player);

		if (target == null || target.getHealth() >= target.getMaxHealth()) {
			sendBloodOverlay(player, bloodText("no_wounded_target"));

			return;
		}

		// Looked up by the target's UUID, so a target someone else just finished healing is also
		// refused.
		if (HEAL_COMPLETE_COOLDOWNS.containsKey(target.getUUID())) {
			sendBloodOverlay(player, bloodText("target_heal_cooldown"));

			return;
		}

		SELF_HEALING_PLAYERS.remove(playerId);
		HEAL_TARGETS.put(playerId, target.getId());
		HEAL_FOCUS_TICKS.put(playerId, 0);
		HEAL_TICK_TIMERS.put(playerId, 0);
	}

	public static void stopHealing(ServerPlayer player) {
		clearHealing(player.getUUID());
	}

	/**
	 * Fires when the overload charge ends. It hits every living body with blood within 8 blocks,
	 * whatever its marks or drained state, then starts the 400-tick cooldown.
	 */
	private static void finishBloodOverload(ServerLevel level, ServerPlayer player, UUID playerId) {
		int affected = 0;

		for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), target -> target != player && target.isAlive() && target.distanceToSqr(player) <= OVERLOAD_RANGE_SQR && !isBloodless(target))) {
			// Large targets take 25% of max health with a floor of 1, so 200 max health gives 50;
			// all others take a flat 20.
			float damage = isLargeTarget(target) ? Math.max(1.0F, target.getMaxHealth() * 0.25F) : BLOOD_OVERLOAD_DAMAGE;

			target.hurtServer(level, player.damageSources().source(ModDamageTypes.BLOOD_CONTROL, player), damage);
			target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 100, 2, false, true, true), player);
			target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1, false, true, true), player);

			spawnBloodPulse(level, target.blockPosition(), 24, 0.5D);

			affected++;
		}

		player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 120, 0, false, true, true));
		player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 1, false, true, true));

		BLOOD_OVERLOAD_COOLDOWNS.put(playerId, BLOOD_OVERLOAD_COOLDOWN_TICKS);

		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0F, 0.75F);

		spawnBloodPulse(level, player.blockPosition(), 70, 1.50D);

		sendBloodOverlay(player, bloodText("blood_overload", affected));
	}

	/**
	 * Runs once per level per tick for the players in that level; cooldowns tick down before the
	 * overload check, so they keep counting while a charge runs.
	 */
	private static void tickLevel(ServerLevel level) {
		for (ServerPlayer player : level.players()) {
			UUID playerId = player.getUUID();

			// Losing the power or entering spectator wipes every per-player entry except stored
			// blood.
			if (!ModPowers.hasBloodControlPower(player) || player.isSpectator()) {
				clearPlayerState(playerId);

				continue;
			}

			tickCooldown(BLOOD_SPEAR_COOLDOWNS, playerId);
			tickCooldown(BLOOD_SENSE_COOLDOWNS, playerId);
			tickCooldown(BLOOD_WEB_COOLDOWNS, playerId);
			tickCooldown(HEAD_POP_COOLDOWNS, playerId);
			tickCooldown(BLOOD_OVERLOAD_COOLDOWNS, playerId);
			tickCooldown(ACTIVE_TOGGLE_COOLDOWNS, playerId);
			tickHealCompleteCooldowns();

			// While charging, exhaustion, healing, grip and the blood sync are all skipped for
			// this player.
			if (tickBloodOverloadCharge(level, player, playerId)) {
				continue;
			}

			tickActiveExhaustion(player, playerId);

			// Healing runs before grip each tick; inactive players get any grip or heal state
			// cleared each tick.
			if (ACTIVE_PLAYERS.contains(playerId)) {
				tickHealing(level, player, playerId);
				tickGrip(level, player, playerId);
			} else {
				clearGrip(playerId);
				clearHealing(playerId);
			}

			syncBlood(player);
		}
	}

	/**
	 * Returns true while a charge is running, so the caller skips the rest of the tick. It
	 * decrements the stored count, and on the tick the count is at most 1 it removes the entry and
	 * fires the overload.
	 */
	private static boolean tickBloodOverloadCharge(ServerLevel level, ServerPlayer player, UUID playerId) {
		Integer chargeTicks = BLOOD_OVERLOAD_CHARGES.get(playerId);

		if (chargeTicks == null) {
			return false;
		}

		// Zero velocity is pushed to the client every tick, and fall distance is reset so it
		// cannot build up during the freeze. The 6-tick heavy slowness is refreshed every tick.
		player.setDeltaMovement(Vec3.ZERO);
		player.hurtMarked = true;
		player.resetFallDistance();

		player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 6, 9, false, true, true));
		player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 20, 1, false, true, true));

		// Elapsed runs from 0 to 59, so heartbeats play at 0, 10, ... 50, with pitch rising from
		// 0.65 to 0.65 + 50/60 × 0.65 ≈ 1.19.
		int elapsed = BLOOD_OVERLOAD_CHARGE_TICKS - chargeTicks;

		if (elapsed % BLOOD_OVERLOAD_HEARTBEAT_INTERVAL_TICKS == 0) {
			float pitch = 0.65F + ((float) elapsed / (float) BLOOD_OVERLOAD_CHARGE_TICKS) * 0.65F;

			level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.0F, pitch);
		}

		// The percentage peaks at 98 on the last tick (elapsed 59), and the overload fires on that
		// same tick.
		int percent = Math.min(100, elapsed * 100 / BLOOD_OVERLOAD_CHARGE_TICKS);

		sendBloodOverlay(player, bloodText("overload_percent", percent));

		if (chargeTicks <= 1) {
			BLOOD_OVERLOAD_CHARGES.remove(playerId);
			finishBloodOverload(level, player, playerId);
		} else {
			BLOOD_OVERLOAD_CHARGES.put(playerId, chargeTicks - 1);
		}

		return true;
	}

	/**
	 * Advances one tick of the grip: the target is held and weakened, the player pays exhaustion,
	 * and every 20 ticks blood is drained into the store until the grip reaches full charge.
	 */
	private static void tickGrip(ServerLevel level, ServerPlayer player, UUID playerId) {
		Integer targetId = GRIPPED_TARGETS.get(playerId);

		if (targetId == null) {
			return;
		}

		// The target is found by numeric id in this level. The grip ends if the target is gone,
		// dead, beyond 16 blocks or undead; drained state is not checked here, so holding a
		// drained target continues.
		if (!(level.getEntity(targetId) instanceof LivingEntity target) || !isValidBloodTarget(player, target)) {
			clearGrip(playerId);

			return;
		}

		int gripTicks = GRIP_TICKS.getOrDefault(playerId, 0) + 1;

		GRIP_TICKS.put(playerId, gripTicks);

		sendGripCharge(player, gripTicks, target);

		// Each tick, velocity is cut to 18%, and 20-tick slowness V is refreshed, so the hold
		// lasts only as long as the grip.
		target.setDeltaMovement(target.getDeltaMovement().scale(0.18D));
		target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 4, false, true, true), player);
		target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0, false, true, true), player);
		target.hurtMarked = true;

		// The grip costs 0.045 exhaustion per tick, i.e. 0.9 per second, on top of the
		// active-state drain.
		payBloodCost(player, GRIP_EXHAUSTION_AMOUNT);

		// After a full 80-tick grip, or on a target already drained, the target is marked as
		// drained and blood stops flowing, but the grip itself continues (slow, weakness,
		// exhaustion) until released or invalid.
		if (gripTicks >= FULL_BURST_CHARGE_TICKS || isBloodDrained(target)) {
			DRAINED_TARGETS.add(target.getUUID());
			DRAIN_TICKS.remove(playerId);

			return;
		}

		// A full store pauses draining and resets the drain counter, so the next drain comes a
		// full 20 ticks after space frees up.
		if (isBloodStorageFull(playerId)) {
			DRAIN_TICKS.remove(playerId);

			return;
		}

		// Trace from mark 0 and an empty store: drains fire at grip ticks 20, 40 and 60, giving
		// three marks; at tick 80 the drained branch above returns first, so a fourth drain never
		// fires.
		int drainTicks = DRAIN_TICKS.getOrDefault(playerId, 0) + 1;

		if (drainTicks >= DRAIN_INTERVAL_TICKS) {
			// For a target with 20 max health and a 0.9 × 1.4 box, each drain deals 1 damage and
			// yields 7 + 5.04 = 12.04 blood.
			float drainDamage = drainDamageForTarget(target);
			float bloodGain = bloodGainForTarget(target);

			target.hurtServer(level, player.damageSources().source(ModDamageTypes.BLOOD_CONTROL, player), drainDamage);

			addBlood(playerId, bloodGain);
			addBloodMark(target, 1);

			DRAIN_TICKS.remove(playerId);

			spawnBloodPulse(level, target.blockPosition(), 8, 0.25D);

			level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.CREAKING_HEART_HURT, SoundSource.PLAYERS, 0.35F, 1.15F);
		} else {
			DRAIN_TICKS.put(playerId, drainTicks);
		}
	}

	/**
	 * Advances one tick of self-healing or target healing: it updates the progress overlay and,
	 * every 10th tick, spends blood to heal 1 health. It stops on completion, when blood runs out,
	 * or when the target is lost.
	 */
	private static void tickHealing(ServerLevel level, ServerPlayer player, UUID playerId) {
		boolean selfHealing = SELF_HEALING_PLAYERS.contains(playerId);
		Integer targetId = HEAL_TARGETS.get(playerId);

		if (!selfHealing && targetId == null) {
			return;
		}

		LivingEntity target = player;
		float bloodCost = SELF_HEAL_BLOOD_COST;
		float healAmount = SELF_HEAL_AMOUNT;
		Component label = bloodLabel("self_heal");

		if (!selfHealing) {
			// Target healing ends if the entity is missing, dead or more than 16 blocks away (256
			// squared).
			if (!(level.getEntity(targetId) instanceof LivingEntity livingEntity) || livingEntity.distanceToSqr(player) > 256.0D || !livingEntity.isAlive()) {
				clearHealing(playerId);

				return;
			}

			target = livingEntity;
			bloodCost = TARGET_HEAL_BLOOD_COST;
			healAmount = TARGET_HEAL_AMOUNT;
			label = bloodLabel("target_heal");
		}

		// Checked before spending, so a target that reached full health by other means still
		// completes the session and gets the cooldown.
		if (target.getHealth() >= target.getMaxHealth()) {
			sendBloodOverlay(player, bloodText("heal_complete", label));
			HEAL_COMPLETE_COOLDOWNS.put(target.getUUID(), HEAL_COMPLETE_COOLDOWN_TICKS);

			clearHealing(playerId);

			return;
		}

		// Focus only feeds the progress bar and stays capped at 60; the healing rate does not
		// depend on it.
		int focusTicks = Math.min(HEAL_FOCUS_FULL_TICKS, HEAL_FOCUS_TICKS.getOrDefault(playerId, 0) + 1);
		HEAL_FOCUS_TICKS.put(playerId, focusTicks);

		if (selfHealing) {
			sendBloodOverlay(player, bloodText("self_healing"));
		} else {
			// Example: 45 focus ticks give 7 filled segments and 75%.
			int filled = (int) Math.floor((focusTicks / (double) HEAL_FOCUS_FULL_TICKS) * 10.0D);
			int percent = focusTicks * 100 / HEAL_FOCUS_FULL_TICKS;

			sendBloodOverlay(player, Component.empty().append(label).append(" ").withStyle(ChatFormatting.DARK_RED).append(Component.literal("[").withStyle(ChatFormatting.DARK_RED)).append(styledBar(filled)).append(Component.literal("] " + percent + "%").withStyle(ChatFormatting.RED)));
		}

		// A heal fires on every 10th tick: 2 health per second, costing 5 blood per second for
		// self-healing and 6 for target healing.
		int healTicks = HEAL_TICK_TIMERS.getOrDefault(playerId, 0) + 1;

		if (healTicks < HEAL_TICK_INTERVAL) {
			HEAL_TICK_TIMERS.put(playerId, healTicks);

			return;
		}

		HEAL_TICK_TIMERS.remove(playerId);

		// Running out of blood ends the whole session rather than waiting for more.
		if (!consumeBlood(playerId, bloodCost)) {
			sendBloodOverlay(player, bloodText("heal_needs_blood", label));

			level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.35F, 0.65F);
			clearHealing(playerId);

			return;
		}

		target.heal(healAmount);

		spawnBloodPulse(level, target.blockPosition(), 7, 0.20D);

		level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.CREAKING_HEART_HURT, SoundSource.PLAYERS, 0.25F, 1.45F);

		// Checked again after healing, so completion and its 500-tick cooldown apply on the tick
		// the target reaches full health.
		if (target.getHealth() >= target.getMaxHealth()) {
			sendBloodOverlay(player, bloodText("heal_complete", label));
			HEAL_COMPLETE_COOLDOWNS.put(target.getUUID(), HEAL_COMPLETE_COOLDOWN_TICKS);

			clearHealing(playerId);
		}
	}

	/**
	 * Iterates over a copy of the keys because tickCooldown removes entries, and removing from a
	 * HashMap while iterating its live key set throws ConcurrentModificationException.
	 */
	private static void tickHealCompleteCooldowns() {
		for (UUID id : List.copyOf(HEAL_COMPLETE_COOLDOWNS.keySet())) {
			tickCooldown(HEAL_COMPLETE_COOLDOWNS, id);
		}
	}

	private static float calculateBurstDamage(LivingEntity target, int gripTicks) {
		if (gripTicks >= FULL_BURST_CHARGE_TICKS) {
			if (isLargeTarget(target)) {
				return Math.max(1.0F, target.getMaxHealth() * LARGE_TARGET_BURST_HEALTH_FRACTION);
			}

			return Math.max(target.getMaxHealth() * 4.0F, target.getHealth() + target.getAbsorptionAmount() + 20.0F);
		}

		return Math.min(MAX_BURST_DAMAGE, BURST_BASE_DAMAGE + (gripTicks / 20.0F) * BURST_DAMAGE_PER_SECOND);
	}

	/**
	 * Takes 5% of max health (with max health read as at least 2) and clamps it to 0.5..4: 20 max
	 * health gives 1, 100 gives 4, and 6 gives 0.5.
	 */
	private static float drainDamageForTarget(LivingEntity target) {
		float maxHp = Math.max(2.0F, target.getMaxHealth());

		return Math.max(0.5F, Math.min(4.0F, maxHp * 0.05F));
	}

	/**
	 * Blood scales with health and box area: 0.35 × max health plus 4 × (height × width, at least
	 * 0.6), clamped to 2..20. A 300-health target hits the 20 cap.
	 */
	private static float bloodGainForTarget(LivingEntity target) {
		float maxHp = Math.max(2.0F, target.getMaxHealth());
		float size = Math.max(0.6F, target.getBbHeight() * target.getBbWidth());
		float scaled = (maxHp * 0.35F) + (size * 4.0F);

		return Math.max(2.0F, Math.min(20.0F, scaled));
	}

	/**
	 * Meeting any one of the three criteria counts; large targets get percentage-based damage in
	 * rupture, mass rupture, head pop and overload.
	 */
	private static boolean isLargeTarget(LivingEntity target) {
		return target.getMaxHealth() >= 80.0F || target.getBbHeight() >= 2.7F || target.getBbWidth() >= 1.6F;
	}

	/**
	 * Renders a 10-segment bar over 80 ticks: 30 grip ticks give 3 segments and 37%. The label
	 * priority is drained or full charge, then mark 3, then the current mark with a percentage.
	 */
	private static void sendGripCharge(ServerPlayer player, int gripTicks, LivingEntity target) {
		int charge = Math.min(FULL_BURST_CHARGE_TICKS, gripTicks);
		int filled = (int) Math.floor((charge / (double) FULL_BURST_CHARGE_TICKS) * 10.0D);
		int mark = getBloodMark(target);
		MutableComponent label;
		ChatFormatting color = ChatFormatting.DARK_RED;

		if (isBloodDrained(target) || charge >= FULL_BURST_CHARGE_TICKS) {
			label = Component.translatable("compoundvmod.blood_control.overlay.grip_drained");
			color = ChatFormatting.RED;
		} else if (mark >= 3) {
			label = Component.translatable("compoundvmod.blood_control.overlay.grip_mark_critical");
			color = ChatFormatting.RED;
		} else {
			label = Component.translatable("compoundvmod.blood_control.overlay.grip_mark", romanMark(mark), charge * 100 / FULL_BURST_CHARGE_TICKS);
		}

		sendBloodOverlay(player, Component.translatable("compoundvmod.blood_control.overlay.grip").withStyle(ChatFormatting.DARK_RED).append(Component.literal("[").withStyle(ChatFormatting.DARK_RED)).append(styledBar(filled)).append(Component.literal("] ").withStyle(ChatFormatting.DARK_RED)).append(label.withStyle(color)));
	}

	/**
	 * Uses the same 16-block aim cone as grip, but without drained targets.
	 */
	private static LivingEntity findLookedAtHealTarget(ServerPlayer player) {
		return findLookedAtTarget(player, true);
	}

	/**
	 * Defaults allowDrained to false.
	 */
	private static LivingEntity findLookedAtTarget(ServerPlayer player, boolean requireBloodTarget) {
		return findLookedAtTarget(player, requireBloodTarget, false);
	}

	/**
	 * Picks the entity with blood within 16 blocks that sits closest to the crosshair, and returns
	 * null if none qualifies.
	 */
	private static LivingEntity findLookedAtTarget(ServerPlayer player, boolean requireBloodTarget, boolean allowDrained) {
		Vec3 start = player.getEyePosition();
		Vec3 look = player.getLookAngle().normalize();
		Vec3 end = start.add(look.scale(GRIP_RANGE));
		AABB searchArea = player.getBoundingBox().expandTowards(look.scale(GRIP_RANGE)).inflate(1.4D);

		LivingEntity bestTarget = null;
		// The starting score of 0.94 is the minimum dot product, roughly 20 degrees off the look
		// direction. Each accepted candidate raises the bar, so the best-centered target wins
		// rather than the nearest.
		double bestScore = 0.94D;

		for (LivingEntity target : level(player).getEntities(EntityTypeTest.forClass(LivingEntity.class), target -> isValidLookTarget(player, target, requireBloodTarget, allowDrained) && target.distanceToSqr(player) <= GRIP_RANGE_SQR)) {
			if (!target.getBoundingBox().intersects(searchArea)) {
				continue;
			}

			Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
			Vec3 toTarget = targetCenter.subtract(start);
			double distance = toTarget.length();

			if (distance < 0.001D || distance > GRIP_RANGE) {
				continue;
			}

			double aimScore = look.dot(toTarget.normalize());

			if (aimScore <= bestScore) {
				continue;
			}

			// Besides being centered, the target's box inflated by 0.5 must actually cross the
			// 16-block eye ray.
			if (target.getBoundingBox().inflate(0.5D).clip(start, end).isPresent()) {
				bestScore = aimScore;
				bestTarget = target;
			}
		}

		return bestTarget;
	}

	/**
	 * Self, dead entities and anything beyond 16 blocks are rejected whatever the flags.
	 */
	private static boolean isValidLookTarget(ServerPlayer player, LivingEntity target, boolean requireBloodTarget, boolean allowDrained) {
		if (target == player || !target.isAlive() || target.distanceToSqr(player) > GRIP_RANGE_SQR) {
			return false;
		}

		// With requireBloodTarget, undead are always rejected and drained targets are rejected
		// unless allowDrained; grip, rupture and head pop pass allowDrained, while heal targeting
		// does not.
		return !requireBloodTarget || (!isBloodless(target) && (allowDrained || !isBloodDrained(target)));
	}

	/**
	 * Checked on every grip tick: it covers self, liveness, the 16-block range and undead, but not
	 * drained state.
	 */
	private static boolean isValidBloodTarget(ServerPlayer player, LivingEntity target) {
		return target != player && target.isAlive() && target.distanceToSqr(player) <= GRIP_RANGE_SQR && !isBloodless(target);
	}

	/**
	 * Entity types in the undead tag count as having no blood, and every ability query excludes
	 * them.
	 */
	private static boolean isBloodless(LivingEntity target) {
		return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(target.getType()).is(EntityTypeTags.UNDEAD);
	}

	private static boolean isBloodDrained(LivingEntity target) {
		return DRAINED_TARGETS.contains(target.getUUID());
	}

	/**
	 * Knocks back every living body with blood whose box touches a 4-block inflation of the
	 * ruptured target, excluding the player and the target itself.
	 */
	private static void fearNearbyTargets(ServerLevel level, ServerPlayer player, LivingEntity source) {
		AABB area = source.getBoundingBox().inflate(4.0D);

		for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), target -> target != player && target != source && target.isAlive() && !isBloodless(target))) {
			if (!target.getBoundingBox().intersects(area)) {
				continue;
			}

			Vec3 push = target.position().subtract(source.position());

			// When a body stands exactly on the source, it is pushed along the player's look
			// direction instead, so normalize never sees a zero vector.
			if (push.lengthSqr() < 0.001D) {
				push = player.getLookAngle();
			}

			// This replaces velocity outright: 0.6 blocks per tick away from the source plus 0.25
			// upward.
			target.setDeltaMovement(push.normalize().scale(0.6D).add(0.0D, 0.25D, 0.0D));
			target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 50, 0, false, true, true), player);
			target.hurtMarked = true;
		}
	}

	/**
	 * While active, the player pays 0.035 exhaustion every 20 ticks; when inactive, the counter is
	 * dropped so it restarts from zero.
	 */
	private static void tickActiveExhaustion(ServerPlayer player, UUID playerId) {
		if (!ACTIVE_PLAYERS.contains(playerId)) {
			ACTIVE_EXHAUSTION_TICKS.remove(playerId);

			return;
		}

		int ticks = ACTIVE_EXHAUSTION_TICKS.getOrDefault(playerId, 0) + 1;

		if (ticks >= ACTIVE_EXHAUSTION_INTERVAL_TICKS) {
			payBloodCost(player, ACTIVE_EXHAUSTION_AMOUNT);

			ACTIVE_EXHAUSTION_TICKS.remove(playerId);
		} else {
			ACTIVE_EXHAUSTION_TICKS.put(playerId, ticks);
		}
	}

	/**
	 * Clamps at 100, so gains beyond the cap are lost.
	 */
	private static void addBlood(UUID playerId, float amount) {
		BLOOD_STORAGE.put(playerId, Math.min(MAX_BLOOD_STORAGE, getBlood(playerId) + amount));
	}

	private static boolean isBloodStorageFull(UUID playerId) {
		return getBlood(playerId) >= MAX_BLOOD_STORAGE;
	}

	/**
	 * All or nothing: with 24 stored and a cost of 25, it returns false and storage stays 24.
	 */
	private static boolean consumeBlood(UUID playerId, float amount) {
		float blood = getBlood(playerId);

		if (blood < amount) {
			return false;
		}

		BLOOD_STORAGE.put(playerId, blood - amount);

		return true;
	}

	private static float getBlood(UUID playerId) {
		return BLOOD_STORAGE.getOrDefault(playerId, 0.0F);
	}

	/**
	 * Caps marks at 3 and refreshes the 200-tick lifetime even when already at 3; returns the new
	 * count for callers that scale damage with it.
	 */
	private static int addBloodMark(LivingEntity target, int amount) {
		UUID id = target.getUUID();
		int marks = Math.min(3, BLOOD_MARKS.getOrDefault(id, 0) + amount);

		BLOOD_MARKS.put(id, marks);
		BLOOD_MARK_TICKS.put(id, 200);

		return marks;
	}

	private static int getBloodMark(LivingEntity target) {
		return BLOOD_MARKS.getOrDefault(target.getUUID(), 0);
	}

	/**
	 * Anything outside 1..3, including no mark, is shown as "0".
	 */
	private static String romanMark(int mark) {
		return switch (mark) {
			case 1 -> "I";
			case 2 -> "II";
			case 3 -> "III";
			default -> "0";
		};
	}

	private static void clearBloodMark(LivingEntity target) {
		UUID id = target.getUUID();

		BLOOD_MARKS.remove(id);
		BLOOD_MARK_TICKS.remove(id);
	}

	/**
	 * Runs once per server tick over a copy of the keys, since entries are removed inside the
	 * loop. A mark refreshed to 200 is removed on the 200th decrement after that refresh.
	 */
	private static void tickBloodMarks() {
		for (UUID id : List.copyOf(BLOOD_MARK_TICKS.keySet())) {
			int ticks = BLOOD_MARK_TICKS.getOrDefault(id, 0) - 1;

			if (ticks <= 0) {
				BLOOD_MARK_TICKS.remove(id);
				BLOOD_MARKS.remove(id);
			} else {
				BLOOD_MARK_TICKS.put(id, ticks);
			}
		}
	}

	/**
	 * Draws steps + 1 evenly spaced points including both ends, so 14 steps place 15 particles.
	 */
	private static void drawBloodLine(ServerLevel level, Vec3 from, Vec3 to, int steps) {
		Vec3 diff = to.subtract(from);

		for (int i = 0; i <= steps; i++) {
			double f = (double) i / (double) steps;
			Vec3 p = from.add(diff.scale(f));

			level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
				Blocks.REDSTONE_BLOCK.defaultBlockState()), p.x, p.y, p.z, 1, 0.025D, 0.025D, 0.025D, 0.0D);
		}
	}

	/**
	 * Sends blood rounded to an integer, the active flag, and the head pop and web cooldowns (0
	 * when absent).
	 */
	private static void syncBlood(ServerPlayer player) {
		UUID id = player.getUUID();

		ServerPlayNetworking.send(player, new BloodSyncPayload(
			Math.round(getBlood(id)),
			ACTIVE_PLAYERS.contains(id),
			HEAD_POP_COOLDOWNS.getOrDefault(id, 0),
			BLOOD_WEB_COOLDOWNS.getOrDefault(id, 0)
		));
	}

	/**
	 * Shown on the action bar. Blood is truncated here but rounded in syncBlood, so 24.75 reads 24
	 * in this overlay and 25 in the payload; an empty detail omits the separator.
	 */
	private static void sendBloodOverlay(ServerPlayer player, Component detail) {
		MutableComponent message = Component.translatable("compoundvmod.blood_control.overlay.blood").withStyle(ChatFormatting.DARK_RED).append(Component.literal(" ")).append(Component.literal((int) getBlood(player.getUUID()) + "/100").withStyle(ChatFormatting.RED));

		if (!detail.getString().isEmpty()) {
			message.append(Component.literal(" | ").withStyle(ChatFormatting.DARK_RED)).append(detail);
		}

		player.sendSystemMessage(message, true);
	}

	/**
	 * Every overlay key shares this prefix; the arguments fill the translation's placeholders,
	 * such as counts and required blood.
	 */
	private static MutableComponent bloodText(String key, Object... args) {
		return Component.translatable("compoundvmod.blood_control.overlay." + key, args).withStyle(ChatFormatting.RED);
	}

	private static MutableComponent bloodLabel(String key) {
		return Component.translatable("compoundvmod.blood_control.overlay." + key);
	}

	/**
	 * Always 10 segments: the first filled ones dark red, the rest dark gray dots.
	 */
	private static MutableComponent styledBar(int filled) {
		MutableComponent bar = Component.empty();

		for (int i = 0; i < 10; i++) {
			bar.append(Component.literal(i < filled ? "|" : ".").withStyle(i < filled ? ChatFormatting.DARK_RED : ChatFormatting.DARK_GRAY));
		}

		return bar;
	}

	/**
	 * Adds food exhaustion, and once food is at 2 or below it also deals 0.5 damage, but only
	 * while health is above 2.
	 */
	private static void payBloodCost(ServerPlayer player, float exhaustion) {
		player.causeFoodExhaustion(exhaustion);

		if (player.getFoodData().getFoodLevel() <= 2 && player.getHealth() > 2.0F) {
			player.hurtServer(level(player), player.damageSources().source(ModDamageTypes.BLOOD_CONTROL, player), 0.5F);
		}
	}

	/**
	 * Particles center on the block's middle, 0.8 above its base, with vertical spread fixed at
	 * 0.35.
	 */
	private static void spawnBloodPulse(ServerLevel level, BlockPos center, int count, double spread) {
		level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.REDSTONE_BLOCK.defaultBlockState()), center.getX() + 0.5D, center.getY() + 0.8D, center.getZ() + 0.5D, count, spread, 0.35D, spread, 0.08D);
	}

	/**
	 * Gate for every ability: the player must have the power, not be a spectator, not be
	 * suppressed, and have the power switched on.
	 */
	private static boolean canUseBloodControl(ServerPlayer player) {
		return ModPowers.hasBloodControlPower(player) && !player.isSpectator() && !PowerSuppressionHandler.isSuppressed(player) && ACTIVE_PLAYERS.contains(player.getUUID());
	}

	/**
	 * Decrements one player's entry, removing it at 1: a cooldown set to 60 stays present for 59
	 * calls and is gone after the 60th.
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

	private static void clearGrip(UUID playerId) {
		GRIPPED_TARGETS.remove(playerId);
		GRIP_TICKS.remove(playerId);
		DRAIN_TICKS.remove(playerId);
	}

	private static void clearHealing(UUID playerId) {
		SELF_HEALING_PLAYERS.remove(playerId);
		HEAL_TARGETS.remove(playerId);
		HEAL_FOCUS_TICKS.remove(playerId);
		HEAL_TICK_TIMERS.remove(playerId);
	}

	/**
	 * Drops every per-player map entry except BLOOD_STORAGE, so stored blood is kept.
	 */
	private static void clearPlayerState(UUID playerId) {
		ACTIVE_PLAYERS.remove(playerId);
		ACTIVE_EXHAUSTION_TICKS.remove(playerId);
		ACTIVE_TOGGLE_COOLDOWNS.remove(playerId);
		BLOOD_SPEAR_COOLDOWNS.remove(playerId);
		BLOOD_SENSE_COOLDOWNS.remove(playerId);
		BLOOD_WEB_COOLDOWNS.remove(playerId);
		HEAD_POP_COOLDOWNS.remove(playerId);
		BLOOD_OVERLOAD_COOLDOWNS.remove(playerId);
		BLOOD_OVERLOAD_CHARGES.remove(playerId);
		HEAL_COMPLETE_COOLDOWNS.remove(playerId);
		clearGrip(playerId);
		clearHealing(playerId);
	}
	
	private static ServerLevel level(ServerPlayer player) {
		return player.level();
	}
}
