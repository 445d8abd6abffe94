/*
 * Runs the server side of one power: four player-triggered abilities, several passive effects and
 * their per-player state, all kept in static maps keyed by player UUID. register hooks a per-level
 * tick, disconnect, attack, damage and death events. Each public ability method checks canUse and
 * its own cooldown map, stores the new cooldown and then acts. tickLevel counts every cooldown
 * down once per tick for the players in that level, runs the active eclipse zones, refreshes the
 * passives and, every fourth tick, sends the cooldowns to the client through sync. Entries are
 * removed when a cooldown runs out, on disconnect or when the player lacks the power, so a missing
 * key means the ability is ready.
 */
package net.lorvaren.compoundvmod.power;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.combat.MeleeBonus;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.network.PhantomSyncPayload;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Phantom's actives, passives and server-side state.
 *
 * <p><b>Actives</b> (gated on the Chimera power, not spectating and not suppressed):
 * <ul>
 *   <li>Shadow Step — teleports behind the aimed-at entity, or blinks forward along the aim.</li>
 *   <li>Dread Pulse — aoe that damages, weakens, slows and pushes back nearby entities and clears mob targets.</li>
 *   <li>Umbral Snare — a forward cone that damages, roots and withers entities. Requires the
 *       {@code phantom.umbral_snare} node.</li>
 *   <li>Eclipse — a zone around the cast position that afflicts others inside and buffs the caster while
 *       inside. Requires the {@code phantom.eclipse} node.</li>
 * </ul>
 * <b>Passive</b>: Night Vision always; Invisibility and Speed in low light. Hits from behind deal bonus
 * damage (Backstab), doubled inside the player's own Eclipse.
 */
public final class PhantomPowerHandler {

	/**
	 * Cooldowns and durations are counted in server ticks; secondsLeft divides by 20, so 120 ticks
	 * is shown as 6 seconds.
	 */
	private static final int STEP_COOLDOWN = 120;
	/**
	 * Raycast length in blocks for finding a Shadow Step target; the umbral_reach node raises it
	 * to STEP_RANGE_REACH.
	 */
	private static final double STEP_RANGE = 16.0;
	private static final double STEP_RANGE_REACH = 22.0;
	/**
	 * Used only when no entity is hit: the blink is measured from the eye along the full look
	 * vector, pitch included.
	 */
	private static final double BLINK_DISTANCE = 7.0;

	private static final int DREAD_COOLDOWN = 300;
	private static final double DREAD_RADIUS = 9.0;
	private static final float DREAD_DAMAGE = 3.0F;

	private static final int SNARE_COOLDOWN = 240;
	private static final double SNARE_RANGE = 8.0;
	/**
	 * Cosine of the cone's half-angle: a target passes when the horizontal direction to it is
	 * within 60 degrees of the caster's facing, so the cone is 120 degrees wide.
	 */
	private static final double SNARE_CONE_DOT = 0.5;
	private static final float SNARE_DAMAGE = 5.0F;

	/**
	 * The cooldown starts at cast, so the 200-tick zone uses up the first 200 of the 1500 ticks
	 * (75 seconds).
	 */
	private static final int ECLIPSE_COOLDOWN = 1500;
	private static final int ECLIPSE_DURATION = 200;
	private static final double ECLIPSE_RADIUS = 10.0;

	/**
	 * Flat bonus before the level is added and before the doubling inside the player's own
	 * Eclipse.
	 */
	private static final float BACKSTAB_BONUS = 4.0F;
	private static final float BACKSTAB_BONUS_ASSASSINATE = 8.0F;

	/** Raw light level below which the Phantom counts as being in the dark. */
	private static final int MELD_LIGHT_LEVEL = 5;
	/**
	 * 240 ticks, that is 12 seconds between Twin Shade triggers.
	 */
	private static final int TWIN_SHADE_INTERNAL_CD = 20 * 12;

	/**
	 * Each value is the number of ticks left; tickDown removes the key instead of storing zero,
	 * and readers use getOrDefault(id, 0).
	 */
	private static final Map<UUID, Integer> STEP_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, Integer> DREAD_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, Integer> SNARE_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, Integer> ECLIPSE_COOLDOWNS = new HashMap<>();
	/**
	 * At most one eclipse per player: eclipse() returns early while the owner's key is present.
	 */
	private static final Map<UUID, Eclipse> ECLIPSES = new HashMap<>();
	private static final Map<UUID, Integer> TWIN_SHADE_CD = new HashMap<>();

