/*
 * Turns server events for players on the blood path, once Mary is introduced, into Mary dialogue:
 * kills and feeds, ordinary meals, conventional weapon hits, repeated sunburn and newly opened
 * powers. One-time lines go to MaryContextStoryHandler's persistent queue and are then marked by a
 * memory key so they are not queued again. Short reactions go through requestTransient to
 * MaryDialogueDeliveryManager and are rate-limited by timestamps stored as memory keys, each a
 * prefix followed by the game time. Per-player counters live in an in-memory map that is dropped
 * on disconnect, on server stop, or when a player stops qualifying during a tick.
 */
package net.lorvaren.compoundvmod.blood;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.lorvaren.compoundvmod.mary.MaryDialogueCatalog;
import net.lorvaren.compoundvmod.mary.MaryDialogueDeliveryManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LightLayer;

/**
 * Server-side glue for Mary's blood-path progression events. Exact contextual
 * lines are queued persistently; short recurring reactions remain transient.
 */
public final class MaryProgressionStoryHandler {
	/**
	 * Selects which line pool triggerReaction draws from.
	 */
	public enum Reaction { AMUSED, ANNOYED, PLEASED }

	private static final String FIRST_POWER = "mary.story.powers.first_power_unlock";
	private static final String DEVOUR_UNLOCK = "mary.story.powers.devour_unlock";
	private static final String SWARM_UNLOCK = "mary.story.powers.sanguine_swarm_unlock";
	private static final String STILL_WEAPONS = "mary.story.powers.still_weapons";
	private static final String BREAD_REACT = "mary.story.hunger.bread_react";
	private static final String VICTIM_KILL = "mary.story.hunger.victim_kill_01";
	private static final String SUNBURN_AGAIN = "mary.story.survival.sunburn_again";

	/**
	 * Once one of these keys is remembered, the matching persistent line is never queued again for
	 * that player.
	 */
	private static final String FIRST_POWER_MEMORY = "mary.unlock.first_power.queued";
	private static final String DEVOUR_MEMORY = "mary.unlock.devour.queued";
	private static final String SWARM_MEMORY = "mary.unlock.sanguine_swarm.queued";
	private static final String WEAPONS_MEMORY = "mary.reaction.still_weapons.queued";
	/**
	 * Timestamp key prefixes: the game time is appended, e.g. "mary.cooldown.normal_food.24000",
	 * and timestamp parses that suffix back out.
	 */
	private static final String FOOD_COOLDOWN = "mary.cooldown.normal_food.";
	private static final String VICTIM_COOLDOWN = "mary.cooldown.victim_feed.";
	private static final String SUN_COOLDOWN = "mary.cooldown.sunburn_again.";
	private static final String GENERIC_COOLDOWN = "mary.cooldown.generic.";

	/**
	 * Cooldowns in ticks at 20 per second: 20*60*15 = 18000 ticks (15 min), 9600 (8 min), 24000
	 * (20 min).
	 */
	private static final long NORMAL_FOOD_COOLDOWN = 20L * 60L * 15L;
	private static final long VICTIM_FEED_COOLDOWN = 20L * 60L * 8L;
	private static final long REPEATED_SUN_COOLDOWN = 20L * 60L * 15L;
	private static final long GENERIC_REACTION_COOLDOWN = 20L * 60L * 20L;
	/**
	 * A hit is counted only if at least 12 ticks have passed since the previous counted one, and
	 * ten counted hits queue the still-weapons line.
	 */
	private static final int WEAPON_USES_REQUIRED = 10;
	private static final long WEAPON_USE_DEBOUNCE = 12L;

	/**
	 * Not persisted, so counters restart after a reconnect or restart.
	 */
	private static final Map<UUID, RuntimeState> RUNTIMES = new HashMap<>();

	private static boolean registered;

	private MaryProgressionStoryHandler() {
	}

