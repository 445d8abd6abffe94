/*
 * Detects whether players who hold a Compound V power are standing within 25 blocks of an enriched
 * uranium socket, and marks them as field-suppressed when they are. On each level tick it walks
 * that level's players and counts down their warning cooldowns. On a staggered 10-tick cadence it
 * then computes a tier, first from a cached socket position and otherwise from a rate-limited
 * sphere scan. A change in tier is sent to the client as a sync payload, and while the tier is
 * positive a throttled chat warning is shown and PowerSuppressionHandler interrupts channels. Four
 * UUID-keyed maps hold this state: clear removes a player from all of them on disconnect and
 * respawn, and getTier and isFieldSuppressed read it.
 */
package net.lorvaren.compoundvmod.power;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.block.ModBlocks;
import net.lorvaren.compoundvmod.config.ModConfig;
import net.lorvaren.compoundvmod.network.UraniumFieldSyncPayload;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Tracks proximity to enriched uranium sockets and applies field tiers.
 *
 * Players holding any Compound V power (outside creative and spectator) are checked
 * periodically for a socket within range. While one is in range the field tier is
 * synced to the client, a warning is shown and power channels are interrupted.
 */
public final class UraniumFieldHandler {
  /** Ticks between per-player field rechecks. */
  private static final int SCAN_INTERVAL_TICKS = 10;

  /** Block radius searched for an enriched uranium socket. */
  private static final int SUPPRESSION_RADIUS = 25;
  /** Tier reported while a socket is in range. */
  private static final int SUPPRESSION_TIER = 4;
  /**
   * Ticks before a warning repeats at an unchanged tier; tickDown counts it down by one on each
   * level tick.
   */
  private static final int MESSAGE_INTERVAL_TICKS = 600;
  /**
   * Minimum game ticks between full sphere scans for one player, so a player with no socket nearby
   * pays the scan cost at most once every 40 ticks.
   */
  private static final int FULL_SCAN_INTERVAL_TICKS = 40;

  /**
   * Current positive tier for each player; a missing entry reads as 0.
   */
  private static final Map<UUID, Integer> FIELD_TIERS = new HashMap<>();
  private static final Map<UUID, Integer> MESSAGE_COOLDOWNS = new HashMap<>();
  /**
   * Last socket found for a player, which computeTier rechecks cheaply before any full scan.
   */
  private static final Map<UUID, BlockPos> ACTIVE_SOCKETS = new HashMap<>();
  /**
   * Game time before which computeTier skips the full scan for that player and returns 0.
   */
  private static final Map<UUID, Long> NEXT_FULL_SCAN = new HashMap<>();

  private UraniumFieldHandler() {}

