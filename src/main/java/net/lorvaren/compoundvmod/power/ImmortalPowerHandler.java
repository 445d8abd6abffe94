/*
 * Gives players who have the immortal power less incoming damage, protection from death, passive
 * healing and a melee bonus after being hit, through Fabric server events that register() hooks
 * up. Each incoming hit is cancelled and applied again at a reduced amount. A per-player re-entry
 * set makes sure that second hit is not reduced again. Death is either always blocked by rebirth
 * or blocked on a cooldown by refusal. Refusal cooldowns and grudge windows live in static UUID
 * maps, which the per-level tick counts down and clears for players who no longer qualify.
 * Progression nodes, checked through node(), decide which effects apply.
 */
package net.lorvaren.compoundvmod.power;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.lorvaren.compoundvmod.combat.MeleeBonus;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class ImmortalPowerHandler {
	private static final float DAMAGE_MULT_BASE = 0.85F;
	private static final float DAMAGE_MULT_PAIN = 0.7F;
	private static final float DAMAGE_MULT_TRUE = 0.6F;
	private static final float REBIRTH_HEALTH_RATIO = 0.45F;
	private static final float REBIRTH_MIN_HEALTH = 8.0F;
	private static final float REBIRTH_ABSORPTION = 6.0F;
	private static final int REBIRTH_REGEN_TICKS = 120;
	private static final int REBIRTH_RESISTANCE_TICKS = 80;
	private static final float REFUSAL_HEALTH = 4.0F;
	private static final int REFUSAL_COOLDOWN = 3600;
	private static final int REFUSAL_COOLDOWN_RELENTLESS = 1800;
	private static final int GRUDGE_WINDOW_TICKS = 60;
	private static final float GRUDGE_BONUS_DAMAGE = 3.0F;
	/**
	 * Holds players whose reduced damage is being applied right now; while a player is in it, the
	 * damage listener lets the hit through untouched instead of reducing it a second time.
	 */
	private static final Set<UUID> DAMAGE_REENTRY = new HashSet<>();
	/**
	 * Ticks left before death refusal can fire again for each player; a missing entry counts as
	 * zero, which means it is ready.
	 */
	private static final Map<UUID, Integer> REFUSAL_COOLDOWNS = new HashMap<>();
	/**
	 * Ticks during which the player's next melee hit on a living target deals bonus damage; taking
	 * damage while holding the grudge node opens this window.
	 */
	private static final Map<UUID, Integer> GRUDGE_WINDOWS = new HashMap<>();

	private ImmortalPowerHandler() {
	}

	/**
	 * Each call adds another full set of listeners, so this belongs in one-time initialisation.
	 */
	public static void register() {
		ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, damageSource, amount) -> {
			if (!(entity instanceof ServerPlayer player)) {
				return true;
			}
			if (!ModPowers.hasImmortalPower(player) || player.isCreative() || player.isSpectator()
					|| amount <= 0.0F) {
				return true;
			}

			UUID playerId = player.getUUID();
			// Let the reduced damage re-dispatched below pass through unchanged
			if (DAMAGE_REENTRY.contains(playerId)) {
				return true;
			}

			Level playerLevel = player.level();
			if (!(playerLevel instanceof ServerLevel level)) {
				return true;
			}

			// The grudge window opens again on every qualifying hit, before any reduction, so a
			// hit that is later cancelled at zero still arms the bonus.
			if (node(player, "immortal.grudge")) {
				GRUDGE_WINDOWS.put(playerId, GRUDGE_WINDOW_TICKS);
			}

			// Example: 10 damage becomes 8.5 at base, 7 with pain suppression and 6 for a true
			// immortal, since true immortality is checked first.
			float reducedAmount = Math.max(0.0F, amount * damageMultiplier(player));
			if (reducedAmount <= 0.0F) {
				return false;
			}

			// Cancel the original hit and apply the reduced amount instead
			DAMAGE_REENTRY.add(playerId);
			try {
				player.hurtServer(level, damageSource, reducedAmount);
			} finally {
				DAMAGE_REENTRY.remove(playerId);
			}
			// Returning false cancels the original hit; the damage the player takes is the amount
			// the nested call already applied.
			return false;
		});

		ServerLivingEntityEvents.ALLOW_DEATH.register((entity, damageSource, damageAmount) -> {
			if (!(entity instanceof ServerPlayer player)) {
				return true;
			}
			if (!ModPowers.hasImmortalPower(player) || player.isCreative() || player.isSpectator()) {
				return true;
			}

			// Rebirth has no cooldown, so every death attempt on a true immortal is blocked.
			if (node(player, "immortal.true_immortal")) {
				triggerRebirth(player);
				return false;
			}

			if (node(player, "immortal.death_refusal")) {
				UUID id = player.getUUID();
				// The cooldown is set before the refusal runs and starts at 3600 ticks, or 1800
				// with relentless.
				if (REFUSAL_COOLDOWNS.getOrDefault(id, 0) <= 0) {
					REFUSAL_COOLDOWNS.put(id, node(player, "immortal.relentless")
							? REFUSAL_COOLDOWN_RELENTLESS
							: REFUSAL_COOLDOWN);
					triggerDeathRefusal(player);
					return false;
				}

				// Once the refusal is spent, the player only gets this message and the death goes
				// ahead.
				player.sendSystemMessage(Component.translatable("compoundvmod.immortal.refusal.spent")
						.withStyle(ChatFormatting.DARK_RED), true);
			}

			return true;
		});

		AttackEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
			if (!(player instanceof ServerPlayer serverPlayer) || !(level instanceof ServerLevel serverLevel)) {
				return InteractionResult.PASS;
			}
			if (!(entity instanceof LivingEntity target) || !ModPowers.hasImmortalPower(serverPlayer)) {
				return InteractionResult.PASS;
			}
			// Removing the window on use means each window grants the bonus to one hit.
			if (GRUDGE_WINDOWS.getOrDefault(serverPlayer.getUUID(), 0) <= 0) {
				return InteractionResult.PASS;
			}

			GRUDGE_WINDOWS.remove(serverPlayer.getUUID());
			MeleeBonus.hurt(target, serverLevel, serverPlayer.damageSources().magic(), GRUDGE_BONUS_DAMAGE);
			serverLevel.playSound(null, target.getX(), target.getY(), target.getZ(),
					SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.4F, 1.6F);
			// PASS lets the normal attack go ahead, so the 3 magic damage comes on top of the
			// swing.
			return InteractionResult.PASS;
		});

		ServerTickEvents.END_LEVEL_TICK.register(ImmortalPowerHandler::tickLevel);
	}

	private static float damageMultiplier(ServerPlayer player) {
		if (node(player, "immortal.true_immortal")) {
			return DAMAGE_MULT_TRUE;
		}
		if (node(player, "immortal.pain_suppression")) {
			return DAMAGE_MULT_PAIN;
		}
		return DAMAGE_MULT_BASE;
	}

	private static void tickLevel(ServerLevel level) {
		for (ServerPlayer player : level.players()) {
			UUID id = player.getUUID();
			if (!ModPowers.hasImmortalPower(player) || player.isCreative() || player.isSpectator()) {
				// Losing the power or going creative or spectator clears both timers, so refusal
				// is ready again when the player qualifies later.
				REFUSAL_COOLDOWNS.remove(id);
				GRUDGE_WINDOWS.remove(id);
				continue;
			}

			tickDown(REFUSAL_COOLDOWNS, id);
			tickDown(GRUDGE_WINDOWS, id);

			boolean trueImmortal = node(player, "immortal.true_immortal");
			// Heals 0.75 health every 60 ticks, or every 30 with knitting flesh or true
			// immortality, timed by the player's own tick count.
			int healInterval = node(player, "immortal.knitting_flesh") || trueImmortal ? 30 : 60;
			if (player.tickCount % healInterval == 0 && player.getHealth() < player.getMaxHealth()) {
				player.heal(0.75F);
			}

			if (trueImmortal || node(player, "immortal.ashen_skin")) {
				if (player.isOnFire()) {
					player.extinguishFire();
				}
			}

			if (trueImmortal || node(player, "immortal.iron_clot")) {
				player.removeEffect(MobEffects.POISON);
				player.removeEffect(MobEffects.WITHER);
				player.removeEffect(MobEffects.HUNGER);
			}

			if (trueImmortal || node(player, "immortal.pain_suppression")) {
				player.removeEffect(MobEffects.WEAKNESS);
			}
		}
	}

	private static void triggerDeathRefusal(ServerPlayer player) {
		// Replaces the lethal health with 4, or with max health if that is lower.
		player.setHealth(Math.min(player.getMaxHealth(), REFUSAL_HEALTH));
		player.setAbsorptionAmount(Math.max(player.getAbsorptionAmount(), REBIRTH_ABSORPTION));
		player.extinguishFire();

		if (node(player, "immortal.second_wind")) {
			// Amplifier 1 gives level II regeneration, resistance and speed.
			player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, REBIRTH_REGEN_TICKS, 1, false, true, true));
			player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, REBIRTH_RESISTANCE_TICKS, 1, false, true, true));
			player.addEffect(new MobEffectInstance(MobEffects.SPEED, 100, 1, false, true, true));
		}

		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.9F, 1.1F);
		player.sendSystemMessage(Component.translatable("compoundvmod.immortal.refusal")
				.withStyle(ChatFormatting.GOLD), true);
	}

	private static void triggerRebirth(ServerPlayer player) {
		// Example: max health 20 gives 9; max 10 gives 4.5, which is raised to the floor of 8; max
		// 6 then caps that 8 at 6.
		float rebirthHealth = Math.max(REBIRTH_MIN_HEALTH, player.getMaxHealth() * REBIRTH_HEALTH_RATIO);
		player.setHealth(Math.min(player.getMaxHealth(), rebirthHealth));
		player.setAbsorptionAmount(Math.max(player.getAbsorptionAmount(), REBIRTH_ABSORPTION));
		player.extinguishFire();
		player.removeEffect(MobEffects.POISON);
		player.removeEffect(MobEffects.WITHER);
		player.removeEffect(MobEffects.HUNGER);
		player.removeEffect(MobEffects.WEAKNESS);
		player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, REBIRTH_REGEN_TICKS, 1, false, true, true));
		player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, REBIRTH_RESISTANCE_TICKS, 1, false, true, true));

		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.9F, 0.7F);
		player.sendSystemMessage(Component.translatable("compoundvmod.immortal.rebirth")
				.withStyle(ChatFormatting.GOLD), true);
	}

	private static boolean node(ServerPlayer player, String nodeId) {
		return PowerProgression.hasNode(player, nodeId);
	}

	/**
	 * Removes the entry instead of storing zero, so a missing entry, read through getOrDefault
	 * with 0, means the timer has run out.
	 */
	private static void tickDown(Map<UUID, Integer> map, UUID id) {
		Integer value = map.get(id);
		if (value == null) {
			return;
		}
		if (value <= 1) {
			map.remove(id);
		} else {
			map.put(id, value - 1);
		}
	}
}
