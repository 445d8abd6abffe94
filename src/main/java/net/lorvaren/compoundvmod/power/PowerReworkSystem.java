/*
 * Runs a timed power reroll for a player. startRework checks the player and records a RollState.
 * The end-of-tick handler then counts it down while flashing random candidate powers on the action
 * bar. On the last tick resolve rolls a rarity tier, swaps the player's V powers and announces the
 * result. All roll state lives in the static ROLLS map keyed by player UUID, which the registered
 * handlers also prune on disconnect, respawn and server stop. Variant effects are mapped to their
 * base power through normalize, so pool filtering and the real roll both use that base form.
 */
package net.lorvaren.compoundvmod.power;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.lorvaren.compoundvmod.blood.BloodPathHandler;
import net.lorvaren.compoundvmod.config.ModConfig;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Compound-V power rework roulette (server side).
 *
 * <p>A roulette replaces the player's current <em>permanent</em> power
 * (announced once to chat, then animated on the action bar). When it resolves,
 * a new power is granted from the configured Compound-V pool — or, rarely,
 * from the Mutation / Legendary pools thanks to the rarity ladder. The player
 * must not reject Compound V and must have no active temp-V power.
 *
 * <p>State is kept in memory only.
 */
public final class PowerReworkSystem {
	/** Length of the roulette animation, in ticks (≈7 seconds). */
	private static final int ROLL_TOTAL_TICKS = 7 * 20;

	/** Chance the final reveal upgrades to a Legendary-tier power. */
	private static final float LEGENDARY_CHANCE = 0.05F;
	/** Chance the final reveal comes from the rarer Mutation pool. */
	private static final float MUTATION_CHANCE = 0.20F;

	/** Owner UUID → active roll. */
	private static final Map<UUID, RollState> ROLLS = new HashMap<>();

	private enum Tier { CLASSIC, MUTATION, LEGENDARY }

	/**
	 * Immutable per-player roll. ticksLeft counts down from ROLL_TOTAL_TICKS, and oldPower is the
	 * exact unnormalized holder held at the start, compared by identity every tick. oldLevel is
	 * that power's progression level and sets the shard carry-over.
	 */
	private record RollState(int ticksLeft, Holder<MobEffect> oldPower, int oldLevel) {}
	/**
	 * Result of pickFrom. It holds the tier that actually produced a power, which can differ from
	 * the tier first rolled.
	 */
	private record RolledPower(Tier tier, VPowerRegistry.Selection selection) {}

	private PowerReworkSystem() {
	}

