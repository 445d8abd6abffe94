/*
 * Runs a per-player resource called absorb, kept between 0 and ABSORB_MAX, together with the
 * abilities that spend it, on the server. Event handlers set up in register() add absorb when the
 * player hits, takes damage or kills. The public ability methods check cooldowns, pay their cost
 * through tryConsumeAbsorb and then act on nearby living entities. Per-player state lives in
 * static maps keyed by UUID, and hunt marks live in a pair of maps that link each hunter to one
 * entity id. Every level tick advances timers, decay, frenzy drain and rampage time, and
 * AbsorbSyncPayload pushes the state to the client.
 */
package net.lorvaren.compoundvmod.power;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.combat.MeleeBonus;
import net.lorvaren.compoundvmod.network.AbsorbSyncPayload;
import net.lorvaren.compoundvmod.util.ModTranslations;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static state and static methods, and the private constructor blocks instances. No
 * timers advance until register() has hooked the tick events.
 */
public final class AbsorbationPowerHandler {
	// --- Resource and costs ---
	public static final int ABSORB_MAX = 100;
	/**
	 * Absorb cost of each ability. Rampage only checks that COST_RAMPAGE is available and then
	 * fills absorb to ABSORB_MAX, so it deducts nothing.
	 */
	public static final int COST_FRENZY = 18;
	public static final int COST_RAMPAGE = 55;
	public static final int COST_POUNCE = 10;
	public static final int COST_CLEAVE = 12;
	public static final int COST_SCENT = 8;
	public static final int COST_HUNT = 6;
	public static final int COST_EXECUTE = 20;

	/**
	 * Shared dust particle used by spawnAbsorbBurst, the kill feedback, the scent highlights and
	 * the rampage trail.
	 */
	private static final DustParticleOptions ABSORB_DUST = new DustParticleOptions(0x9B2ECC, 1.0F);

	// --- Timing ---
	private static final int ABSORB_DECAY_INTERVAL = 40;
	/**
	 * All durations and cooldowns are in ticks. secondsLeft divides by 20, so 1400 ticks is 70
	 * seconds of frenzy.
	 */
	private static final int FRENZY_DURATION = 1400;
	/**
	 * These constants are public so other classes can read the full cooldown lengths; this class
	 * uses the private aliases.
	 */
	public static final int FRENZY_COOLDOWN_TICKS = 400;
	private static final int FRENZY_COOLDOWN = FRENZY_COOLDOWN_TICKS;
	private static final int FRENZY_DRAIN_INTERVAL = 20;
	private static final int FRENZY_DRAIN_AMOUNT = 2;
	/**
	 * Length of the slowness and weakness applied when frenzy ends on its own.
	 */
	private static final int CRASH_DURATION = 160;
	private static final int RAMPAGE_DURATION = 160;
	public static final int RAMPAGE_COOLDOWN_TICKS = 1800;
	private static final int RAMPAGE_COOLDOWN = RAMPAGE_COOLDOWN_TICKS;

	private static final int POUNCE_COOLDOWN = 160;
	/**
	 * Pounce cooldown used instead of the normal one when the pounce happens during rampage.
	 */
	private static final int POUNCE_COOLDOWN_RAMPAGE = 40;
	private static final double POUNCE_RANGE = 18.0;
	private static final float POUNCE_DAMAGE = 11.0F;

	private static final int CLEAVE_COOLDOWN = 280;
	private static final double CLEAVE_RADIUS = 6.5;
	private static final float CLEAVE_DAMAGE = 8.5F;
	/**
	 * Minimum dot product between the look direction and the direction to a target. arccos(0.35)
	 * is about 69.5 degrees, so cleave covers a cone roughly 139 degrees wide.
	 */
	private static final double CLEAVE_CONE_DOT = 0.35;

	private static final int SCENT_COOLDOWN = 240;
	private static final double SCENT_RANGE = 32.0;
	/**
	 * Scent highlights an entity only when its health fraction is at or below this value, which is
	 * 45%.
	 */
	private static final float SCENT_LOW_HP = 0.45F;
	private static final int HUNT_MARK_DURATION = 800;

	private static final int EXECUTE_COOLDOWN = 560;
	private static final float EXECUTE_DAMAGE = 24.0F;
	/**
	 * Execute only strikes when the target's health divided by its max health is at most 0.35.
	 */
	private static final float EXECUTE_HP_THRESHOLD = 0.35F;
	/**
	 * Damage multiplier that pounce and cleave apply to the player's own hunt-marked target.
	 */
	private static final float MARKED_DAMAGE_MULT = 1.35F;
	/**
	 * addAbsorb applies this multiplier to positive gains during frenzy, but not during rampage.
	 */
	private static final float FRENZY_ABSORB_MULT = 1.1F;

	// --- Absorb from combat ---
	private static final int DAMAGE_ABSORB_MIN = 1;
	private static final int DAMAGE_ABSORB_MAX = 7;
	/**
	 * Absorb gained per point of damage taken. The result is rounded and then clamped between
	 * DAMAGE_ABSORB_MIN and DAMAGE_ABSORB_MAX.
	 */
	private static final float DAMAGE_ABSORB_SCALE = 0.32F;
	private static final int KILL_ABSORB = 12;
	private static final int HIT_ABSORB_FRENZY = 4;
	private static final int HIT_ABSORB_IDLE = 2;

	private static final double RAMPAGE_SHOCKWAVE_RADIUS = 7.0;
	private static final float RAMPAGE_SHOCKWAVE_DAMAGE = 5.0F;