  public static void register() {
    ServerTickEvents.END_LEVEL_TICK.register(UraniumFieldHandler::tickLevel);
    ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clear(handler.player));
    ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
      clear(oldPlayer);
      clear(newPlayer);
    });
  }

  public static int getTier(ServerPlayer player) {
    return player == null ? 0 : FIELD_TIERS.getOrDefault(player.getUUID(), 0);
  }

  public static boolean isFieldSuppressed(ServerPlayer player) {
    if (player == null) {
      return false;
    }
    // computeTier only ever returns 0 or SUPPRESSION_TIER, so this is true exactly when a socket
    // was found at the player's last recheck.
    return FIELD_TIERS.getOrDefault(player.getUUID(), 0) >= SUPPRESSION_TIER;
  }

  public static void clear(ServerPlayer player) {
    if (player == null) {
      return;
    }
    UUID id = player.getUUID();
    FIELD_TIERS.remove(id);
    MESSAGE_COOLDOWNS.remove(id);
    ACTIVE_SOCKETS.remove(id);
    NEXT_FULL_SCAN.remove(id);
  }

  private static void tickLevel(ServerLevel level) {
    if (!ModConfig.get().uraniumFieldEnabled()) {
      return;
    }
    for (ServerPlayer player : level.players()) {
      UUID id = player.getUUID();
      tickDown(MESSAGE_COOLDOWNS, id);
      // The low four bits of the UUID hash (0 to 15) shift each player's phase so that rechecks
      // spread across ticks; at game time 100, a player with offset 3 is skipped (103 % 10 = 3)
      // while a player with offset 10 is checked.
      if ((level.getGameTime() + (id.hashCode() & 0xF)) % SCAN_INTERVAL_TICKS != 0) {
        continue;
      }
      // Creative, spectator and powerless players lose any stored tier, and clearField tells the
      // client only if a tier was actually stored.
      if (player.isCreative()
          || player.isSpectator()
          || !ModPowers.hasAnyCompoundVPower(player)) {
        clearField(player, id);
        continue;
      }
      int tier = computeTier(level, player.blockPosition(), id);
      int previous = FIELD_TIERS.getOrDefault(id, 0);
      if (tier <= 0) {
        FIELD_TIERS.remove(id);
      } else {
        FIELD_TIERS.put(id, tier);
      }
      // The client is synced only when the tier changes; this class always passes 0 for the
      // flicker ticks.
      if (tier != previous) {
        sync(player, tier, 0);
      }
      if (tier > 0) {
        // Passing tier > previous lets a rise from 0 to 4 bypass the cooldown, so the first
        // warning appears at once.
        sendWarning(player, id, tier, tier > previous);
        PowerSuppressionHandler.interruptChannels(player);
      }
    }
  }

  /**
   * Rechecks a cached socket first; otherwise runs a spherical neighbourhood scan,
   * at most once per {@link #FULL_SCAN_INTERVAL_TICKS} for each player.
   */
  private static int computeTier(ServerLevel level, BlockPos center, UUID playerId) {
    int radiusSq = SUPPRESSION_RADIUS * SUPPRESSION_RADIUS;
    BlockPos known = ACTIVE_SOCKETS.get(playerId);
    if (known != null) {
      // The cached socket still counts if it is within the radius, its position is loaded and the
      // block is still a socket; otherwise the cache is dropped and a full scan may run.
      if (known.distSqr(center) <= radiusSq
          && level.isLoaded(known)
          && level.getBlockState(known).is(ModBlocks.ENRICHED_URANIUM_SOCKET)) {
        return SUPPRESSION_TIER;
      }
      ACTIVE_SOCKETS.remove(playerId);
    }

    long now = level.getGameTime();
    Long nextScan = NEXT_FULL_SCAN.get(playerId);
    // Until the scan timer expires, a player without a valid cached socket reads as tier 0, even
    // if a socket has just been placed nearby.
    if (nextScan != null && now < nextScan) {
      return 0;
    }
    // The timer is set before the scan runs, so it applies whether or not a socket is found.
    NEXT_FULL_SCAN.put(playerId, now + FULL_SCAN_INTERVAL_TICKS);

    BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    // Walks the 51×51×51 cube around the player, skips offsets outside the radius-25 sphere, and
    // returns the first loaded socket in x, then y, then z order.
    for (int x = -SUPPRESSION_RADIUS; x <= SUPPRESSION_RADIUS; x++) {
      for (int y = -SUPPRESSION_RADIUS; y <= SUPPRESSION_RADIUS; y++) {
        for (int z = -SUPPRESSION_RADIUS; z <= SUPPRESSION_RADIUS; z++) {
          if (x * x + y * y + z * z > radiusSq) {
            continue;
          }
          cursor.setWithOffset(center, x, y, z);
          if (level.isLoaded(cursor)
              && level.getBlockState(cursor).is(ModBlocks.ENRICHED_URANIUM_SOCKET)) {
            // immutable() is needed because the mutable cursor keeps moving with later
            // setWithOffset calls.
            ACTIVE_SOCKETS.put(playerId, cursor.immutable());
            return SUPPRESSION_TIER;
          }
        }
      }
    }
    return 0;
  }

  private static void clearField(ServerPlayer player, UUID id) {
    if (FIELD_TIERS.remove(id) != null) {
      sync(player, 0, 0);
    }
  }

  private static void sync(ServerPlayer player, int tier, int flickerTicks) {
    if (ServerPlayNetworking.canSend(player, UraniumFieldSyncPayload.TYPE)) {
      ServerPlayNetworking.send(player, new UraniumFieldSyncPayload(tier, flickerTicks));
    }
  }

  /**
   * The translation key is built from the tier, so tier 4 uses the key ending in tier4.
   */
  private static void sendWarning(ServerPlayer player, UUID id, int tier, boolean escalated) {
    if (!escalated && MESSAGE_COOLDOWNS.getOrDefault(id, 0) > 0) {
      return;
    }
    MESSAGE_COOLDOWNS.put(id, MESSAGE_INTERVAL_TICKS);
    player.sendSystemMessage(Component.translatable("compoundvmod.uranium_field.tier" + tier)
        .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC), false);
  }

  /**
   * Decrements a countdown and removes the entry instead of storing 0, so the map holds only
   * positive values; 600 becomes 599, and 1 is removed.
   */
  private static void tickDown(Map<UUID, Integer> map, UUID id) {
    int value = map.getOrDefault(id, 0);
    if (value > 0) {
      if (value == 1) {
        map.remove(id);
      } else {
        map.put(id, value - 1);
      }
    }
  }
}