	public static void register() {
		// Guards against adding every listener twice if register is called again.
		if (registered) {
			return;
		}
		registered = true;

		ServerTickEvents.END_LEVEL_TICK.register(MaryProgressionStoryHandler::tickLevel);

		// Melee path: only main-hand hits by a server player on a living target count, and PASS
		// leaves the attack itself unchanged.
		AttackEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
			if (player instanceof ServerPlayer serverPlayer
					&& level instanceof ServerLevel
					&& hand == InteractionHand.MAIN_HAND
					&& entity instanceof LivingEntity target) {
				observeConventionalWeaponUse(serverPlayer, target);
			}
			return InteractionResult.PASS;
		});

		// Indirect hits (projectiles); direct melee is observed through the attack callback.
		ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamage, damageTaken, blocked) -> {
			if (blocked || damageTaken <= 0.0F) {
				return;
			}
			Entity sourceEntity = source.getEntity();
			// Requiring the direct entity to differ from the attacker excludes melee damage, which
			// the attack callback already counted, so one swing is not counted twice.
			if (sourceEntity instanceof ServerPlayer attacker
					&& source.getDirectEntity() != attacker
					&& entity instanceof LivingEntity target) {
				observeConventionalWeaponUse(attacker, target);
			}
		});

		// Drops the counters of a leaving player so the map does not keep departed players.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> RUNTIMES.remove(handler.getPlayer().getUUID()));
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> RUNTIMES.clear());
	}

	/**
	 * Only kills that yield at least 10 blood, after at least three meaningful feeds and once
	 * trigger 4 has fired, can react.
	 */
	public static void onMeaningfulFeed(ServerPlayer player, boolean killed, boolean devour, int bloodGained) {
		BloodPathState current = BloodPathHandler.state(player);
		if (!BloodPathHandler.hasBloodPath(player)
				|| !current.maryIntroduced()
				|| !killed
				|| bloodGained < 10
				|| current.memory().meaningfulFeeds() < 3
				|| !current.hasTriggered(4)) {
			return;
		}

		long now = player.level().getGameTime();
		int feeds = current.memory().meaningfulFeeds();
		// At most one reaction is chosen per feed. With feeds = 12, the victim line plays if it is
		// off cooldown and accepted; otherwise a devour feed gives AMUSED (12 % 4 == 0) and any
		// other feed gives PLEASED (12 % 6 == 0). With feeds = 8, only a devour feed reacts.
		if (feeds % 3 == 0
				&& cooldownElapsed(current.memory(), VICTIM_COOLDOWN, now, VICTIM_FEED_COOLDOWN)
				&& requestTransient(player, VICTIM_KILL)) {
			rememberTimestamp(player, VICTIM_COOLDOWN, now);
		} else if (devour && feeds % 4 == 0) {
			triggerReaction(player, Reaction.AMUSED);
		} else if (feeds % 6 == 0) {
			triggerReaction(player, Reaction.PLEASED);
		}
	}

	public static void onNormalFoodConsumed(ServerPlayer player, ItemStack stack) {
		BloodPathState current = BloodPathHandler.state(player);
		if (!BloodPathHandler.hasBloodPath(player)
				|| !current.maryIntroduced()
				|| stack == null
				|| stack.isEmpty()
				|| !stack.has(DataComponents.FOOD)) {
			return;
		}

		// Bread has its own line on a 15-minute cooldown and never counts toward annoyance.
		if (stack.is(Items.BREAD)) {
			long now = player.level().getGameTime();
			if (cooldownElapsed(current.memory(), FOOD_COOLDOWN, now, NORMAL_FOOD_COOLDOWN)
					&& requestTransient(player, BREAD_REACT)) {
				rememberTimestamp(player, FOOD_COOLDOWN, now);
			}
			return;
		}

		if (current.hungerStage() < 2) {
			return;
		}
		// Every third ordinary meal while starved annoys her.
		RuntimeState runtime = runtime(player);
		// tickLevel clears this counter whenever the hunger stage falls below 2, so only meals
		// within one starved stretch add up.
		runtime.hungryFoodAttempts++;
		if (runtime.hungryFoodAttempts >= 3) {
			runtime.hungryFoodAttempts = 0;
			triggerReaction(player, Reaction.ANNOYED);
		}
	}

	/**
	 * Returns true only when a line was accepted. All three reactions share one 20-minute
	 * cooldown, so any reaction blocks the others, and a refused request does not start the
	 * cooldown.
	 */
	public static boolean triggerReaction(ServerPlayer player, Reaction reaction) {
		BloodPathState current = BloodPathHandler.state(player);
		if (!BloodPathHandler.hasBloodPath(player) || !current.maryIntroduced() || reaction == null) {
			return false;
		}
		long now = player.level().getGameTime();
		if (!cooldownElapsed(current.memory(), GENERIC_COOLDOWN, now, GENERIC_REACTION_COOLDOWN)) {
			return false;
		}

		List<String> pool = switch (reaction) {
			case AMUSED -> List.of(
					"mary.generic.amused.amused_01",
					"mary.generic.amused.amused_02",
					"mary.generic.amused.amused_03"
			);
			case ANNOYED -> List.of(
					"mary.generic.annoyed.annoyed_01",
					"mary.generic.annoyed.annoyed_02",
					"mary.generic.annoyed.annoyed_03"
			);
			case PLEASED -> List.of(
					"mary.generic.pleased.pleased_01",
					"mary.generic.pleased.pleased_02",
					"mary.generic.pleased.pleased_03",
					"mary.generic.pleased.pleased_04"
			);
		};
		// Uniform pick among the pool's entries.
		String dialogue = pool.get(player.getRandom().nextInt(pool.size()));
		if (!requestTransient(player, dialogue)) {
			return false;
		}
		rememberTimestamp(player, GENERIC_COOLDOWN, now);
		return true;
	}

	private static void tickLevel(ServerLevel level) {
		long now = level.getGameTime();
		for (ServerPlayer player : level.players()) {
			BloodPathState current = BloodPathHandler.state(player);
			// Clearing the runtime here also resets weapon counts and the sunburn episode of
			// players who stop qualifying.
			if (!BloodPathHandler.hasBloodPath(player) || !current.maryIntroduced() || !player.isAlive() || player.isSpectator()) {
				RUNTIMES.remove(player.getUUID());
				continue;
			}

			// Unlock and sunburn checks run every 10 ticks, while the hunger reset runs every
			// tick.
			if (now % 10L == 0L) {
				tickUnlockDialogues(player, current);
				tickRepeatedSunburn(player, now);
			}

			if (current.hungerStage() < 2) {
				runtime(player).hungryFoodAttempts = 0;
			}
		}
	}

	private static void tickUnlockDialogues(ServerPlayer player, BloodPathState current) {
		queueUnlock(player, FIRST_POWER_MEMORY, FIRST_POWER, true);
		// State is re-read after each queueUnlock because that call may replace the attached
		// state. The first power line has no extra condition.
		current = BloodPathHandler.state(player);
		queueUnlock(player, DEVOUR_MEMORY, DEVOUR_UNLOCK, current.progression().isOpened("hunger.devour"));
		current = BloodPathHandler.state(player);
		queueUnlock(player, SWARM_MEMORY, SWARM_UNLOCK, current.progression().isOpened("hunger.sanguine_swarm"));
	}

	private static void queueUnlock(ServerPlayer player, String memoryKey, String dialogue, boolean eligible) {
		BloodPathState current = BloodPathHandler.state(player);
		// The key is written only after the queue accepts the line, so a refusal is retried on the
		// next 10-tick pass.
		if (!eligible || current.memory().remembers(memoryKey)) {
			return;
		}
		if (!MaryContextStoryHandler.queuePersistentDialogue(player, dialogue)) {
			return;
		}
		current = BloodPathHandler.state(player);
		player.setAttached(BloodPathAttachments.STATE, current.withMemory(current.memory().remember(memoryKey)));
		BloodPathHandler.sync(player);
	}

	private static void observeConventionalWeaponUse(ServerPlayer player, LivingEntity target) {
		BloodPathState current = BloodPathHandler.state(player);
		if (!BloodPathHandler.hasBloodPath(player)
				|| !current.maryIntroduced()
				|| current.memory().remembers(WEAPONS_MEMORY)
				|| !target.isAlive()
				|| target == player
				|| !BloodBearingEntities.hasCirculatingBlood(target)
				|| !isConventionalWeapon(player.getMainHandItem())) {
			return;
		}

		RuntimeState runtime = runtime(player);
		long now = player.level().getGameTime();
		// The initial Long.MIN_VALUE / 2 lets the first hit pass the debounce without the
		// subtraction overflowing.
		if (now - runtime.lastWeaponUseAt < WEAPON_USE_DEBOUNCE) {
			return;
		}
		runtime.lastWeaponUseAt = now;
		runtime.weaponUses++;
		// The count keeps rising past ten if queueing fails, so every later counted hit retries.
		if (runtime.weaponUses < WEAPON_USES_REQUIRED) {
			return;
		}

		if (MaryContextStoryHandler.queuePersistentDialogue(player, STILL_WEAPONS)) {
			current = BloodPathHandler.state(player);
			player.setAttached(BloodPathAttachments.STATE, current.withMemory(current.memory().remember(WEAPONS_MEMORY)));
			BloodPathHandler.sync(player);
		}
	}

	/**
	 * A stack counts as a weapon if it has the weapon component or belongs to any of the listed
	 * enchantable tags.
	 */
	private static boolean isConventionalWeapon(ItemStack stack) {
		return stack != null
				&& !stack.isEmpty()
				&& (stack.has(DataComponents.WEAPON)
				|| stack.is(ItemTags.WEAPON_ENCHANTABLE)
				|| stack.is(ItemTags.BOW_ENCHANTABLE)
				|| stack.is(ItemTags.CROSSBOW_ENCHANTABLE)
				|| stack.is(ItemTags.TRIDENT_ENCHANTABLE)
				|| stack.is(ItemTags.MACE_ENCHANTABLE));
	}

	/**
	 * A line is considered only at the start of a burning-in-sun episode. The episode ends at the
	 * first 10-tick check where the player is not both on fire and in direct sun.
	 */
	private static void tickRepeatedSunburn(ServerPlayer player, long now) {
		RuntimeState runtime = runtime(player);
		boolean burningInSun = player.isOnFire() && isInDirectSun(player);
		if (!burningInSun) {
			runtime.sunburnEpisodeActive = false;
			return;
		}
		if (runtime.sunburnEpisodeActive) {
			return;
		}

		runtime.sunburnEpisodeActive = true;
		BloodPathState current = BloodPathHandler.state(player);
		if (!current.hasTriggered(2)) {
			return;
		}
		// The first episode only records a timestamp. Later episodes need 15 minutes since that
		// stamp: with a stamp at 1000, an episode at 10000 is skipped and the stamp is left as is,
		// while an episode at 20000 plays and stamps 20000. Unlike cooldownElapsed, a stamp later
		// than now never counts as elapsed here.
		long previous = timestamp(current.memory(), SUN_COOLDOWN);
		if (previous == 0L) {
			rememberTimestamp(player, SUN_COOLDOWN, now);
			return;
		}
		if (now - previous >= REPEATED_SUN_COOLDOWN && requestTransient(player, SUNBURN_AGAIN)) {
			rememberTimestamp(player, SUN_COOLDOWN, now);
		}
	}

	private static boolean isInDirectSun(ServerPlayer player) {
		ServerLevel level = player.level();
		BlockPos pos = player.blockPosition();
		// Requires daylight, open sky, sky light of at least 13, and neither rain at the spot nor
		// water or rain on the player.
		return level.isBrightOutside()
				&& level.canSeeSky(pos)
				&& level.getBrightness(LightLayer.SKY, pos) >= 13
				&& !level.isRainingAt(pos)
				&& !player.isInWaterOrRain();
	}

	/**
	 * Refuses while a dialogue session is active or any persistent line is pending, so transient
	 * lines never jump ahead of queued ones. Ids the catalog cannot resolve are refused as well.
	 */
	private static boolean requestTransient(ServerPlayer player, String idOrAlias) {
		String canonical = MaryDialogueCatalog.resolveId(idOrAlias);
		MaryDialogueCatalog.DialogueDefinition definition = canonical == null ? null : MaryDialogueCatalog.get(canonical);
		BloodPathState current = BloodPathHandler.state(player);
		if (!BloodPathHandler.hasBloodPath(player)
				|| !current.maryIntroduced()
				|| definition == null
				|| current.memory().locations().session().active()
				|| !current.memory().locations().pendingDialogues().isEmpty()
				|| !matchesBond(definition.bondRequirement(), current.bondLevel())) {
			return false;
		}
		return MaryDialogueDeliveryManager.request(player, canonical, current.bondLevel());
	}

	/**
	 * Bond tiers 0, 1 and 2 map to LOW, MID and HIGH, compared case-insensitively. Any other
	 * requirement string never matches.
	 */
	private static boolean matchesBond(String requirement, int tier) {
		return switch (requirement.toUpperCase(Locale.ROOT)) {
			case "ANY" -> true;
			case "LOW" -> tier == 0;
			case "MID" -> tier == 1;
			case "HIGH" -> tier == 2;
			default -> false;
		};
	}

	private static boolean cooldownElapsed(BloodMemoryState memory, String prefix, long now, long cooldown) {
		long previous = timestamp(memory, prefix);
		// Zero means no stamp. A stamp later than now, as after the world time is set back, counts
		// as elapsed instead of blocking for the whole cooldown.
		return previous == 0L || now < previous || now - previous >= cooldown;
	}

	private static long timestamp(BloodMemoryState memory, String prefix) {
		// The first key with the prefix wins. An unparseable suffix yields 0 and is read as no
		// stamp.
		for (String key : memory.memories()) {
			if (!key.startsWith(prefix)) {
				continue;
			}
			try {
				return Long.parseLong(key.substring(prefix.length()));
			} catch (NumberFormatException ignored) {
				return 0L;
			}
		}
		return 0L;
	}

	private static void rememberTimestamp(ServerPlayer player, String prefix, long now) {
		BloodPathState current = BloodPathHandler.state(player);
		BloodMemoryState memory = current.memory();
		// Iterates a snapshot and forgets every old key with the prefix, so at most one stamp per
		// prefix remains.
		for (String key : List.copyOf(memory.memories())) {
			if (key.startsWith(prefix)) {
				memory = memory.forget(key);
			}
		}
		// Math.max keeps a stamp at time 0 from being stored as 0, which would later read as no
		// stamp.
		memory = memory.remember(prefix + Math.max(1L, now));
		player.setAttached(BloodPathAttachments.STATE, current.withMemory(memory));
		BloodPathHandler.sync(player);
	}

	private static RuntimeState runtime(ServerPlayer player) {
		// Runtime state is created lazily, on first use for each player.
		return RUNTIMES.computeIfAbsent(player.getUUID(), ignored -> new RuntimeState());
	}

	/**
	 * Mutable per-player counters that are never persisted: the weapon debounce time and hit
	 * count, ordinary meals while starved, and whether a sunburn episode is in progress.
	 */
	private static final class RuntimeState {
		private long lastWeaponUseAt = Long.MIN_VALUE / 2L;
		private int weaponUses;
		private int hungryFoodAttempts;
		private boolean sunburnEpisodeActive;
	}
}