	/**
	 * Current absorb of each player. A missing entry reads as 0 through getAbsorb.
	 */
	private static final Map<UUID, Integer> ABSORB = new HashMap<>();
	/**
	 * Ticks since the last passive decay step. This counter only advances outside frenzy.
	 */
	private static final Map<UUID, Integer> ABSORB_DECAY_TICKS = new HashMap<>();
	/**
	 * Remaining frenzy ticks. isFrenzy only tests whether a key is present.
	 */
	private static final Map<UUID, Integer> FRENZY_REMAINING = new HashMap<>();
	/**
	 * In this map and the other *_COOLDOWNS maps, a key exists only while the ability is cooling
	 * down. tickDown removes the key once it reaches 1.
	 */
	private static final Map<UUID, Integer> FRENZY_COOLDOWNS = new HashMap<>();
	/**
	 * Ticks since the last frenzy drain. It resets to 0 on each drain and when frenzy starts.
	 */
	private static final Map<UUID, Integer> FRENZY_DRAIN_TICKS = new HashMap<>();
	/**
	 * Remaining rampage ticks. A rampaging player also counts as being in frenzy.
	 */
	private static final Map<UUID, Integer> RAMPAGE_REMAINING = new HashMap<>();
	private static final Map<UUID, Integer> RAMPAGE_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, Integer> POUNCE_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, Integer> CLEAVE_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, Integer> SCENT_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, Integer> EXECUTE_COOLDOWNS = new HashMap<>();
	/**
	 * Hunt marks keyed by entity id, each holding the remaining ticks; tickHuntMarks counts them
	 * down. The keys are int ids, so lookups go through getId().
	 */
	private static final Map<Integer, Integer> HUNTED = new HashMap<>();
	/**
	 * The single entity id each hunter has marked. isHuntedBy needs both this link and a live
	 * entry in HUNTED.
	 */
	private static final Map<UUID, Integer> HUNTER_OF = new HashMap<>();

	private AbsorbationPowerHandler() {
	}

