/*
 * Keeps a per-player countdown during which V powers count as suppressed, plus a short cooldown
 * that limits how often the blocked notice is sent. suppress starts or extends the countdown and
 * at once shuts off running channelled abilities. The end-of-tick handler lowers both maps and
 * tells the player when suppression fades. isSuppressed also reports true whenever
 * UraniumFieldHandler says so, regardless of the timer. Both maps are in memory only and are
 * cleared through clear on disconnect and respawn.
 */
package net.lorvaren.compoundvmod.power;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Short suppression window for V powers. */
public final class PowerSuppressionHandler {
	/**
	 * Remaining suppression ticks per UUID; an entry is removed once it counts down to zero.
	 */
	private static final Map<UUID, Integer> SUPPRESSED_TICKS = new HashMap<>();
	/**
	 * Ticks until the blocked notice may be sent again to that player.
	 */
	private static final Map<UUID, Integer> NOTIFY_COOLDOWNS = new HashMap<>();

	private PowerSuppressionHandler() {
	}

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(PowerSuppressionHandler::tickServer);
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clear(handler.player));
		// Both the old and the new player objects are cleared, so channels are stopped on each.
		ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
			clear(oldPlayer);
			clear(newPlayer);
		});
	}

	public static void suppress(ServerPlayer player, int ticks) {
		// Creative and spectator players are never suppressed, and a duration of zero or less is
		// ignored.
		if (player == null || player.isCreative() || player.isSpectator() || ticks <= 0) {
			return;
		}
		UUID id = player.getUUID();
		int current = SUPPRESSED_TICKS.getOrDefault(id, 0);
		// Keeps the longer window rather than adding: 40 ticks left plus a new 20-tick suppression
		// stays at 40.
		SUPPRESSED_TICKS.put(id, Math.max(current, ticks));
		stopActiveChannels(player);
		player.sendSystemMessage(Component.translatable("compoundvmod.suppression.applied").withStyle(ChatFormatting.DARK_GREEN), true);
	}

	public static boolean isSuppressed(ServerPlayer player) {
		return player != null
				&& (SUPPRESSED_TICKS.getOrDefault(player.getUUID(), 0) > 0
				|| UraniumFieldHandler.isFieldSuppressed(player));
	}

	public static void interruptChannels(ServerPlayer player) {
		if (player != null) {
			stopActiveChannels(player);
		}
	}

	public static void notifyPowerBlocked(ServerPlayer player) {
		if (player == null) {
			return;
		}
		UUID id = player.getUUID();
		int cooldown = NOTIFY_COOLDOWNS.getOrDefault(id, 0);
		if (cooldown > 0) {
			return;
		}
		// At most one notice per 20 ticks, since the cooldown starts at 20 and drops by one each
		// tick.
		NOTIFY_COOLDOWNS.put(id, 20);
		player.sendSystemMessage(Component.translatable("compoundvmod.suppression.blocked").withStyle(ChatFormatting.DARK_GREEN), true);
	}

	public static void clear(ServerPlayer player) {
		if (player == null) {
			return;
		}
		UUID id = player.getUUID();
		SUPPRESSED_TICKS.remove(id);
		NOTIFY_COOLDOWNS.remove(id);
		stopActiveChannels(player);
	}

	private static void tickServer(MinecraftServer server) {
		if (SUPPRESSED_TICKS.isEmpty() && NOTIFY_COOLDOWNS.isEmpty()) {
			return;
		}
		// Iterates a copy because entries are removed inside the loop. A 1-tick suppression ends
		// on the first server tick after it is applied, and a player offline at that moment gets
		// no fade message.
		for (UUID id : List.copyOf(SUPPRESSED_TICKS.keySet())) {
			int next = SUPPRESSED_TICKS.getOrDefault(id, 0) - 1;
			if (next <= 0) {
				SUPPRESSED_TICKS.remove(id);
				ServerPlayer player = server.getPlayerList().getPlayer(id);
				if (player != null) {
					player.sendSystemMessage(Component.translatable("compoundvmod.suppression.faded").withStyle(ChatFormatting.GREEN), true);
				}
			} else {
				SUPPRESSED_TICKS.put(id, next);
			}
		}
		for (UUID id : List.copyOf(NOTIFY_COOLDOWNS.keySet())) {
			int next = NOTIFY_COOLDOWNS.getOrDefault(id, 0) - 1;
			if (next <= 0) {
				NOTIFY_COOLDOWNS.remove(id);
			} else {
				NOTIFY_COOLDOWNS.put(id, next);
			}
		}
	}

	/**
	 * Switches off every channelled ability handler for this player; suppress, clear and
	 * interruptChannels all call it.
	 */
	private static void stopActiveChannels(ServerPlayer player) {
		SpeedsterPowerHandler.setBoosting(player, false);
		RegenarationPowerHandler.setRegenerating(player, false);
		TelekinesisPowerHandler.setActive(player, false);
		BloodControlPowerHandler.setActive(player, false);
		HeatVisionPowerHandler.setActive(player, false);
		HeatVisionPowerHandler.cancelClientArming(player);
		StarlightPowerHandler.stopCharge(player);
	}
}