	/**
	 * Hooks the countdown into the end of every server tick. It drops a player's roll on
	 * disconnect or respawn, and all rolls when the server stops. The respawn hook uses the old
	 * player's UUID, the same key the roll was stored under.
	 */
	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(PowerReworkSystem::tick);
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> ROLLS.remove(handler.getPlayer().getUUID()));
		ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> ROLLS.remove(oldPlayer.getUUID()));
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> ROLLS.clear());
	}

	/**
	 * Starts the roulette if the player qualifies.
	 *
	 * @return {@code true} if a roll was started
	 */
	public static boolean startRework(ServerPlayer player) {
		// The checks run in this order and only the final put records a roll, so any refusal
		// leaves no state behind. The rejection branch also applies BloodPathHandler's rejection
		// handling instead of only sending a message.
		if (BloodPathHandler.rejectsCompoundV(player)) {
			BloodPathHandler.rejectCompoundV(player);
			return false;
		}
		if (ModPowers.hasAnyTempVPower(player)) {
			player.sendSystemMessage(Component.translatable("compoundvmod.rework.blocked_temp").withStyle(ChatFormatting.RED), true);
			return false;
		}

		// A null holder means there is nothing to replace, so the roll is refused.
		Holder<MobEffect> oldPower = ModPowers.currentPermanentPower(player);
		if (oldPower == null) {
			player.sendSystemMessage(Component.translatable("compoundvmod.rework.no_power").withStyle(ChatFormatting.RED), true);
			return false;
		}
		// One roll per player: a second call during a roll is refused rather than restarting the
		// timer.
		if (ROLLS.containsKey(player.getUUID())) {
			player.sendSystemMessage(Component.translatable("compoundvmod.rework.already_rolling").withStyle(ChatFormatting.DARK_RED), true);
			return false;
		}

		// The level is read from the unnormalized power, while the pools are filtered against its
		// normalized base form.
		int oldLevel = PowerProgression.getLevel(player, oldPower);
		Holder<MobEffect> normalizedOldPower = normalize(oldPower);
		// Refuses up front when no enabled power remains besides the current one, so the roulette
		// has something to show. resolve still checks again through pickFrom.
		if (allPools(player, normalizedOldPower).isEmpty()) {
			player.sendSystemMessage(Component.translatable("compoundvmod.config.no_enabled_power").withStyle(ChatFormatting.RED), true);
			return false;
		}

		// The first tick lowers 140 to 139, so the animation runs for 139 ticks and resolve fires
		// on the 140th tick after this call.
		ROLLS.put(player.getUUID(), new RollState(ROLL_TOTAL_TICKS, oldPower, oldLevel));

		// One-time chat announcement; the countdown lives on the actionbar.
		player.sendSystemMessage(Component.translatable("compoundvmod.rework.start").withStyle(ChatFormatting.DARK_RED), false);
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.0F, 0.6F);
		return true;
	}

	// ---------------------------------------------------------------- internals

	private static void tick(MinecraftServer server) {
		// The loop walks a copy of the keys because entries are removed inside it, which would
		// break iteration over the HashMap's own key set.
		if (ROLLS.isEmpty()) {
			return;
		}

		for (UUID id : List.copyOf(ROLLS.keySet())) {
			ServerPlayer player = server.getPlayerList().getPlayer(id);
			// A player who is offline or dead loses the roll, and only an online player gets the
			// interrupted notice.
			if (player == null || !player.isAlive()) {
				ROLLS.remove(id);
				if (player != null) {
					player.sendSystemMessage(Component.translatable("compoundvmod.rework.interrupted").withStyle(ChatFormatting.GRAY), true);
				}
				continue;
			}
			// Rejection can begin mid-roll, so it is checked again every tick, and it ends the
			// roll without any swap.
			if (BloodPathHandler.rejectsCompoundV(player)) {
				ROLLS.remove(id);
				BloodPathHandler.rejectCompoundV(player);
				continue;
			}

			RollState state = ROLLS.get(id);
			// Compared by reference against the holder stored at the start. Any change to the
			// permanent power, including to or from a variant form, cancels the roll.
			if (ModPowers.currentPermanentPower(player) != state.oldPower()) {
				// The previous power changed mid-roll.
				ROLLS.remove(id);
				player.sendSystemMessage(Component.translatable("compoundvmod.rework.interrupted").withStyle(ChatFormatting.GRAY), true);
				continue;
			}

			// RollState is immutable, so each tick stores a fresh record one tick shorter. At zero
			// the entry is removed before resolve runs, so resolve runs at most once per roll.
			int ticksLeft = state.ticksLeft() - 1;
			if (ticksLeft > 0) {
				ROLLS.put(id, new RollState(ticksLeft, state.oldPower(), state.oldLevel()));
				tickRoulette(player, ticksLeft, normalize(state.oldPower()));
			} else {
				ROLLS.remove(id);
				resolve(player, state);
			}
		}
	}

	/** Animated actionbar roulette while the timer runs down. */
	private static void tickRoulette(ServerPlayer player, int ticksLeft, Holder<MobEffect> oldPower) {
		// Ticks since the roll started: 1 on the first animated tick, 139 on the last.
		int elapsed = ROLL_TOTAL_TICKS - ticksLeft;

		// Reveal cadence + colour accelerate toward the end of the roulette.
		int interval;
		ChatFormatting color;
		// With 140 total ticks there are three phases. ticksLeft 139 to 91 reveals grey every 10
		// ticks, 90 to 36 yellow every 6, and 35 to 1 red every 3; ROLL_TOTAL_TICKS / 4 is 35.
		if (ticksLeft > 90) {
			interval = 10; color = ChatFormatting.GRAY;
		} else if (ticksLeft > ROLL_TOTAL_TICKS / 4) {
			interval = 6; color = ChatFormatting.YELLOW;
		} else {
			interval = 3; color = ChatFormatting.RED;
		}
		// Non-reveal ticks return here, so the sound, darkness and particles below also occur only
		// on reveal ticks.
		if (ticksLeft % interval != 0) {
			return;
		}

		// The candidate list is rebuilt on each reveal, so config changes made mid-roll show up.
		// An effect listed in several pools is added once per pool and so appears more often.
		List<Holder<MobEffect>> all = allPools(player, oldPower);
		if (all.isEmpty()) {
			return;
		}

		// The shown name is only visual; resolve chooses the real result separately.
		Holder<MobEffect> shown = all.get(player.getRandom().nextInt(all.size()));
		player.sendSystemMessage(Component.literal("» ")
				.append(Component.translatable(ModPowers.powerDisplayKey(shown)))
				.append(" «")
				.withStyle(color, ChatFormatting.BOLD), true);

		// Anticipatory audio: the countdown and sound both intensify together.
		float pitch = 0.6F + elapsed * (1.1F / (float) ROLL_TOTAL_TICKS);
		// Pitch rises linearly from 0.6 toward 1.7. For example, elapsed 70 gives 0.6 + 70 × 1.1 /
		// 140 = 1.15.
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.1F, pitch);
		// The chime is added only in the red phase, the last 35 ticks.
		if (ticksLeft <= ROLL_TOTAL_TICKS / 4) {
			player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
					SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8F,
					1.5F + player.getRandom().nextFloat() * 0.4F);
		}
		// Brief periodic darkness flicker.
		if (elapsed % 25 == 0) {
			// This check only runs on reveal ticks, so elapsed % 25 == 0 is met only at elapsed 50
			// (ticksLeft 90, 90 % 6 = 0) and elapsed 125 (ticksLeft 15). Each time it gives 30
			// ticks of darkness with hidden particles but a shown icon.
			player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 30, 0, false, false, true));
		}
		// Particles need a ServerLevel; on any other level type this step is skipped.
		if (player.level() instanceof ServerLevel level) {
			level.sendParticles(ParticleTypes.END_ROD,
					player.getX(), player.getY() + 1.0, player.getZ(), 2, 0.4, 0.6, 0.4, 0.02);
		}
	}

	/**
	 * Finishes a roll. It picks a tier, falls back to other pools if that one yields nothing,
	 * replaces every V power with the chosen one and pays out carried-over shards.
	 */
	private static void resolve(ServerPlayer player, RollState state) {
		// Rarity ladder, top-down: Legendary → Mutation → Classic V.
		float roll = player.getRandom().nextFloat();
		Tier tier;
		// Thresholds are cumulative: below 0.05 is Legendary, 0.05 up to 0.25 Mutation, and the
		// rest Classic (5%, 20%, 75%). A roll of 0.12 lands in Mutation.
		if (roll < LEGENDARY_CHANCE) {
			tier = Tier.LEGENDARY;
		} else if (roll < LEGENDARY_CHANCE + MUTATION_CHANCE) {
			tier = Tier.MUTATION;
		} else {
			tier = Tier.CLASSIC;
		}

		// If no tier yields a power, the method returns before anything is stripped. The player
		// keeps the old power, but the roll has already left ROLLS.
		RolledPower rolled = pickFrom(player, tier, normalize(state.oldPower())).orElse(null);
		if (rolled == null) {
			player.sendSystemMessage(Component.translatable("compoundvmod.config.no_enabled_power").withStyle(ChatFormatting.RED), true);
			return;
		}
		// The tier is overwritten with the one that really produced the power, so the recording,
		// messages and finale match the actual pool.
		tier = rolled.tier();
		VPowerRegistry.Selection selection = rolled.selection();
		Holder<MobEffect> newPower = selection.entry().effect();

		// Irreversible swap: every V power stripped, temp-V mutation reset.
		ModPowers.stripAllVPowers(player);
		ModPowers.resetTempVMutation(player);

		// Granted after stripping and reset, so the strip cannot remove the new power.
		selection.entry().grant(player);
		// Mutation results are recorded as a mutation with count 1 and all others as a plain
		// grant, both under the definition's id.
		if (tier == Tier.MUTATION) {
			net.lorvaren.compoundvmod.v.UniversalVSystem.recordPlayerMutation(player, selection.definition().id(), 1);
		} else {
			net.lorvaren.compoundvmod.v.UniversalVSystem.recordPlayerGrant(player, selection.definition().id());
		}
		if (tier != Tier.LEGENDARY) {
			// Legendary powers skip the progression grant.
			PowerProgression.onPowerGranted(player);
		}

		// Half the old level carries over as shards.
		int carried = state.oldLevel() / 2;
		// Integer halving: old level 5 carries 2 shards, while level 1 carries 0 and sends no
		// message.
		if (carried > 0) {
			PowerProgression.addShards(player, carried);
			player.sendSystemMessage(Component.translatable("compoundvmod.rework.legacy_shards", carried).withStyle(ChatFormatting.AQUA), false);
		}

		// The announcement and finale come last, after the swap has taken effect.
		announce(player, newPower, tier);
		playFinale(player, tier);
	}

	/**
	 * Sends the player a tier-coloured chat line; only a Legendary result also goes to every
	 * player on the server.
	 */
	private static void announce(ServerPlayer player, Holder<MobEffect> power, Tier tier) {
		Component name = Component.translatable(ModPowers.powerDisplayKey(power));
		switch (tier) {
			case CLASSIC -> player.sendSystemMessage(
					Component.translatable("compoundvmod.rework.result.classic", name).withStyle(ChatFormatting.GREEN), false);
			case MUTATION -> player.sendSystemMessage(
					Component.translatable("compoundvmod.rework.result.mutation", name).withStyle(ChatFormatting.DARK_PURPLE), false);
			case LEGENDARY -> {
				player.sendSystemMessage(
						Component.translatable("compoundvmod.rework.result.legendary", name)
								.withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
				// Legendary results are broadcast server-wide.
				player.level().getServer().getPlayerList().broadcastSystemMessage(
						Component.translatable("compoundvmod.rework.broadcast.legendary", player.getDisplayName(), name)
								.withStyle(ChatFormatting.GOLD), false);
			}
		}
	}

	/**
	 * Legendary gets a deeper totem sound, a sonic boom, 120 totem particles and 80 extra firework
	 * particles. Mutation gets a higher-pitched sonic boom and 50 particles. Classic gets only the
	 * totem sound and 50 particles.
	 */
	private static void playFinale(ServerPlayer player, Tier tier) {
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.9F, tier == Tier.LEGENDARY ? 0.7F : 1.1F);
		if (tier != Tier.CLASSIC) {
			player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
					SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.7F, tier == Tier.LEGENDARY ? 0.7F : 1.2F);
		}
		if (player.level() instanceof ServerLevel level) {
			level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
					player.getX(), player.getY() + 1.0, player.getZ(),
					tier == Tier.LEGENDARY ? 120 : 50, 0.6, 1.0, 0.6, 0.35);
			if (tier == Tier.LEGENDARY) {
				level.sendParticles(ParticleTypes.FIREWORK,
						player.getX(), player.getY() + 1.2, player.getZ(), 80, 0.4, 0.8, 0.4, 0.15);
			}
		}
	}

	/**
	 * Maps each tier to its pool. Both the reveals and the real roll use it, so they draw from the
	 * same pools.
	 */
	private static VPowerPool poolFor(Tier tier) {
		return switch (tier) {
			case CLASSIC -> VPowerPool.COMPOUND_V;
			case MUTATION -> VPowerPool.MUTATION;
			case LEGENDARY -> VPowerPool.LEGENDARY;
		};
	}

	/** Full enabled pool across all three tiers, excluding the old power, for roulette reveals. */
	private static List<Holder<MobEffect>> allPools(ServerPlayer player, Holder<MobEffect> oldPower) {
		// Walks CLASSIC, MUTATION and LEGENDARY in declaration order. It keeps each pool entry
		// whose effect is not the given normalized power and whose definition id is enabled in
		// ModConfig.
		List<Holder<MobEffect>> all = new ArrayList<>();
		for (Tier tier : Tier.values()) {
			for (VPowerDefinition definition : ModPowers.powerDefinitions(poolFor(tier))) {
				// orElseThrow expects every definition listed for a pool to have an entry in that
				// pool. A mismatch throws NoSuchElementException out of the tick or the start
				// check.
				VPowerDefinition.PoolEntry entry = definition.poolEntry(poolFor(tier)).orElseThrow();
				if (entry.effect() != oldPower && ModConfig.get().isPowerEnabled(definition.id())) {
					all.add(entry.effect());
				}
			}
		}
		return all;
	}

	/** Rolls the requested tier and falls back through the other tiers until a configured pool yields a power. */
	private static Optional<RolledPower> pickFrom(ServerPlayer player, Tier preferred, Holder<MobEffect> oldPower) {
		// Fallback prefers the nearest rarity: Classic tries Mutation before Legendary, and
		// Legendary tries Mutation before Classic. For example, a Legendary roll with an empty
		// Legendary pool yields a Mutation power.
		Tier[] order = switch (preferred) {
			case CLASSIC -> new Tier[] { Tier.CLASSIC, Tier.MUTATION, Tier.LEGENDARY };
			case MUTATION -> new Tier[] { Tier.MUTATION, Tier.CLASSIC, Tier.LEGENDARY };
			case LEGENDARY -> new Tier[] { Tier.LEGENDARY, Tier.MUTATION, Tier.CLASSIC };
		};
		for (Tier tier : order) {
			Optional<VPowerRegistry.Selection> selection = ModPowers.rollEnabledPower(poolFor(tier), player, oldPower);
			if (selection.isPresent()) {
				return Optional.of(new RolledPower(tier, selection.get()));
			}
		}
		return Optional.empty();
	}

	/**
	 * Maps the three variant effects to their base power by identity. Any other holder, including
	 * null, is returned unchanged.
	 */
	private static Holder<MobEffect> normalize(Holder<MobEffect> power) {
		if (power == ModEffects.OVERCLOCKED_SPEEDSTER) return ModEffects.SPEEDSTER;
		if (power == ModEffects.OVERCLOCKED_TELEKINESIS) return ModEffects.TELEKINESIS;
		if (power == ModEffects.GOLDEN_HEAT_VISION) return ModEffects.HEAT_VISION;
		return power;
	}
}
