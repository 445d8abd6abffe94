/*
 * Runs the server side of the Crimson Blood abilities: player-keyed in-memory maps hold grip,
 * residue, kill-chain, fervor and red-thread state. That state is fed by Fabric damage and death
 * listeners, by action codes, and by per-level and per-player ticks. Persistent progress lives in
 * the player's BloodPathState, which each path reads, rebuilds immutably, writes back through
 * commit and then pushes with BloodPathHandler.sync. Bound mobs are retargeted and paid for in
 * tickThreads, and they spread the binding when they hit other mobs. clearPlayer and clearAll drop
 * the in-memory state, while register must run once before any event-driven behaviour happens.
 */
package net.lorvaren.compoundvmod.blood;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.lorvaren.compoundvmod.config.ModConfig;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Authoritative gameplay for the Crimson Blood capabilities of Blood Path. */
public final class BloodCrimsonHandler {
	/**
	 * Power identifier passed to every ModConfig scaling call, so all costs, cooldowns, damage and
	 * ranges below are base values that config may rescale.
	 */
	private static final String POWER_ID = "blood_path";

	/**
	 * Codes returned by gripMode; NONE is reported whenever the player has no grip runtime.
	 */
	private static final int GRIP_MODE_NONE = 0;
	private static final int GRIP_MODE_STANDARD = 1;
	private static final int GRIP_MODE_ARTERIAL = 2;

	/**
	 * Durations are in game ticks, compared against level game time.
	 */
	private static final int INTENT_TIMEOUT = 12;
	private static final int GRIP_ACTIVATION_COST = 6;
	private static final int GRIP_SUSTAIN_COST = 1;
	private static final int GRIP_SUSTAIN_INTERVAL = 10;
	private static final int GRIP_RELEASE_COOLDOWN = 60;
	private static final int GRIP_MASTERY_HOLD = 60;
	private static final double GRIP_BASE_RANGE = 14.0D;
	private static final int ARTERIAL_ACTIVATION_COST = 10;
	private static final int ARTERIAL_PULSE_INTERVAL = 10;
	private static final int ARTERIAL_MAX_DURATION = 100;
	private static final float ARTERIAL_BASE_DAMAGE = 2.25F;
	private static final int RECALL_COST = 8;
	private static final int RECALL_COOLDOWN = 300;
	private static final double RECALL_BASE_RANGE = 24.0D;
	/**
	 * Residues older than this are dropped by trimResidues, and each player keeps at most
	 * MAX_RESIDUES_PER_PLAYER of them.
	 */
	private static final int RESIDUE_LIFETIME = 500;
	private static final int MAX_RESIDUES_PER_PLAYER = 16;
	private static final int MAX_RECALL_RESIDUES = 6;
	/**
	 * A kill counts toward the chain only if it comes within this many ticks of the previous one.
	 */
	private static final int RAPID_KILL_WINDOW = 300;
	private static final int FERVOR_DURATION = 240;
	private static final int FERVOR_DRAIN_INTERVAL = 20;
	private static final int FERVOR_DRAIN_COST = 1;
	/**
	 * While a player owns bound hosts, blood is drained once per this many ticks.
	 */
	private static final int RED_THREAD_DRAIN_INTERVAL = 20;

	/**
	 * Dust colours are packed RGB ints; the second argument is particle scale.
	 */
	private static final DustParticleOptions CRIMSON = new DustParticleOptions(0xA71943, 1.05F);
	private static final DustParticleOptions ARTERIAL_PURPLE = new DustParticleOptions(0x64155E, 0.86F);