	/**
	 * Handlers below return PASS or true, so vanilla handling continues. The one exception is
	 * frenzy cancelling small falls.
	 */
	public static void register() {
		ServerTickEvents.END_LEVEL_TICK.register(AbsorbationPowerHandler::tickLevel);
		// Hunt marks tick with the server tick, whatever level the hunter is in.
		ServerTickEvents.END_SERVER_TICK.register(server -> tickHuntMarks());
		ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
			// Both UUIDs are cleared so that no cooldown, frenzy or mark carries over a respawn. A
			// player who still has the power restarts at 8 absorb.
			clearPlayer(oldPlayer.getUUID());
			clearPlayer(newPlayer.getUUID());
			if (ModPowers.hasAbsorbationPower(newPlayer)) {
				grantStartingAbsorb(newPlayer);
				syncAbsorb(newPlayer);
			}
		});
		// Dropping all state on disconnect means absorb and cooldowns are not kept across
		// sessions.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clearPlayer(handler.player.getUUID()));
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			ServerPlayer player = handler.player;
			if (ModPowers.hasAbsorbationPower(player)) {
				// Reports whatever the maps hold. After a disconnect has cleared them, that is 0
				// absorb and no cooldowns.
				syncAbsorb(player);
			}
		});

		AttackEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
			// Only a server player in a server level continues; any other case passes straight
			// through.
			if (!(player instanceof ServerPlayer serverPlayer) || !(level instanceof ServerLevel serverLevel)) {
				return InteractionResult.PASS;
			}
			if (!ModPowers.hasAbsorbationPower(serverPlayer) || !(entity instanceof LivingEntity target)) {
				return InteractionResult.PASS;
			}
			// In frenzy each hit gives 4 absorb, which the multiplier leaves at 4 because 4.4
			// rounds down. Outside frenzy a hit gives 2.
			if (isFrenzy(serverPlayer)) {
				addAbsorb(serverPlayer, HIT_ABSORB_FRENZY);
				// The extra melee damage goes only to the attacker's own hunt-marked target.
				if (isHuntedBy(target, serverPlayer)) {
					MeleeBonus.hurt(target, serverLevel, serverPlayer.damageSources().playerAttack(serverPlayer), 0.87500006F);
				}
				// Heals 15% of the missing health, with the missing amount capped at 4. Missing 10
				// heals 0.6, and missing 2 heals 0.3.
				float heal = Math.min(4.0F, serverPlayer.getMaxHealth() - serverPlayer.getHealth());
				if (heal > 0) {
					serverPlayer.heal(heal * 0.15F);
				}
				serverLevel.sendParticles(ParticleTypes.DAMAGE_INDICATOR, target.getX(), target.getY() + target.getBbHeight() * 0.6, target.getZ(), 3, 0.2, 0.2, 0.2, 0.0);
			} else {
				addAbsorb(serverPlayer, HIT_ABSORB_IDLE);
			}
			// Always returns PASS, so the normal attack still happens after these side effects.
			return InteractionResult.PASS;
		});

		ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
			if (!(entity instanceof ServerPlayer player) || !ModPowers.hasAbsorbationPower(player)) {
				return true;
			}
			// Absorb is granted before the frenzy checks, so it is gained even when frenzy cancels
			// the damage below. For example, 10 damage gives round(3.2) = 3, 30 damage gives 10
			// clamped to 7, and 1 damage gives 0 raised to 1.
			if (!player.isSpectator() && amount > 0) {
				int gain = Math.max(DAMAGE_ABSORB_MIN, Math.min(DAMAGE_ABSORB_MAX, Math.round(amount * DAMAGE_ABSORB_SCALE)));
				addAbsorb(player, gain);
			}
			if (!isFrenzy(player)) {
				return true;
			}
			// Returning false cancels the damage. In frenzy, falls that deal 8 or less are ignored
			// entirely.
			if (source.is(DamageTypes.FALL) && amount <= 8.0F) {
				return false;
			}
			Entity sourceEntity = source.getEntity();
			// 20% chance to hit a living attacker back for 4 damage. The incoming damage still
			// applies.
			if (sourceEntity instanceof LivingEntity attacker && player.getRandom().nextFloat() < 0.2F) {
				attacker.hurtServer(player.level(), player.damageSources().playerAttack(player), 4.0F);
				player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 0.8F, 0.6F);
				player.level().sendParticles(ParticleTypes.SWEEP_ATTACK, player.getX(), player.getY() + 1.0, player.getZ(), 1, 0, 0, 0, 0);
			}
			return true;
		});

		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
			Entity sourceEntity = source.getEntity();
			// A kill rewards 12 absorb, or 13 in frenzy after the multiplier.
			if (sourceEntity instanceof ServerPlayer killer) {
				if (!ModPowers.hasAbsorbationPower(killer)) {
					return;
				}
				addAbsorb(killer, KILL_ABSORB);
				killer.level().sendParticles(ABSORB_DUST, killer.getX(), killer.getY() + 1.2, killer.getZ(), 16, 0.5, 0.4, 0.5, 0.02);
			}
		});
	}

	/**
	 * Rampage counts as frenzy, so combat abilities and frenzy hit bonuses also work during
	 * rampage.
	 */
	public static boolean isFrenzy(ServerPlayer player) {
		return FRENZY_REMAINING.containsKey(player.getUUID()) || RAMPAGE_REMAINING.containsKey(player.getUUID());
	}

	public static boolean isRampage(ServerPlayer player) {
		return RAMPAGE_REMAINING.containsKey(player.getUUID());
	}

	/**
	 * Sets the value rather than adding to it, so any current absorb is replaced by 8.
	 */
	public static void grantStartingAbsorb(ServerPlayer player) {
		setAbsorb(player.getUUID(), 8);
		syncAbsorb(player);
	}

	public static void toggleFrenzy(ServerPlayer player) {
		if (!ModPowers.hasAbsorbationPower(player) || player.isSpectator()) {
			return;
		}
		UUID id = player.getUUID();
		// Calling this while frenzy is active turns it off by hand. endFrenzy then gives the short
		// cooldown and no crash.
		if (FRENZY_REMAINING.containsKey(id)) {
			endFrenzy(player, id, false);
			return;
		}
		// Frenzy cannot start during rampage or during its own cooldown. Both cases return
		// silently, with no overlay message.
		if (RAMPAGE_REMAINING.containsKey(id)) {
			return;
		}
		if (FRENZY_COOLDOWNS.containsKey(id)) {
			return;
		}
		// When absorb is too low, tryConsumeAbsorb shows the need_absorb message and frenzy does
		// not start.
		if (!tryConsumeAbsorb(player, COST_FRENZY)) {
			return;
		}
		FRENZY_REMAINING.put(id, FRENZY_DURATION);
		// The drain counter starts at 0, so the first 2-absorb drain comes after 20 ticks.
		FRENZY_DRAIN_TICKS.put(id, 0);
		// Buffs are applied right away, and tickLevel refreshes them every tick afterwards.
		applyFrenzyBuffs(player, id);
		ServerLevel level = (ServerLevel) player.level();
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 1.0F, 0.65F);
		spawnAbsorbBurst(level, player.position(), 28);
	}

	public static void pounce(ServerPlayer player) {
		// Requires frenzy or rampage. canUseCombatAbilities tells the player when frenzy is
		// missing.
		if (!canUseCombatAbilities(player)) {
			return;
		}
		UUID id = player.getUUID();
		if (POUNCE_COOLDOWNS.containsKey(id)) {
			overlay(player, "compoundvmod.absorbation.pounce.cooldown", secondsLeft(POUNCE_COOLDOWNS.get(id)));
			return;
		}
		// The cost is taken before the raycast and refunded in full on a miss.
		if (!tryConsumeAbsorb(player, COST_POUNCE)) {
			return;
		}
		LivingEntity target = raycastLiving(player, POUNCE_RANGE);
		if (target == null) {
			refundAbsorb(player, COST_POUNCE);
			overlay(player, "compoundvmod.absorbation.pounce.miss");
			return;
		}
		ServerLevel level = (ServerLevel) player.level();
		// The landing point is 0.8 blocks back from the target's feet along the look direction, so
		// the player arrives just in front of the target.
		Vec3 land = target.position().subtract(player.getLookAngle().normalize().scale(0.8));
		player.teleportTo(level, land.x, land.y, land.z, java.util.Collections.emptySet(), player.getYRot(), player.getXRot(), false);
		// After the teleport, velocity toward the target of 0.65 plus 0.28 upward gives a short
		// lunge. fallDistance is cleared so earlier falling does not count.
		player.setDeltaMovement(target.position().subtract(player.position()).normalize().scale(0.65).add(0, 0.28, 0));
		player.fallDistance = 0;
		// Deals 11 damage, or 14.85 to the player's own marked target.
		float dmg = POUNCE_DAMAGE * (isHuntedBy(target, player) ? MARKED_DAMAGE_MULT : 1.0F);
		target.hurtServer(level, player.damageSources().playerAttack(player), dmg);
		target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 50, 3, false, false, true));
		// The pounced target becomes the hunter's mark and replaces any earlier mark.
		markPrey(player, target);
		addAbsorb(player, 4);
		// The cooldown length is chosen at use time: 40 ticks in rampage, otherwise 160.
		POUNCE_COOLDOWNS.put(id, isRampage(player) ? POUNCE_COOLDOWN_RAMPAGE : POUNCE_COOLDOWN);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.RAVAGER_ATTACK, SoundSource.PLAYERS, 1.0F, 0.5F);
		spawnAbsorbBurst(level, target.position(), 20);
		overlay(player, "compoundvmod.absorbation.pounce");
	}

	public static void cleave(ServerPlayer player) {
		if (!canUseCombatAbilities(player)) {
			return;
		}
		UUID id = player.getUUID();
		if (CLEAVE_COOLDOWNS.containsKey(id)) {
			overlay(player, "compoundvmod.absorbation.cleave.cooldown", secondsLeft(CLEAVE_COOLDOWNS.get(id)));
			return;
		}
		if (!tryConsumeAbsorb(player, COST_CLEAVE)) {
			return;
		}
		ServerLevel level = (ServerLevel) player.level();
		Vec3 look = player.getLookAngle().normalize();
		// Candidates come from the bounding box grown by 6.5 blocks on each side, so the reach is
		// a box rather than a sphere. The cone test below narrows it.
		AABB area = player.getBoundingBox().inflate(CLEAVE_RADIUS);
		int hits = 0;
		for (LivingEntity target : level.getEntities(net.minecraft.world.level.entity.EntityTypeTest.forClass(LivingEntity.class), e -> e != player && e.isAlive() && !e.isSpectator() && area.intersects(e.getBoundingBox()))) {
			Vec3 toTarget = target.position().subtract(player.position());
			// Skips entities standing at the player's position, where the direction is undefined,
			// and entities outside the cone. A target directly beside the player has a dot of 0
			// and is skipped; one straight ahead has 1 and is hit.
			if (toTarget.lengthSqr() < 0.01 || toTarget.normalize().dot(look) < CLEAVE_CONE_DOT) {
				continue;
			}
			Vec3 away = toTarget.normalize();
			// Knocks the target back along the line from the player to the target, with a small
			// lift.
			target.push(away.scale(1.25).add(0, 0.3, 0));
			float dmg = CLEAVE_DAMAGE * (isHuntedBy(target, player) ? MARKED_DAMAGE_MULT : 1.0F);
			target.hurtServer(level, player.damageSources().playerAttack(player), dmg);
			target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 50, 0, false, false, true));
			hits++;
		}
		// The cooldown, sound and particles apply even with zero hits, and the cost is not
		// returned.
		CLEAVE_COOLDOWNS.put(id, CLEAVE_COOLDOWN);
		// Gains one absorb per hit, capped at 5. For example, 3 hits give 3, and 3 in frenzy after
		// 3.3 rounds down.
		addAbsorb(player, Math.min(5, hits));
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 0.75F);
		level.sendParticles(ParticleTypes.SWEEP_ATTACK, player.getX(), player.getY() + 0.9, player.getZ(), 3, 0.6, 0.2, 0.6, 0);
		// The burst grows by 2 particles per hit.
		spawnAbsorbBurst(level, player.position(), 14 + hits * 2);
		if (hits > 0) {
			overlay(player, "compoundvmod.absorbation.cleave.hit", hits);
		} else {
			overlay(player, "compoundvmod.absorbation.cleave.miss");
		}
	}

	public static void rampage(ServerPlayer player) {
		if (!ModPowers.hasAbsorbationPower(player) || player.isSpectator()) {
			return;
		}
		UUID id = player.getUUID();
		// Does nothing while rampage is running or cooling down, or when absorb is under 55. None
		// of these cases sends a message.
		if (RAMPAGE_REMAINING.containsKey(id)) {
			return;
		}
		if (RAMPAGE_COOLDOWNS.containsKey(id)) {
			return;
		}
		if (getAbsorb(id) < COST_RAMPAGE) {
			return;
		}
		// Frenzy time is removed directly instead of through endFrenzy. As a result, no frenzy
		// cooldown or crash is applied when rampage takes over.
		FRENZY_REMAINING.remove(id);
		// Only requires that COST_RAMPAGE be available; absorb is then filled to ABSORB_MAX
		// instead of being reduced.
		setAbsorb(id, ABSORB_MAX);
		syncAbsorb(player);
		RAMPAGE_REMAINING.put(id, RAMPAGE_DURATION);
		// Clears slowness and weakness, including any left by a frenzy crash.
		player.removeEffect(MobEffects.SLOWNESS);
		player.removeEffect(MobEffects.WEAKNESS);
		applyRampageBuffs(player);
		ServerLevel level = (ServerLevel) player.level();
		// The shockwave fires once, at activation.
		rampageShockwave(level, player);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.65F, 0.85F);
		spawnAbsorbBurst(level, player.position(), 48);
	}

	public static void scent(ServerPlayer player) {
		if (!ModPowers.hasAbsorbationPower(player) || player.isSpectator()) {
			return;
		}
		UUID id = player.getUUID();
		if (SCENT_COOLDOWNS.containsKey(id)) {
			overlay(player, "compoundvmod.absorbation.scent.cooldown", secondsLeft(SCENT_COOLDOWNS.get(id)));
			return;
		}
		if (!tryConsumeAbsorb(player, COST_SCENT)) {
			return;
		}
		ServerLevel level = (ServerLevel) player.level();
		// Uses squared distance so the filter needs no square roots.
		double rangeSqr = SCENT_RANGE * SCENT_RANGE;
		int scented = 0;
		LivingEntity nearest = null;
		double nearestSqr = Double.MAX_VALUE;
		for (LivingEntity target : level.getEntities(net.minecraft.world.level.entity.EntityTypeTest.forClass(LivingEntity.class), e -> e != player && e.isAlive() && !e.isSpectator() && player.distanceToSqr(e) <= rangeSqr)) {
			// Only entities at or below 45% health are highlighted; others in range are skipped.
			if (target.getHealth() / target.getMaxHealth() > SCENT_LOW_HP) {
				continue;
			}
			target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 140, 0, false, false, true));
			target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0, false, false, true));
			level.sendParticles(ABSORB_DUST, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 6, 0.25, 0.25, 0.25, 0.01);
			scented++;
			// Keeps track of the nearest low-health entity, so only that one receives the hunt
			// mark.
			double d = player.distanceToSqr(target);
			if (d < nearestSqr) {
				nearestSqr = d;
				nearest = target;
			}
		}
		// Speed II for 140 ticks is granted even when nothing was found, and the cost is kept in
		// that case.
		player.addEffect(new MobEffectInstance(MobEffects.SPEED, 140, 1, false, false, true));
		if (nearest != null) {
			markPrey(player, nearest);
		}
		addAbsorb(player, 2);
		SCENT_COOLDOWNS.put(id, SCENT_COOLDOWN);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.9F, 0.55F);
		overlay(player, scented > 0 ? "compoundvmod.absorbation.scent.hit" : "compoundvmod.absorbation.scent.none", scented);
	}

	public static void hunt(ServerPlayer player) {
		if (!ModPowers.hasAbsorbationPower(player) || player.isSpectator()) {
			return;
		}
		// Hunt has no cooldown. Each use costs 6 and returns 2 on success, which leaves a net cost
		// of 4, also in frenzy, where 2.2 rounds to 2.
		if (!tryConsumeAbsorb(player, COST_HUNT)) {
			return;
		}
		// Reaches 40 blocks. A miss refunds the full 6.
		LivingEntity target = raycastLiving(player, 40.0);
		if (target == null) {
			refundAbsorb(player, COST_HUNT);
			overlay(player, "compoundvmod.absorbation.hunt.miss");
			return;
		}
		markPrey(player, target);
		// The glowing effect lasts as long as the mark: 800 ticks.
		target.addEffect(new MobEffectInstance(MobEffects.GLOWING, HUNT_MARK_DURATION, 0, false, false, true));
		addAbsorb(player, 2);
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.RAID_HORN, SoundSource.PLAYERS, 0.85F, 0.7F);
		overlay(player, "compoundvmod.absorbation.hunt", target.getDisplayName().getString());
	}

	public static void execute(ServerPlayer player) {
		if (!canUseCombatAbilities(player)) {
			return;
		}
		UUID id = player.getUUID();
		if (EXECUTE_COOLDOWNS.containsKey(id)) {
			overlay(player, "compoundvmod.absorbation.execute.cooldown", secondsLeft(EXECUTE_COOLDOWNS.get(id)));
			return;
		}
		if (!tryConsumeAbsorb(player, COST_EXECUTE)) {
			return;
		}
		// When no valid mark exists, findMarkedPrey falls back to the looked-at entity within 16
		// blocks, so execute may strike an unmarked target.
		LivingEntity target = findMarkedPrey(player);
		if (target == null) {
			refundAbsorb(player, COST_EXECUTE);
			overlay(player, "compoundvmod.absorbation.execute.no_mark");
			return;
		}
		// When the target is too healthy, the cost stays spent, but addAbsorb returns half of it,
		// 10. The frenzy multiplier raises that to 11 outside rampage, and no cooldown starts.
		if (target.getHealth() / target.getMaxHealth() > EXECUTE_HP_THRESHOLD) {
			addAbsorb(player, COST_EXECUTE / 2);
			overlay(player, "compoundvmod.absorbation.execute.too_healthy");
			return;
		}
		ServerLevel level = (ServerLevel) player.level();
		// Deals a fixed 24 damage; the marked-damage multiplier is not applied here.
		target.hurtServer(level, player.damageSources().playerAttack(player), EXECUTE_DAMAGE);
		Vec3 slam = target.position().subtract(player.position()).normalize().scale(1.6);
		target.push(slam.add(0, 0.55, 0));
		target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 4, false, false, true));
		target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1, false, false, true));
		// Removes the mark from this entity for every hunter that points at it.
		clearMark(target.getId());
		EXECUTE_COOLDOWNS.put(id, EXECUTE_COOLDOWN);
		addAbsorb(player, 5);
		level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, SoundSource.PLAYERS, 0.7F, 0.45F);
		spawnAbsorbBurst(level, target.position(), 36);
		overlay(player, "compoundvmod.absorbation.execute");
	}

	/**
	 * Hunt marks count down once per server tick. Player state is only advanced for players in the
	 * level being ticked.
	 */
	private static void tickLevel(ServerLevel level) {
		// A player who no longer has the power loses all absorb state on the next tick of their
		// level.
		for (ServerPlayer player : level.players()) {
			UUID id = player.getUUID();
			if (!ModPowers.hasAbsorbationPower(player)) {
				clearPlayer(id);
				continue;
			}
			// Cooldowns count down every tick, whether or not frenzy or rampage is active.
			tickDown(FRENZY_COOLDOWNS, id);
			tickDown(RAMPAGE_COOLDOWNS, id);
			tickDown(POUNCE_COOLDOWNS, id);
			tickDown(CLEAVE_COOLDOWNS, id);
			tickDown(SCENT_COOLDOWNS, id);
			tickDown(EXECUTE_COOLDOWNS, id);

			// Passive decay: outside frenzy, 1 absorb is lost every 40 ticks while absorb is above
			// 0. Decay pauses during frenzy and rampage.
			if (!isFrenzy(player)) {
				Integer decay = ABSORB_DECAY_TICKS.merge(id, 1, Integer::sum);
				if (decay >= ABSORB_DECAY_INTERVAL && getAbsorb(id) > 0) {
					ABSORB_DECAY_TICKS.put(id, 0);
					addAbsorb(player, -1);
				}
			}

			// Rampage takes priority: while it runs, the continue below skips the frenzy branch.
			Integer rampage = RAMPAGE_REMAINING.get(id);
			if (rampage != null) {
				// Ends rampage when 1 tick remains. Otherwise the 40-tick buffs are refreshed
				// every tick, so they hold until endRampage removes them.
				if (rampage <= 1) {
					endRampage(player, id);
				} else {
					RAMPAGE_REMAINING.put(id, rampage - 1);
					applyRampageBuffs(player);
					if (player.tickCount % 8 == 0) {
						level.sendParticles(ABSORB_DUST, player.getX(), player.getY() + 1.0, player.getZ(), 2, 0.3, 0.4, 0.3, 0);
					}
				}
				// Each branch resyncs the client every 4 ticks, in addition to the syncs sent on
				// changes.
				if (player.tickCount % 4 == 0) {
					syncAbsorb(player);
				}
				continue;
			}

			Integer frenzy = FRENZY_REMAINING.get(id);
			if (frenzy == null) {
				if (player.tickCount % 4 == 0) {
					syncAbsorb(player);
				}
				continue;
			}

			// Frenzy drains 2 absorb every 20 ticks. If 2 or less remain at a drain, frenzy ends
			// as expired, with cooldown and crash. For example, 9 absorb drains to 7, 5 and 3,
			// then frenzy ends on the fourth drain unless more is gained.
			int drainTick = FRENZY_DRAIN_TICKS.merge(id, 1, Integer::sum);
			if (drainTick >= FRENZY_DRAIN_INTERVAL) {
				FRENZY_DRAIN_TICKS.put(id, 0);
				if (getAbsorb(id) <= FRENZY_DRAIN_AMOUNT) {
					endFrenzy(player, id, true);
					continue;
				}
				addAbsorb(player, -FRENZY_DRAIN_AMOUNT);
			}
			// A full 1400-tick frenzy would drain 140 absorb, more than ABSORB_MAX, so staying in
			// frenzy depends on gains from combat.
			if (frenzy <= 1) {
				endFrenzy(player, id, true);
			} else {
				FRENZY_REMAINING.put(id, frenzy - 1);
				applyFrenzyBuffs(player, id);
			}
			if (player.tickCount % 4 == 0) {
				syncAbsorb(player);
			}
		}
	}

	/**
	 * expired separates a natural end, by timer or drain, from a manual toggle.
	 */
	private static void endFrenzy(ServerPlayer player, UUID id, boolean expired) {
		FRENZY_REMAINING.remove(id);
		FRENZY_DRAIN_TICKS.remove(id);
		// Removes these effect types outright, whatever applied them.
		player.removeEffect(MobEffects.SPEED);
		player.removeEffect(MobEffects.STRENGTH);
		player.removeEffect(MobEffects.RESISTANCE);
		syncAbsorb(player);
		if (expired && !RAMPAGE_REMAINING.containsKey(id)) {
			FRENZY_COOLDOWNS.put(id, FRENZY_COOLDOWN);
			player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, CRASH_DURATION, 0, false, false, true));
			player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, CRASH_DURATION, 1, false, false, true));
		} else if (!expired) {
			FRENZY_COOLDOWNS.put(id, 200);
		}
	}

	private static void endRampage(ServerPlayer player, UUID id) {
		RAMPAGE_REMAINING.remove(id);
		player.removeEffect(MobEffects.SPEED);
		player.removeEffect(MobEffects.STRENGTH);
		player.removeEffect(MobEffects.RESISTANCE);
		// After rampage, the rampage cooldown is 1800 ticks and the frenzy cooldown is 200 ticks.
		// No crash debuffs are applied.
		RAMPAGE_COOLDOWNS.put(id, RAMPAGE_COOLDOWN);
		FRENZY_COOLDOWNS.put(id, 200);
		syncAbsorb(player);
	}

	private static void applyFrenzyBuffs(ServerPlayer player, UUID id) {
		int value = getAbsorb(id);
		int speedAmp = value >= 70 ? 1 : 0;
		int strengthAmp = value >= 50 ? 1 : 0;
		// Effects last 40 ticks and are refreshed every tick, so they fade within 2 seconds once
		// refreshing stops.
		player.addEffect(new MobEffectInstance(MobEffects.SPEED, 40, speedAmp, false, false, true));
		player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 40, strengthAmp, false, false, true));
		if (value >= 85) {
			player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 40, 0, false, false, true));
		}
	}

	private static void applyRampageBuffs(ServerPlayer player) {
		player.addEffect(new MobEffectInstance(MobEffects.SPEED, 40, 1, false, false, true));
		player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 40, 1, false, false, true));
		player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 40, 0, false, false, true));
	}

	private static boolean canUseCombatAbilities(ServerPlayer player) {
		if (!ModPowers.hasAbsorbationPower(player) || player.isSpectator()) {
			return false;
		}
		if (!isFrenzy(player)) {
			overlay(player, "compoundvmod.absorbation.frenzy.need_frenzy");
			return false;
		}
		return true;
	}

	private static boolean tryConsumeAbsorb(ServerPlayer player, int cost) {
		UUID id = player.getUUID();
		// When absorb is short, the overlay shows the cost, the current absorb and the maximum,
		// and nothing is taken.
		if (getAbsorb(id) < cost) {
			overlay(player, "compoundvmod.absorbation.need_absorb", cost, getAbsorb(id), ABSORB_MAX);
			return false;
		}
		// The delta is negative, so the frenzy multiplier in addAbsorb does not change it.
		addAbsorb(player, -cost);
		return true;
	}

	private static void rampageShockwave(ServerLevel level, ServerPlayer player) {
		AABB area = player.getBoundingBox().inflate(RAMPAGE_SHOCKWAVE_RADIUS);
		for (LivingEntity target : level.getEntities(net.minecraft.world.level.entity.EntityTypeTest.forClass(LivingEntity.class), e -> e != player && e.isAlive() && !e.isSpectator() && area.intersects(e.getBoundingBox()))) {
			Vec3 knock = target.position().subtract(player.position());
			// An entity at the player's exact position would give a zero-length direction, so the
			// look direction is used instead.
			if (knock.lengthSqr() < 0.01) {
				knock = player.getLookAngle();
			}
			target.push(knock.normalize().scale(1.35).add(0, 0.4, 0));
			target.hurtServer(level, player.damageSources().playerAttack(player), RAMPAGE_SHOCKWAVE_DAMAGE);
		}
		level.sendParticles(ParticleTypes.SONIC_BOOM, player.getX(), player.getY() + 0.2, player.getZ(), 1, 0, 0, 0, 0);
	}

	private static void syncAbsorb(ServerPlayer player) {
		UUID id = player.getUUID();
		// Both cooldowns are sent as remaining ticks, or 0 when not cooling down.
		ServerPlayNetworking.send(player, new AbsorbSyncPayload(getAbsorb(id), isFrenzy(player), isRampage(player), FRENZY_COOLDOWNS.getOrDefault(id, 0), RAMPAGE_COOLDOWNS.getOrDefault(id, 0)));
	}

	private static void markPrey(ServerPlayer hunter, LivingEntity target) {
		// A hunter holds one mark at a time. The previous mark is dropped first, and the new
		// entity's timer is set to 800 ticks even if it was already marked.
		clearMarksByHunter(hunter.getUUID());
		HUNTED.put(target.getId(), HUNT_MARK_DURATION);
		HUNTER_OF.put(hunter.getUUID(), target.getId());
		hunter.level().sendParticles(ParticleTypes.ANGRY_VILLAGER, target.getX(), target.getY() + target.getBbHeight(), target.getZ(), 5, 0.3, 0.3, 0.3, 0.02);
	}

	private static LivingEntity findMarkedPrey(ServerPlayer hunter) {
		Integer entityId = HUNTER_OF.get(hunter.getUUID());
		// With no mark, or an expired one, the nearest entity along the line of sight within 16
		// blocks is used instead.
		if (entityId == null || !HUNTED.containsKey(entityId)) {
			return raycastLiving(hunter, 16.0);
		}
		// Looks the id up in the hunter's own level. An entity that is not found there, or is
		// dead, gives null.
		if (!(hunter.level().getEntity(entityId) instanceof LivingEntity living) || !living.isAlive()) {
			return null;
		}
		if (!isHuntedBy(living, hunter)) {
			return null;
		}
		return living;
	}

	private static boolean isHuntedBy(LivingEntity target, Player hunter) {
		Integer ticks = HUNTED.get(target.getId());
		// A mark counts only while HUNTED holds positive ticks for the entity and this hunter's
		// HUNTER_OF entry holds the same id.
		if (ticks == null || ticks <= 0) {
			return false;
		}
		Integer hunterMark = HUNTER_OF.get(hunter.getUUID());
		// hunterMark is unboxed before being compared with the int id.
		return hunterMark != null && hunterMark == target.getId();
	}

	private static void tickHuntMarks() {
		Iterator<Map.Entry<Integer, Integer>> it = HUNTED.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Integer> entry = it.next();
			// An entry is removed once it is at 1, so a fresh 800-tick mark lasts 800 server
			// ticks. Removing through the iterator avoids ConcurrentModificationException.
			if (entry.getValue() <= 1) {
				it.remove();
			} else {
				entry.setValue(entry.getValue() - 1);
			}
		}
	}

	private static void clearMark(int entityId) {
		HUNTED.remove(entityId);
		// Also removes every hunter's link to this entity, so none of them keeps a stale mark on
		// it.
		HUNTER_OF.entrySet().removeIf(e -> e.getValue() == entityId);
	}

	private static void clearMarksByHunter(UUID hunterId) {
		// Drops the hunter's link and that entity's timer together.
		Integer preyId = HUNTER_OF.remove(hunterId);
		if (preyId != null) {
			HUNTED.remove(preyId);
		}
	}

	private static LivingEntity raycastLiving(ServerPlayer player, double range) {
		ServerLevel level = (ServerLevel) player.level();
		Vec3 start = player.getEyePosition();
		Vec3 look = player.getLookAngle().normalize();
		Vec3 end = start.add(look.scale(range));
		// Broad phase: the player's box, swept along the look vector and grown by 1, picks
		// candidates before the exact ray test.
		AABB scan = player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0);
		LivingEntity best = null;
		double bestDist = range;
		for (LivingEntity target : level.getEntities(net.minecraft.world.level.entity.EntityTypeTest.forClass(LivingEntity.class), t -> t != player && t.isAlive() && !t.isSpectator() && t.getBoundingBox().intersects(scan))) {
			// Each candidate box is enlarged by 0.35 to make aiming more forgiving. clip returns
			// the entry point on the segment from eye to end.
			Optional<Vec3> clip = target.getBoundingBox().inflate(0.35).clip(start, end);
			if (clip.isEmpty()) {
				continue;
			}
			double d = clip.get().distanceTo(start);
			// The nearest entry point wins. Starting bestDist at range keeps only hits that lie
			// within reach.
			if (d < bestDist) {
				bestDist = d;
				best = target;
			}
		}
		return best;
	}

	private static int getAbsorb(UUID id) {
		return ABSORB.getOrDefault(id, 0);
	}

	private static void setAbsorb(UUID id, int value) {
		// Every stored value is clamped to 0 to 100, so gains that overshoot and costs that
		// overdraw settle at the bounds.
		ABSORB.put(id, Math.max(0, Math.min(ABSORB_MAX, value)));
	}

	/**
	 * Refunds are restored directly, without the frenzy multiplier, so a missed ability returns
	 * exactly the cost that was paid.
	 */
	private static void refundAbsorb(ServerPlayer player, int cost) {
		UUID id = player.getUUID();
		setAbsorb(id, getAbsorb(id) + cost);
		syncAbsorb(player);
	}

	private static void addAbsorb(ServerPlayer player, int delta) {
		// The frenzy bonus rounds to the nearest whole number: 2 stays 2, 4 stays 4, 7 becomes 8,
		// and 12 becomes 13.
		if (delta > 0 && isFrenzy(player) && !isRampage(player)) {
			delta = Math.round(delta * FRENZY_ABSORB_MULT);
		}
		UUID id = player.getUUID();
		int before = getAbsorb(id);
		setAbsorb(id, before + delta);
		// Syncs only when the clamped value changed, so a gain at 100 or a loss at 0 sends
		// nothing.
		if (getAbsorb(id) != before) {
			syncAbsorb(player);
		}
	}

	private static void spawnAbsorbBurst(ServerLevel level, Vec3 pos, int count) {
		level.sendParticles(ABSORB_DUST, pos.x, pos.y + 0.8, pos.z, count, 0.45, 0.35, 0.45, 0.02);
		// Enchant particles number a third of the dust count, using integer division: 14 gives 4.
		level.sendParticles(ParticleTypes.ENCHANT, pos.x, pos.y + 0.5, pos.z, count / 3, 0.3, 0.2, 0.3, 0.15);
	}

	private static void tickDown(Map<UUID, Integer> map, UUID id) {
		Integer ticks = map.get(id);
		if (ticks == null) {
			return;
		}
		// A value of 1 or less removes the key, so a cooldown of n ticks clears after n calls.
		if (ticks <= 1) {
			map.remove(id);
		} else {
			map.put(id, ticks - 1);
		}
	}

	/**
	 * Removes every per-player entry, including this player's own hunt mark and the timer of the
	 * entity it points to.
	 */
	private static void clearPlayer(UUID id) {
		ABSORB.remove(id);
		ABSORB_DECAY_TICKS.remove(id);
		FRENZY_REMAINING.remove(id);
		FRENZY_COOLDOWNS.remove(id);
		FRENZY_DRAIN_TICKS.remove(id);
		RAMPAGE_REMAINING.remove(id);
		RAMPAGE_COOLDOWNS.remove(id);
		POUNCE_COOLDOWNS.remove(id);
		CLEAVE_COOLDOWNS.remove(id);
		SCENT_COOLDOWNS.remove(id);
		EXECUTE_COOLDOWNS.remove(id);
		Integer prey = HUNTER_OF.remove(id);
		if (prey != null) {
			HUNTED.remove(prey);
		}
	}

	private static int secondsLeft(int ticks) {
		// Rounds up: 21 ticks show as 2 seconds, 20 as 1, and 1 as 1.
		return (ticks + 19) / 20;
	}

	/**
	 * These overloads pass the key and arguments through to ModTranslations unchanged.
	 */
	private static void overlay(ServerPlayer player, String key) {
		ModTranslations.overlay(player, key);
	}

	private static void overlay(ServerPlayer player, String key, Object arg1) {
		ModTranslations.overlay(player, key, arg1);
	}

	private static void overlay(ServerPlayer player, String key, Object arg1, Object arg2) {
		ModTranslations.overlay(player, key, arg1, arg2);
	}

	private static void overlay(ServerPlayer player, String key, Object arg1, Object arg2, Object arg3) {
		ModTranslations.overlay(player, key, arg1, arg2, arg3);
	}
}