	private PhantomPowerHandler() {
	}

	/**
	 * Must run once at startup; each call adds another set of listeners.
	 */
	public static void register() {
		ServerTickEvents.END_LEVEL_TICK.register(PhantomPowerHandler::tickLevel);
		// Drops every cooldown and any active eclipse, so a reconnecting player starts with all
		// abilities ready.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clearPlayer(handler.player.getUUID()));

		// Backstab: a living target struck from behind takes a flat bonus hit.
		AttackEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
			// Every branch returns PASS, so the vanilla attack always proceeds and the backstab is
			// extra damage on top of it.
			if (!(player instanceof ServerPlayer attacker) || !(level instanceof ServerLevel sl)) {
				return InteractionResult.PASS;
			}
			if (!ModPowers.hasChimeraPower(attacker)) {
				return InteractionResult.PASS;
			}
			if (!(entity instanceof LivingEntity target)) {
				return InteractionResult.PASS;
			}
			// Vector from target to attacker; below 0.01 squared (0.1 blocks) normalize would be
			// unstable, so overlapping positions get no bonus.
			Vec3 toAttacker = attacker.position().subtract(target.position());
			if (toAttacker.lengthSqr() < 0.01) {
				return InteractionResult.PASS;
			}
			// Compares the direction to the attacker with the target's look direction, pitch
			// included. A target looking along +x with the attacker on its -x side gives -1 and
			// counts; an attacker straight to its side gives 0 and does not.
			boolean behind = toAttacker.normalize().dot(target.getLookAngle().normalize()) < -0.35;
			if (behind) {
				// Example: with assassinate the bonus is 8, inside the player's own Eclipse it
				// becomes 16, and at level 3 the hit deals 19.
				float bonus = node(attacker, "phantom.assassinate") ? BACKSTAB_BONUS_ASSASSINATE : BACKSTAB_BONUS;
				if (insideOwnEclipse(attacker)) {
					bonus *= 2.0F;
				}
				MeleeBonus.hurt(target, sl, attacker.damageSources().magic(), bonus + level(attacker));
				sl.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + target.getBbHeight() * 0.7, target.getZ(),
						12, 0.25, 0.3, 0.25, 0.1);
				sl.sendParticles(ParticleTypes.SQUID_INK, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
						6, 0.2, 0.3, 0.2, 0.02);
			}
			return InteractionResult.PASS;
		});

		// Twin Shade: taking damage grants a brief invisibility/speed burst and a cloud of ink.
		// Once per internal cooldown; the damage itself is never cancelled.
		ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
			// A player without an entry has cooldown 0 and triggers; zero-damage events are
			// ignored.
			if (entity instanceof ServerPlayer player
					&& amount > 0
					&& ModPowers.hasChimeraPower(player)
					&& node(player, "phantom.twin_shade")
					&& TWIN_SHADE_CD.getOrDefault(player.getUUID(), 0) <= 0) {
				// The cooldown is stored before the effects, so damage taken during the burst
				// cannot trigger it again for 240 ticks.
				TWIN_SHADE_CD.put(player.getUUID(), TWIN_SHADE_INTERNAL_CD);
				player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 60, 0, false, false, true));
				player.addEffect(new MobEffectInstance(MobEffects.SPEED, 40, 1, false, false, true));
				net.minecraft.server.level.ServerLevel sl = player.level();
				sl.sendParticles(ParticleTypes.SQUID_INK, player.getX(), player.getY() + 1.0, player.getZ(),
						24, 0.4, 0.6, 0.4, 0.04);
				sl.playSound(null, player.getX(), player.getY(), player.getZ(),
						SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.6F, 0.5F);
			}
			// Always true, so the incoming damage is never cancelled.
			return true;
		});

		// Silent Step: a kill refunds Shadow Step's cooldown.
		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
			Entity killer = source.getEntity();
			if (!(killer instanceof ServerPlayer player)) {
				return;
			}
			// Removing the entry makes Shadow Step ready at once; sync pushes the zero to the
			// client right away.
			if (ModPowers.hasChimeraPower(player) && node(player, "phantom.silent_step")) {
				STEP_COOLDOWNS.remove(player.getUUID());
				sync(player);
			}
		});
	}

	// --- Actives ---

	/** Shadow Step: teleport behind the aimed-at entity, or blink forward along the aim. */
	public static void shadowStep(ServerPlayer player) {
		if (!canUse(player)) {
			return;
		}
		UUID id = player.getUUID();
		int cooldown = STEP_COOLDOWNS.getOrDefault(id, 0);
		if (cooldown > 0) {
			overlay(player, "compoundvmod.phantom.cooldown", secondsLeft(cooldown));
			return;
		}
		// The cooldown is spent before any target search, so a blink that barely moves still costs
		// the full cooldown.
		STEP_COOLDOWNS.put(id, STEP_COOLDOWN);

		ServerLevel level = player.level();
		double range = node(player, "phantom.umbral_reach") ? STEP_RANGE_REACH : STEP_RANGE;
		LivingEntity target = raycastLiving(player, range);
		Vec3 from = player.position();
		Vec3 dest;
		if (target != null) {
			// Spot 1.5 blocks behind the target along its horizontal facing, at the target's feet
			// height.
			Vec3 behind = target.position().subtract(flatLook(target).scale(1.5));
			// Tests the player's own box at that spot, shrunk by 1.0E-4 so merely touching a block
			// face does not count as blocked. When blocked, the player lands on the target's
			// position instead.
			dest = level.noCollision(player, player.getDimensions(player.getPose()).makeBoundingBox(behind.x, behind.y, behind.z).deflate(1.0E-4))
					? behind : target.position();
			// Short speed burst after stepping behind a target.
			player.addEffect(new MobEffectInstance(MobEffects.SPEED, 40, 1, false, false, true));
		} else {
			Vec3 look = player.getLookAngle().normalize();
			Vec3 reach = player.getEyePosition().add(look.scale(BLINK_DISTANCE));
			// Only block colliders stop the blink; fluids and entities are ignored.
			HitResult clip = level.clip(new ClipContext(player.getEyePosition(), reach, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
			// On a block hit the end point is pulled back 0.8 blocks along the look so the player
			// does not end up inside the block.
			Vec3 stop = clip.getType() == HitResult.Type.MISS ? reach : clip.getLocation().subtract(look.scale(0.8));
			// The point is an eye position, so it is lowered by 0.9 of eye height to get the feet;
			// for an eye height of 1.62 that is about 1.46 blocks.
			dest = new Vec3(stop.x, stop.y - player.getEyeHeight() * 0.9, stop.z);
		}
		level.sendParticles(ParticleTypes.SQUID_INK, from.x, from.y + 1.0, from.z, 16, 0.3, 0.5, 0.3, 0.03);
		player.teleportTo(dest.x, dest.y, dest.z);
		// Clears fall distance gathered before the teleport, so stepping in mid-fall does not
		// carry that fall damage over.
		player.resetFallDistance();
		level.sendParticles(ParticleTypes.SQUID_INK, player.getX(), player.getY() + 1.0, player.getZ(), 16, 0.3, 0.5, 0.3, 0.03);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.7F, 0.55F);
		overlay(player, target != null ? "compoundvmod.phantom.step.behind" : "compoundvmod.phantom.step");
		sync(player);
	}

	/** Dread Pulse: an aoe that damages, weakens, slows and pushes back nearby entities and clears mob targets. */
	public static void dreadPulse(ServerPlayer player) {
		if (!canUse(player)) {
			return;
		}
		UUID id = player.getUUID();
		int cooldown = DREAD_COOLDOWNS.getOrDefault(id, 0);
		if (cooldown > 0) {
			overlay(player, "compoundvmod.phantom.cooldown", secondsLeft(cooldown));
			return;
		}
		DREAD_COOLDOWNS.put(id, DREAD_COOLDOWN);

		ServerLevel level = player.level();
		boolean nyctophobia = node(player, "phantom.nyctophobia");
		// Squared radius (81) for a spherical filter inside the cubic box search.
		double radiusSqr = DREAD_RADIUS * DREAD_RADIUS;
		int feared = 0;
		List<LivingEntity> nearby = level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
				player.getBoundingBox().inflate(DREAD_RADIUS),
				e -> e != player && e.isAlive() && !e.isSpectator() && player.distanceToSqr(e) <= radiusSqr);
		for (LivingEntity target : nearby) {
			// Damage is 3, or 5 with nyctophobia, which also raises Weakness and Slowness from 100
			// to 140 ticks and adds Wither.
			target.hurtServer(level, player.damageSources().magic(), DREAD_DAMAGE + (nyctophobia ? 2.0F : 0.0F));
			target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, nyctophobia ? 140 : 100, 0, false, false, true));
			// Amplifier 1 is Slowness II.
			target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, nyctophobia ? 140 : 100, 1, false, false, true));
			if (nyctophobia) {
				target.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 0, false, false, true));
			}
			if (target instanceof Mob mob) {
				// Clears the mob's current target only; it may pick a new one later.
				mob.setTarget(null);
			}
			if (target instanceof ServerPlayer victim) {
				// Players caught in the pulse also get Darkness.
				victim.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100, 0, false, false, true));
			}
			// Pushes outward from the caster with a small upward lift; positions within 0.1 blocks
			// of the caster get no push, because the direction would be undefined.
			Vec3 away = target.position().subtract(player.position());
			if (away.lengthSqr() > 0.01) {
				target.push(away.normalize().scale(0.8).add(0.0, 0.2, 0.0));
			}
			// Counts every entity hit, players included; the total is shown in the overlay.
			feared++;
		}
		spawnDreadRing(level, player.position());
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PHANTOM_AMBIENT, SoundSource.PLAYERS, 1.0F, 0.5F);
		overlay(player, "compoundvmod.phantom.dread", feared);
		sync(player);
	}

	/** Umbral Snare: binds and damages entities in a forward cone. Requires its progression node. */
	public static void umbralSnare(ServerPlayer player) {
		if (!canUse(player)) {
			return;
		}
		// unlocked shows the locked message itself, so this call only needs to return.
		if (!unlocked(player, "phantom.umbral_snare")) {
			return;
		}
		UUID id = player.getUUID();
		int cooldown = SNARE_COOLDOWNS.getOrDefault(id, 0);
		if (cooldown > 0) {
			overlay(player, "compoundvmod.phantom.cooldown", secondsLeft(cooldown));
			return;
		}
		SNARE_COOLDOWNS.put(id, SNARE_COOLDOWN);

		ServerLevel level = player.level();
		boolean strangling = node(player, "phantom.strangling_dark");
		// Range is 8 blocks, or 11 with umbral_reach.
		double range = SNARE_RANGE + (node(player, "phantom.umbral_reach") ? 3.0 : 0.0);
		Vec3 dir = flatLook(player);
		int caught = 0;
		double rangeSqr = range * range;
		List<LivingEntity> nearby = level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
				player.getBoundingBox().inflate(range),
				e -> e != player && e.isAlive() && !e.isSpectator());
		for (LivingEntity target : nearby) {
			Vec3 to = target.position().subtract(player.position());
			// Entities almost straight above or below the caster are skipped, because the
			// horizontal direction to them cannot be normalized.
			if (to.horizontalDistanceSqr() > rangeSqr || to.horizontalDistanceSqr() < 0.001) {
				continue;
			}
			// Example: a target 45 degrees off the facing gives a dot of about 0.71 and is caught;
			// one at 90 degrees gives 0 and is skipped.
			if (new Vec3(to.x, 0.0, to.z).normalize().dot(dir) < SNARE_CONE_DOT) {
				continue;
			}
			// Example: level 2 with strangling_dark gives 5 + 2 + 3 = 10 damage.
			target.hurtServer(level, player.damageSources().magic(), SNARE_DAMAGE + level(player) + (strangling ? 3.0F : 0.0F));
			// Amplifier 5 is Slowness VI, enough to all but root the target.
			target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, strangling ? 110 : 80, 5, false, false, true));
			target.addEffect(new MobEffectInstance(MobEffects.WITHER, strangling ? 100 : 80, 0, false, false, true));
			// Zeroing velocity cancels knockback or momentum the target had this tick.
			target.setDeltaMovement(Vec3.ZERO);
			spawnTendrils(level, target);
			caught++;
		}
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.0F, 0.5F);
		overlay(player, "compoundvmod.phantom.snare", caught);
		sync(player);
	}

	/** Eclipse: a zone at the cast position that afflicts others inside and buffs the caster while inside. */
	public static void eclipse(ServerPlayer player) {
		if (!canUse(player)) {
			return;
		}
		if (!unlocked(player, "phantom.eclipse")) {
			return;
		}
		UUID id = player.getUUID();
		// An active eclipse blocks recasting with no message, and this is checked before the
		// cooldown.
		if (ECLIPSES.containsKey(id)) {
			return;
		}
		int cooldown = ECLIPSE_COOLDOWNS.getOrDefault(id, 0);
		if (cooldown > 0) {
			overlay(player, "compoundvmod.phantom.cooldown", secondsLeft(cooldown));
			return;
		}
		ECLIPSE_COOLDOWNS.put(id, ECLIPSE_COOLDOWN);
		// The center is fixed at the cast position; the zone does not follow the player.
		ECLIPSES.put(id, new Eclipse(player.position(), ECLIPSE_DURATION));

		ServerLevel level = player.level();
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PHANTOM_SWOOP, SoundSource.PLAYERS, 1.0F, 0.4F);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.8F, 0.45F);
		overlay(player, "compoundvmod.phantom.eclipse");
		sync(player);
	}

	// --- Per-tick upkeep ---

	private static void tickLevel(ServerLevel level) {
		// Eclipses are updated before the player loop, so an eclipse removed by clearPlayer below
		// still got this tick's update.
		tickEclipses(level);
		for (ServerPlayer player : level.players()) {
			UUID id = player.getUUID();
			if (!ModPowers.hasChimeraPower(player)) {
				// Losing the power clears every cooldown and any active eclipse on each tick.
				clearPlayer(id);
				continue;
			}
			// Cooldowns keep counting down while suppressed; only the passives below are skipped.
			tickDown(STEP_COOLDOWNS, id);
			tickDown(DREAD_COOLDOWNS, id);
			tickDown(SNARE_COOLDOWNS, id);
			tickDown(ECLIPSE_COOLDOWNS, id);
			tickDown(TWIN_SHADE_CD, id);
			if (PowerSuppressionHandler.isSuppressed(player)) {
				continue; // suppressed — the passive Meld does not refresh
			}
			// Nightvision is always on — the Phantom sees in the dark.
			player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 400, 0, false, false, false));
			BlockPos pos = player.blockPosition();
			// Raw brightness takes the higher of sky and block light, so only levels 0 to 4 count
			// as dark; the 40-tick buffs are refreshed each tick and lapse about 2 seconds after
			// leaving the dark.
			if (player.level().getMaxLocalRawBrightness(pos) < MELD_LIGHT_LEVEL) {
				// Meld: invisibility + speed while in the dark.
				player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 40, 0, false, false, false));
				player.addEffect(new MobEffectInstance(MobEffects.SPEED, 40, 0, false, false, false));
				// With dark_mending, heals 1 health every 80 ticks (4 seconds) while in the dark
				// and below full health.
				if (node(player, "phantom.dark_mending") && player.tickCount % 80 == 0 && player.getHealth() < player.getMaxHealth()) {
					player.heal(1.0F);
				}
				if (player.tickCount % 20 == 0) {
					level.sendParticles(ParticleTypes.SQUID_INK, player.getX(), player.getY() + 0.4, player.getZ(), 2, 0.25, 0.3, 0.25, 0.005);
				}
			}
			// Periodic sync keeps the client's cooldown display within four ticks of the server.
			if (player.tickCount % 4 == 0) {
				sync(player);
			}
		}
	}

	/**
	 * Called once per level each tick; an eclipse is only counted down in the level its owner is
	 * currently in, so it does not tick several times per server tick.
	 */
	private static void tickEclipses(ServerLevel level) {
		if (ECLIPSES.isEmpty()) {
			return;
		}
		// Iterates a copy because entries are removed inside the loop, which would throw
		// ConcurrentModificationException on the live map.
		for (Map.Entry<UUID, Eclipse> entry : new HashMap<>(ECLIPSES).entrySet()) {
			ServerPlayer owner = level.getServer().getPlayerList().getPlayer(entry.getKey());
			if (owner == null) {
				// Owner left the server; drop the eclipse.
				ECLIPSES.remove(entry.getKey());
				continue;
			}
			if (owner.level() != level) {
				continue;
			}
			Eclipse eclipse = entry.getValue();
			// 200 ticks of duration gives about 10 seconds of zone.
			eclipse.ticksLeft--;
			if (eclipse.ticksLeft <= 0) {
				ECLIPSES.remove(entry.getKey());
				overlay(owner, "compoundvmod.phantom.eclipse.end");
				sync(owner);
				continue;
			}
			double radiusSqr = ECLIPSE_RADIUS * ECLIPSE_RADIUS;
			// A cube 20 blocks on a side around the center narrows the search; the predicate then
			// keeps only entities within the 10-block sphere.
			AABB box = AABB.ofSize(eclipse.center, ECLIPSE_RADIUS * 2, ECLIPSE_RADIUS * 2, ECLIPSE_RADIUS * 2);
			List<LivingEntity> inside = level.getEntities(EntityTypeTest.forClass(LivingEntity.class), box,
					e -> e != owner && e.isAlive() && !e.isSpectator() && e.position().distanceToSqr(eclipse.center) <= radiusSqr);
			for (LivingEntity target : inside) {
				// These 30-tick effects are refreshed every tick, so they last while the target
				// stays inside and fade shortly after it leaves.
				target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0, false, false, true));
				target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 1, false, false, true));
				target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 1, false, false, true));
				if (target instanceof ServerPlayer victim) {
					victim.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 0, false, false, true));
				}
			}
			// The caster's buffs apply only while inside the sphere, measured from the fixed
			// center.
			if (owner.position().distanceToSqr(eclipse.center) <= radiusSqr) {
				owner.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 30, 0, false, false, true));
				owner.addEffect(new MobEffectInstance(MobEffects.SPEED, 30, 1, false, false, true));
				owner.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 30, 0, false, false, true));
			}
			// Particles on every other tick halve the packet load of the dome.
			if (eclipse.ticksLeft % 2 == 0) {
				spawnEclipseDome(level, eclipse);
			}
		}
	}

	/**
	 * Used by Backstab; false when the player has no eclipse or stands outside its sphere.
	 */
	private static boolean insideOwnEclipse(ServerPlayer player) {
		Eclipse eclipse = ECLIPSES.get(player.getUUID());
		return eclipse != null && player.position().distanceToSqr(eclipse.center) <= ECLIPSE_RADIUS * ECLIPSE_RADIUS;
	}

	// --- Helpers ---

	private static void spawnDreadRing(ServerLevel level, Vec3 center) {
		// 36 points 10 degrees apart at 0.7 of the pulse radius, about 6.3 blocks out.
		int points = 36;
		for (int i = 0; i < points; i++) {
			double angle = Math.PI * 2 * (i / (double) points);
			level.sendParticles(ParticleTypes.SQUID_INK,
					center.x + Math.cos(angle) * DREAD_RADIUS * 0.7, center.y + 0.6, center.z + Math.sin(angle) * DREAD_RADIUS * 0.7,
					1, 0.1, 0.25, 0.1, 0.02);
		}
		level.sendParticles(ParticleTypes.SMOKE, center.x, center.y + 1.0, center.z, 20, 1.2, 0.8, 1.2, 0.04);
	}

	private static void spawnTendrils(ServerLevel level, LivingEntity target) {
		// A vertical column of ink around the bound target.
		for (int i = 0; i < 8; i++) {
			level.sendParticles(ParticleTypes.SQUID_INK, target.getX(), target.getY() + (target.getBbHeight() * i / 8.0), target.getZ(),
					2, 0.2, 0.05, 0.2, 0.01);
		}
	}

	private static void spawnEclipseDome(ServerLevel level, Eclipse eclipse) {
		// A rotating ring of ink motes at the eclipse edge, plus some smoke in the middle.
		double phase = (level.getGameTime() % 80) / 80.0 * Math.PI * 2;
		for (int i = 0; i < 8; i++) {
			double a = phase + i * (Math.PI / 4.0);
			level.sendParticles(ParticleTypes.SQUID_INK,
					eclipse.center.x + Math.cos(a) * ECLIPSE_RADIUS, eclipse.center.y + 0.4 + (i % 4) * 1.0, eclipse.center.z + Math.sin(a) * ECLIPSE_RADIUS,
					1, 0.05, 0.15, 0.05, 0.0);
		}
		level.sendParticles(ParticleTypes.SMOKE, eclipse.center.x, eclipse.center.y + 2.5, eclipse.center.z, 3, 2.5, 1.5, 2.5, 0.01);
	}

	/**
	 * Horizontal unit facing. When looking almost straight up or down the flattened vector is near
	 * zero, so the yaw alone is used instead.
	 */
	private static Vec3 flatLook(LivingEntity entity) {
		Vec3 look = entity.getLookAngle();
		Vec3 flat = new Vec3(look.x, 0.0, look.z);
		if (flat.lengthSqr() < 1.0E-4) {
			flat = Vec3.directionFromRotation(0.0F, entity.getYRot());
		}
		return flat.normalize();
	}

	private static int level(ServerPlayer player) {
		// Never below 1, so level-scaled damage always adds at least 1.
		return Math.max(1, PowerProgression.getLevel(player, ModEffects.CHIMERA));
	}

	/**
	 * Gate shared by all four actives; the cooldown is not touched when it fails.
	 */
	private static boolean canUse(ServerPlayer player) {
		return ModPowers.hasChimeraPower(player)
				&& !player.isSpectator()
				&& !PowerSuppressionHandler.isSuppressed(player);
	}

	private static boolean node(ServerPlayer player, String nodeId) {
		return PowerProgression.hasNode(player, nodeId);
	}

	/**
	 * Like node, but shows the locked message when the node is missing.
	 */
	private static boolean unlocked(ServerPlayer player, String nodeId) {
		if (node(player, nodeId)) {
			return true;
		}
		overlay(player, "compoundvmod.phantom.locked");
		return false;
	}

	/**
	 * Sends nothing if the client cannot receive the payload. The payload order is step, dread,
	 * snare cooldowns, eclipse ticks left, eclipse cooldown; the Twin Shade cooldown is not sent.
	 */
	private static void sync(ServerPlayer player) {
		UUID id = player.getUUID();
		if (ServerPlayNetworking.canSend(player, PhantomSyncPayload.TYPE)) {
			Eclipse eclipse = ECLIPSES.get(id);
			ServerPlayNetworking.send(player, new PhantomSyncPayload(
					STEP_COOLDOWNS.getOrDefault(id, 0),
					DREAD_COOLDOWNS.getOrDefault(id, 0),
					SNARE_COOLDOWNS.getOrDefault(id, 0),
					eclipse == null ? 0 : eclipse.ticksLeft,
					ECLIPSE_COOLDOWNS.getOrDefault(id, 0)));
		}
	}

	/**
	 * Picks the living entity whose box, grown by 0.35, the eye ray enters nearest to the eye. The
	 * swept scan box only narrows the candidates. Only entity boxes are tested, not blocks.
	 * bestDist starts at range, so any hit beyond it is ignored.
	 */
	private static LivingEntity raycastLiving(ServerPlayer player, double range) {
		Vec3 start = player.getEyePosition();
		Vec3 look = player.getLookAngle().normalize();
		Vec3 end = start.add(look.scale(range));
		AABB scan = player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0);
		LivingEntity best = null;
		double bestDist = range;
		for (LivingEntity candidate : player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class),
				e -> e != player && e.isAlive() && !e.isSpectator() && e.getBoundingBox().intersects(scan))) {
			Optional<Vec3> clip = candidate.getBoundingBox().inflate(0.35).clip(start, end);
			if (clip.isEmpty()) {
				continue;
			}
			double d = clip.get().distanceTo(start);
			if (d < bestDist) {
				bestDist = d;
				best = candidate;
			}
		}
		return best;
	}

	private static void tickDown(Map<UUID, Integer> map, UUID id) {
		Integer value = map.get(id);
		if (value == null) {
			return;
		}
		// A value of 1 is removed instead of stored as 0, so the map never holds zeros.
		if (value <= 1) {
			map.remove(id);
		} else {
			map.put(id, value - 1);
		}
	}

	private static void clearPlayer(UUID id) {
		STEP_COOLDOWNS.remove(id);
		DREAD_COOLDOWNS.remove(id);
		SNARE_COOLDOWNS.remove(id);
		ECLIPSE_COOLDOWNS.remove(id);
		ECLIPSES.remove(id);
		TWIN_SHADE_CD.remove(id);
	}

	private static int secondsLeft(int ticks) {
		// Rounds up: 21 ticks shows 2 seconds and 20 shows 1; the minimum is 1 so a pending
		// cooldown never shows 0.
		return Math.max(1, (ticks + 19) / 20);
	}

	private static void overlay(ServerPlayer player, String key, Object... args) {
		player.sendOverlayMessage(Component.translatable(key, args));
	}

	/**
	 * center never changes; ticksLeft is counted down in place by tickEclipses, and sync reports
	 * it to the client.
	 */
	private static final class Eclipse {
		private final Vec3 center;
		private int ticksLeft;

		private Eclipse(Vec3 center, int duration) {
			this.center = center;
			this.ticksLeft = duration;
		}
	}
}