	/**
	 * Runtime maps keyed by UUID live only in memory, unlike BloodPathState which commit stores on
	 * the player; clearPlayer removes one player's entries and clearAll removes all.
	 */
	private static final Map<UUID, GripRuntime> GRIPS = new HashMap<>();
	private static final Map<UUID, Deque<BloodResidue>> RESIDUES = new HashMap<>();
	private static final Map<UUID, Long> RECALL_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, KillChain> KILL_CHAINS = new HashMap<>();
	private static final Map<UUID, FervorRuntime> FERVORS = new HashMap<>();
	private static final Map<UUID, Long> INTENT_THROTTLE = new HashMap<>();
	/**
	 * Keyed by the bound mob's UUID with the owning player inside, so a mob has at most one owner
	 * and rebinding replaces the entry.
	 */
	private static final Map<UUID, ThreadHost> THREAD_HOSTS = new HashMap<>();
	/**
	 * Per owner, the tick of the next thread drain; THREAD_SPREAD_AT holds the earliest tick the
	 * next spread may happen.
	 */
	private static final Map<UUID, Long> THREAD_DRAIN_AT = new HashMap<>();
	private static final Map<UUID, Long> THREAD_SPREAD_AT = new HashMap<>();
	/**
	 * Keeps register from adding the Fabric listeners a second time.
	 */
	private static boolean registered;

	private BloodCrimsonHandler() {
	}

	public static void register() {
		if (registered) {
			return;
		}
		registered = true;
		// Both branches need unblocked, positive damage: a Blood Path player wounding a
		// blood-bearing entity leaves a residue, and any mob dealing damage is checked for a red
		// thread to spread.
		ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamage, damageTaken, blocked) -> {
			if (!blocked && damageTaken > 0.0F && source.getEntity() instanceof ServerPlayer attacker
					&& BloodPathHandler.hasBloodPath(attacker) && BloodBearingEntities.hasCirculatingBlood(entity)) {
				recordResidue(attacker, entity, damageTaken, attacker.level().getGameTime());
			}
			if (!blocked && damageTaken > 0.0F && source.getEntity() instanceof Mob host) {
				spreadThread(host, entity);
			}
		});
		// Returning false cancels the damage, so a mob bound by a player's red thread can never
		// hurt that same player.
		ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
			if (entity instanceof ServerPlayer owner && source.getEntity() != null) {
				ThreadHost host = THREAD_HOSTS.get(source.getEntity().getUUID());
				if (host != null && host.owner.equals(owner.getUUID())) {
					return false;
				}
			}
			return true;
		});
		// When a player kills a player, both branches run: the victim's runtime state is cleared
		// and the kill counts for the killer.
		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
			if (entity instanceof ServerPlayer dead) {
				clearPlayer(dead, true);
			}
			if (source.getEntity() instanceof ServerPlayer killer) {
				recordMeaningfulKill(killer, entity);
			}
		});
	}

	/**
	 * Claims four action codes, though handleAction acts only on 4 (release grip) and 0 (bind red
	 * thread).
	 */
	public static boolean handlesAction(int action) {
		return action == 0 || action == 4 || action == 5 || action == 7;
	}

	public static void handleAction(ServerPlayer player, int action) {
		final long now = player.level().getGameTime();
		if (action == 4) {
			finishGrip(player, true);
		} else if (action == 0) {
			bindRedThread(player, now);
		}
	}

	/**
	 * Thread hosts are handled per level because each binding records its dimension and
	 * tickThreads skips other dimensions.
	 */
	public static void tickLevel(ServerLevel level, long now) {
		tickThreads(level, now);
	}

	/**
	 * A player who lost the path, died or is spectating has everything cleared each tick;
	 * otherwise fervor runs first, then residue expiry, then readiness, which re-reads state after
	 * fervor's commit.
	 */
	public static void tickPlayer(ServerPlayer player, long now) {
		BloodPathState current = BloodPathHandler.state(player);
		if (!BloodPathHandler.hasBloodPath(player) || !player.isAlive() || player.isSpectator()) {
			clearPlayer(player, true);
			return;
		}
		tickFervor(player, current, now);
		trimResidues(player, now);
		updateReadiness(player);
	}

	/**
	 * With no grip active, nothing happens and no cooldown is set. The release cooldown is stored
	 * only for awakened states. Presentation controls particles and sync, and a dead player gets
	 * neither.
	 */
	private static void finishGrip(ServerPlayer player, boolean presentation) {
		GripRuntime runtime = GRIPS.remove(player.getUUID());
		if (runtime == null) {
			return;
		}
		long now = player.level().getGameTime();
		BloodPathState current = BloodPathHandler.state(player);
		if (current.awakened()) {
			commit(player, current.withGripCooldown(now + cooldown(GRIP_RELEASE_COOLDOWN)));
		}
		if (presentation && player.isAlive()) {
			player.level().sendParticles(runtime.mode == GRIP_MODE_ARTERIAL ? ARTERIAL_PURPLE : CRIMSON,
					player.getX(), player.getY() + 1.0D, player.getZ(), 10, 0.22D, 0.34D, 0.22D, 0.012D);
			BloodPathHandler.sync(player);
		}
	}

	/**
	 * Expired residues are trimmed before the cap loop, so only live ones are evicted
	 * oldest-first. Amount examples: 4 damage gives floor(2.7) = 2, 10 gives floor(6.0) clamped to
	 * 5, and 0.5 gives 0 clamped to 1. Position sits at 45% of the victim's height.
	 */
	private static void recordResidue(ServerPlayer player, LivingEntity victim, float damageTaken, long now) {
		Deque<BloodResidue> residues = RESIDUES.computeIfAbsent(player.getUUID(), ignored -> new ArrayDeque<>());
		trimResidues(residues, now);
		while (residues.size() >= MAX_RESIDUES_PER_PLAYER) {
			residues.removeFirst();
		}
		int amount = Mth.clamp(Mth.floor(damageTaken * 0.55F + 0.5F), 1, 5);
		residues.addLast(new BloodResidue(player.level().dimension().identifier().toString(),
				victim.position().add(0.0D, victim.getBbHeight() * 0.45D, 0.0D), amount, now));
	}

	/**
	 * Removes the map entry once empty so idle players keep no deque.
	 */
	private static void trimResidues(ServerPlayer player, long now) {
		Deque<BloodResidue> residues = RESIDUES.get(player.getUUID());
		if (residues == null) {
			return;
		}
		trimResidues(residues, now);
		if (residues.isEmpty()) {
			RESIDUES.remove(player.getUUID());
		}
	}

	private static void trimResidues(Deque<BloodResidue> residues, long now) {
		// Strictly greater, so a residue exactly RESIDUE_LIFETIME ticks old survives one more
		// check.
		residues.removeIf(residue -> now - residue.createdAt > RESIDUE_LIFETIME);
	}

	/**
	 * Adds the next numbered extraction memory, capped at 8 entries, and writes progression back
	 * unchanged.
	 */
	private static void recordArterialExtraction(ServerPlayer player) {
		BloodPathState current = BloodPathHandler.state(player);
		BloodMemoryState memory = increment(current.memory(), "crimson.arterial_extraction.", 8);
		BloodProgressionState progression = current.progression();
		commit(player, current.withMemory(memory).withProgression(progression));
		BloodPathHandler.sync(player);
	}

	/**
	 * A kill counts only after the Mary introduction, on a blood-bearing victim that is an Enemy
	 * or has at least 20 max health.
	 */
	private static void recordMeaningfulKill(ServerPlayer player, LivingEntity victim) {
		BloodPathState current = BloodPathHandler.state(player);
		if (!current.maryIntroduced() || !BloodBearingEntities.hasCirculatingBlood(victim)
				|| !(victim instanceof Enemy || victim.getMaxHealth() >= 20.0F)) {
			return;
		}
		long now = player.level().getGameTime();
		KillChain chain = KILL_CHAINS.computeIfAbsent(player.getUUID(), ignored -> new KillChain());
		// A new chain starts at count 0, so either branch yields 1 on the first kill; kills at
		// ticks 100, 350 and 600 are 250 apart and reach 3.
		chain.count = now - chain.lastKillAt <= RAPID_KILL_WINDOW ? chain.count + 1 : 1;
		chain.lastKillAt = now;
		// The chain is not reset, so every further kill inside the window re-triggers this and
		// restarts fervor with a full duration. Fervor starts only if the updated progression
		// reports it opened.
		if (chain.count >= 3 && current.progression().isOpened("crimson.curse_echo")) {
			BloodMemoryState memory = current.memory().remember("crimson.rapid_hunt");
			BloodProgressionState progression = current.progression();
			progression = progression.makeReady("crimson.blood_fervor");
			BloodPathState updated = current.withMemory(memory).withProgression(progression);
			commit(player, updated);
			if (progression.isOpened("crimson.blood_fervor")) {
				FERVORS.put(player.getUUID(), new FervorRuntime(now + FERVOR_DURATION, now + FERVOR_DRAIN_INTERVAL));
				player.level().playSound(null, player.blockPosition(), SoundEvents.WARDEN_HEARTBEAT,
						SoundSource.PLAYERS, 0.9F, 1.4F);
			}
			BloodPathHandler.sync(player);
		}
	}

	/**
	 * Uses the state read in tickPlayer. Fervor ends on timeout or when the ability is no longer
	 * opened, with a sync so clients drop the effect.
	 */
	private static void tickFervor(ServerPlayer player, BloodPathState current, long now) {
		FervorRuntime fervor = FERVORS.get(player.getUUID());
		if (fervor == null) {
			return;
		}
		if (now >= fervor.until
				|| !current.progression().isOpened("crimson.blood_fervor")) {
			FERVORS.remove(player.getUUID());
			BloodPathHandler.sync(player);
			return;
		}
		if (now >= fervor.nextDrainAt) {
			// Catch up deterministically when a server tick is delayed.
			long intervals = 1L + ((now - fervor.nextDrainAt) / FERVOR_DRAIN_INTERVAL);
			int drain = cost((int) Math.min(20L, intervals * FERVOR_DRAIN_COST));
			current = current.spendBlood(drain);
			commit(player, current);
			fervor.nextDrainAt += intervals * FERVOR_DRAIN_INTERVAL;
			// Fervor stops once a drain leaves no blood.
			if (current.blood() <= 0) {
				FERVORS.remove(player.getUUID());
				BloodPathHandler.sync(player);
				return;
			}
		}
		// Every 8 ticks the 30-tick effects are renewed, so they overlap and never lapse; SPEED
		// amplifier 1 is level II.
		if ((now & 7L) == 0L) {
			player.addEffect(new MobEffectInstance(MobEffects.SPEED, 30, 1, false, false, true));
			player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 30, 0, false, false, true));
			player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 30, 0, false, false, true));
			player.level().sendParticles(CRIMSON, player.getX(), player.getY() + 0.9D, player.getZ(),
					3, 0.25D, 0.4D, 0.25D, 0.008D);
		}
	}

	/**
	 * Conditions test the progression as loaded, while the makeReady results chain onto updated.
	 * The equality check avoids a commit and sync on every tick when nothing became ready.
	 */
	private static void updateReadiness(ServerPlayer player) {
		BloodPathState current = BloodPathHandler.state(player);
		if (!BloodPathHandler.hasBloodPath(player) || !current.maryIntroduced()) {
			return;
		}
		BloodMemoryState memory = current.memory();
		BloodProgressionState progression = current.progression();
		BloodProgressionState updated = progression;
		if (progression.isOpened("hunger.bite")
				&& memory.meaningfulFeeds() >= 2) {
			updated = updated.makeReady("crimson.curse_echo");
		}
		if (progression.isOpened("crimson.curse_echo")
				&& memory.remembers("crimson.rapid_hunt")) {
			updated = updated.makeReady("crimson.blood_fervor");
		}
		if (progression.isOpened("crimson.red_thread")
				&& memory.remembers("crimson.red_thread.bound")) {
			updated = updated.makeReady("crimson.spreading");
		}
		if (!updated.equals(progression)) {
			commit(player, current.withProgression(updated));
			BloodPathHandler.sync(player);
		}
	}

	/**
	 * Only removing fervor triggers a sync here, since finishGrip syncs its own change. Every
	 * thread host owned by the player is released.
	 */
	public static void clearPlayer(ServerPlayer player, boolean presentation) {
		finishGrip(player, presentation);
		UUID id = player.getUUID();
		boolean changed = FERVORS.remove(id) != null;
		RESIDUES.remove(id);
		RECALL_COOLDOWNS.remove(id);
		KILL_CHAINS.remove(id);
		INTENT_THROTTLE.remove(id);
		THREAD_DRAIN_AT.remove(id);
		THREAD_SPREAD_AT.remove(id);
		THREAD_HOSTS.entrySet().removeIf(entry -> entry.getValue().owner.equals(id));
		if (changed && presentation && player.isAlive()) {
			BloodPathHandler.sync(player);
		}
	}

	/**
	 * The registered flag is left set, so the listeners stay active after a full clear.
	 */
	public static void clearAll() {
		GRIPS.clear();
		RESIDUES.clear();
		RECALL_COOLDOWNS.clear();
		KILL_CHAINS.clear();
		FERVORS.clear();
		INTENT_THROTTLE.clear();
		THREAD_HOSTS.clear();
		THREAD_DRAIN_AT.clear();
		THREAD_SPREAD_AT.clear();
	}

	public static int gripMode(ServerPlayer player) {
		GripRuntime runtime = GRIPS.get(player.getUUID());
		return runtime == null ? GRIP_MODE_NONE : runtime.mode;
	}

	/**
	 * A missing entry yields 0 - now, which clamps to 0.
	 */
	public static int recallCooldownTicks(ServerPlayer player, long now) {
		return (int) Mth.clamp(RECALL_COOLDOWNS.getOrDefault(player.getUUID(), 0L) - now,
				0L, Integer.MAX_VALUE);
	}

	public static int fervorTicks(ServerPlayer player, long now) {
		FervorRuntime runtime = FERVORS.get(player.getUUID());
		return runtime == null ? 0 : (int) Mth.clamp(runtime.until - now, 0L, Integer.MAX_VALUE);
	}

	/**
	 * Example: a target with 20 max health counts as bleeding below 16.4 health.
	 */
	public static boolean isActivelyBleeding(LivingEntity target) {
		return target != null && BloodBearingEntities.hasCirculatingBlood(target)
				&& target.getHealth() < target.getMaxHealth() * 0.82F;
	}

	/**
	 * Binds the mob under the crosshair within the scaled 18-block ray, after the usability,
	 * opened-ability and blood checks.
	 */
	private static void bindRedThread(ServerPlayer player, long now) {
		BloodPathState current = BloodPathHandler.state(player);
		ModConfig config = ModConfig.get();
		int activation = cost(config.redThreadActivationCost());
		if (!canUse(player, current) || !current.progression().isOpened("crimson.red_thread")
				|| current.blood() < activation) {
			return;
		}
		LivingEntity target = raycastLiving(player, range(18.0D));
		if (!(target instanceof Mob) || !BloodBearingEntities.hasCirculatingBlood(target)
				|| !canAffect(player, target) || !player.hasLineOfSight(target)) {
			return;
		}
		int maximum = current.progression().isOpened("crimson.spreading")
				? config.spreadingHostCap() : config.redThreadBaseHostCap();
		long owned = THREAD_HOSTS.values().stream().filter(host -> host.owner.equals(player.getUUID())).count();
		// At the cap, a mob already bound can still be rebound; this refreshes its duration and
		// can take it from another owner.
		if (owned >= maximum && !THREAD_HOSTS.containsKey(target.getUUID())) {
			return;
		}
		THREAD_HOSTS.put(target.getUUID(), new ThreadHost(player.getUUID(),
				player.level().dimension().identifier().toString(), now + config.redThreadDurationTicks()));
		// putIfAbsent keeps an already pending drain time, so rebinding does not postpone payment.
		THREAD_DRAIN_AT.putIfAbsent(player.getUUID(), now + RED_THREAD_DRAIN_INTERVAL);
		commit(player, current.spendBlood(activation)
				.withMemory(current.memory().remember("crimson.red_thread.bound")));
		drawStream(player.level(), player.getEyePosition(), target.getBoundingBox().getCenter(), CRIMSON, 12);
		player.level().playSound(null, target.blockPosition(), SoundEvents.WARDEN_HEARTBEAT,
				SoundSource.PLAYERS, 0.72F, 0.62F);
		BloodPathHandler.sync(player);
	}

	/**
	 * Bindings whose mob is gone or dead, whose owner is offline, elsewhere or off the path, or
	 * whose time ran out are removed.
	 */
	private static void tickThreads(ServerLevel level, long now) {
		Iterator<Map.Entry<UUID, ThreadHost>> iterator = THREAD_HOSTS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, ThreadHost> entry = iterator.next();
			ThreadHost binding = entry.getValue();
			if (!binding.dimension.equals(level.dimension().identifier().toString())) {
				continue;
			}
			Entity raw = level.getEntity(entry.getKey());
			ServerPlayer owner = level.getServer().getPlayerList().getPlayer(binding.owner);
			if (!(raw instanceof Mob host) || !host.isAlive() || owner == null || owner.level() != level
					|| !BloodPathHandler.hasBloodPath(owner) || now >= binding.until) {
				iterator.remove();
				continue;
			}
			// Every 16 ticks each host targets the nearest living entity in range that is not its
			// owner or another host. With none found it gets a null target.
			if ((now & 15L) == 0L) {
				LivingEntity prey = level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
						host.getBoundingBox().inflate(range(16.0D)), candidate -> candidate != owner
								&& candidate != host && candidate.isAlive()
								&& !THREAD_HOSTS.containsKey(candidate.getUUID())
								&& canAffect(owner, candidate)).stream()
						.min(Comparator.comparingDouble(host::distanceToSqr)).orElse(null);
				host.setTarget(prey);
				level.sendParticles(ARTERIAL_PURPLE, host.getX(), host.getY() + host.getBbHeight() * 0.7D,
						host.getZ(), 2, 0.18D, 0.24D, 0.18D, 0.004D);
			}
		}
		// Hosts are counted per owner in this dimension only. The drain equals the host count, run
		// through cost. An owner who cannot pay loses every binding they own in all dimensions.
		for (ServerPlayer owner : level.players()) {
			long hosts = THREAD_HOSTS.values().stream()
					.filter(thread -> thread.owner.equals(owner.getUUID())
							&& thread.dimension.equals(level.dimension().identifier().toString()))
					.count();
			if (hosts == 0L) {
				THREAD_DRAIN_AT.remove(owner.getUUID());
				continue;
			}
			// A missing entry defaults to a future tick, so draining proceeds only once a drain
			// time has been stored.
			long next = THREAD_DRAIN_AT.getOrDefault(owner.getUUID(), now + RED_THREAD_DRAIN_INTERVAL);
			if (now < next) {
				continue;
			}
			BloodPathState current = BloodPathHandler.state(owner);
			int drain = cost((int) Math.max(1L, hosts));
			if (!BloodPathHandler.hasBloodPath(owner) || current.blood() < drain) {
				THREAD_HOSTS.entrySet().removeIf(threadEntry -> threadEntry.getValue().owner.equals(owner.getUUID()));
				THREAD_DRAIN_AT.remove(owner.getUUID());
				continue;
			}
			commit(owner, current.spendBlood(drain));
			THREAD_DRAIN_AT.put(owner.getUUID(), now + RED_THREAD_DRAIN_INTERVAL);
			BloodPathHandler.sync(owner);
		}
	}

	/**
	 * Only a bound mob hitting an unbound blood-bearing mob spreads, and only for an online owner
	 * with Spreading opened.
	 */
	private static void spreadThread(Mob source, LivingEntity victim) {
		ThreadHost origin = THREAD_HOSTS.get(source.getUUID());
		if (origin == null || !(victim instanceof Mob) || THREAD_HOSTS.containsKey(victim.getUUID())
				|| !BloodBearingEntities.hasCirculatingBlood(victim)) {
			return;
		}
		ServerPlayer owner = source.level().getServer().getPlayerList().getPlayer(origin.owner);
		if (owner == null || !BloodPathHandler.hasBloodPath(owner)
				|| !BloodPathHandler.state(owner).progression().isOpened("crimson.spreading")) {
			return;
		}
		long now = source.level().getGameTime();
		// Spreads share one per-owner cooldown of 60 ticks and cost no blood.
		if (now < THREAD_SPREAD_AT.getOrDefault(owner.getUUID(), 0L)) {
			return;
		}
		long hosts = THREAD_HOSTS.values().stream().filter(binding -> binding.owner.equals(origin.owner)).count();
		ModConfig config = ModConfig.get();
		if (hosts >= config.spreadingHostCap() || !canAffect(owner, victim)) {
			return;
		}
		// The new binding inherits owner and dimension from its source but gets a fresh duration.
		THREAD_HOSTS.put(victim.getUUID(), new ThreadHost(origin.owner, origin.dimension,
				now + config.redThreadDurationTicks()));
		THREAD_SPREAD_AT.put(owner.getUUID(), now + 60L);
		BloodPathState current = BloodPathHandler.state(owner);
		commit(owner, current.withMemory(current.memory().remember("crimson.red_thread.spread")));
		drawStream(owner.level(), source.getBoundingBox().getCenter(), victim.getBoundingBox().getCenter(),
				ARTERIAL_PURPLE, 9);
	}

	/**
	 * Standard grip refuses players and needs a Mob or a blood-bearing target; arterial grip needs
	 * a blood-bearing target at 80% health or lower, and players pass if canAffect allows.
	 */
	private static boolean validGripTarget(ServerPlayer player, LivingEntity target, int mode) {
		if (target == null || target == player || !target.isAlive() || target.isInvulnerable()
				|| !canAffect(player, target) || !player.hasLineOfSight(target)) {
			return false;
		}
		if (mode != GRIP_MODE_ARTERIAL) {
			return !(target instanceof Player)
					&& (target instanceof Mob || BloodBearingEntities.hasCirculatingBlood(target));
		}
		return BloodBearingEntities.hasCirculatingBlood(target)
				&& target.getHealth() <= target.getMaxHealth() * 0.8F;
	}

	private static boolean canUse(ServerPlayer player, BloodPathState state) {
		return BloodPathHandler.hasBloodPath(player) && state.maryIntroduced() && player.isAlive()
				&& !player.isSpectator() && !player.isPassenger();
	}

	/**
	 * Non-player targets are always allowed; players need powersAffectPlayers plus either friendly
	 * fire or no alliance with the user.
	 */
	private static boolean canAffect(ServerPlayer player, LivingEntity target) {
		if (target instanceof ServerPlayer other) {
			ModConfig config = ModConfig.get();
			return config.powersAffectPlayers() && (config.friendlyFire() || !player.isAlliedTo(other));
		}
		return true;
	}

	/**
	 * The nearest block hit caps the search distance, so entities behind walls are skipped. Entity
	 * boxes are inflated by 0.35 to forgive near misses, and the closest hit wins, or null when
	 * none.
	 */
	private static LivingEntity raycastLiving(ServerPlayer player, double maximumRange) {
		Vec3 start = player.getEyePosition();
		Vec3 look = player.getLookAngle().normalize();
		Vec3 end = start.add(look.scale(maximumRange));
		HitResult blockHit = player.level().clip(new ClipContext(start, end,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		double nearest = blockHit.getType() == HitResult.Type.MISS ? maximumRange
				: blockHit.getLocation().distanceTo(start);
		AABB scan = player.getBoundingBox().expandTowards(look.scale(maximumRange)).inflate(1.0D);
		LivingEntity best = null;
		for (LivingEntity candidate : player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class), scan,
				target -> target != player && target.isAlive() && !target.isSpectator())) {
			Optional<Vec3> clipped = candidate.getBoundingBox().inflate(0.35D).clip(start, end);
			if (clipped.isEmpty()) {
				continue;
			}
			double distance = clipped.get().distanceTo(start);
			if (distance < nearest) {
				nearest = distance;
				best = candidate;
			}
		}
		return best;
	}

	/**
	 * Sends steps + 1 particles including both endpoints; steps must be positive, since 0 would
	 * divide by zero.
	 */
	private static void drawStream(ServerLevel level, Vec3 from, Vec3 to, DustParticleOptions particle, int steps) {
		for (int i = 0; i <= steps; i++) {
			Vec3 point = from.lerp(to, i / (double) steps);
			level.sendParticles(particle, point.x, point.y, point.z, 1, 0.025D, 0.025D, 0.025D, 0.001D);
		}
	}

	/**
	 * Example: with prefix1 to prefix3 remembered, prefix4 is added; at the maximum the memory is
	 * returned unchanged.
	 */
	private static BloodMemoryState increment(BloodMemoryState memory, String prefix, int maximum) {
		int count = count(memory, prefix);
		return count >= maximum ? memory : memory.remember(prefix + (count + 1));
	}

	private static int count(BloodMemoryState memory, String prefix) {
		int count = 0;
		for (String key : memory.memories()) {
			if (key.startsWith(prefix)) {
				count++;
			}
		}
		return count;
	}

	private static int cost(int base) {
		return ModConfig.get().scaleResourceCost(POWER_ID, base);
	}

	private static int cooldown(int baseTicks) {
		return ModConfig.get().scaleCooldown(POWER_ID, baseTicks);
	}

	private static float damage(float base, boolean playerTarget) {
		return ModConfig.get().scaleDamage(POWER_ID, base, playerTarget);
	}

	private static double range(double base) {
		return ModConfig.get().scaleRange(POWER_ID, base);
	}

	/**
	 * Only writes the attachment; callers call BloodPathHandler.sync themselves when the client
	 * needs the change.
	 */
	private static void commit(ServerPlayer player, BloodPathState state) {
		player.setAttached(BloodPathAttachments.STATE, state);
	}

	private static final class GripRuntime {
		private final int mode;
		private final UUID target;
		private final String dimension;
		private final long startedAt;
		private long lastIntentAt;
		private long nextDrainAt;
		private long nextArterialAt;
		private int arterialPulses;
		private boolean extractionRecorded;
		private boolean masteryRecorded;

		private GripRuntime(int mode, UUID target, String dimension, long startedAt,
				long nextDrainAt, long nextArterialAt) {
			this.mode = mode;
			this.target = target;
			this.dimension = dimension;
			this.startedAt = startedAt;
			this.lastIntentAt = startedAt;
			this.nextDrainAt = nextDrainAt;
			this.nextArterialAt = nextArterialAt;
		}
	}

	/**
	 * Dimension is stored as its identifier string; amount lies between 1 and 5.
	 */
	private record BloodResidue(String dimension, Vec3 position, int amount, long createdAt) {
	}

	private static final class KillChain {
		private int count;
		private long lastKillAt;
	}

	private static final class FervorRuntime {
		private final long until;
		private long nextDrainAt;

		private FervorRuntime(long until, long nextDrainAt) {
			this.until = until;
			this.nextDrainAt = nextDrainAt;
		}
	}

	private static final class ThreadHost {
		private final UUID owner;
		private final String dimension;
		private final long until;

		private ThreadHost(UUID owner, String dimension, long until) {
			this.owner = owner;
			this.dimension = dimension;
			this.until = until;
		}
	}
}
