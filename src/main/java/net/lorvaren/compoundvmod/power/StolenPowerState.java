package net.lorvaren.compoundvmod.power;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.entity.event.v1.effect.ServerMobEffectEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Server-side record of which V power each thief is temporarily holding, keyed by
 * player UUID.
 *
 * <p>While a stolen power is held whose {@link StolenPowerOverrides} entry suppresses
 * onboarding penalties, ambient {@link #ONBOARDING_PENALTIES} effects are blocked at
 * {@link ServerMobEffectEvents#ALLOW_ADD}. Every other effect add is unaffected.</p>
 */
public final class StolenPowerState {
  /**
   * How a player holds a given effect. Resolved by {@link #kindOf}.
   */
  public enum Kind {
    /** The player does not have the effect. */
    NONE,
    /** The effect has an infinite duration. */
    PERMANENT,
    /** The effect has a finite duration. */
    TEMP_V,
    /** The effect is the player's currently stolen power. */
    STOLEN_TEMP
  }

  /** thief UUID -> the single stolen V power effect id (path, no namespace). */
  private static final Map<UUID, String> STOLEN = new ConcurrentHashMap<>();

  private StolenPowerState() {}

  /** Wires the onboarding-penalty guard and the disconnect / respawn / shutdown cleanup. */
  public static void register() {
    // Only ambient penalty effects on server players are vetoed; any non-ambient add of the same
    // effect, or any add on a non-player, passes through.
    ServerMobEffectEvents.ALLOW_ADD.register((effectInstance, entity, context) -> {
      if (!(entity instanceof ServerPlayer player)) {
        return true;
      }
      if (!effectInstance.isAmbient()) {
        return true;
      }
      if (!ONBOARDING_PENALTIES.contains(effectInstance.getEffect())) {
        return true;
      }
      // A marker whose id no longer matches a registered V power resolves to null here, so the add
      // is allowed.
      Holder<MobEffect> stolen = stolenPower(player);
      if (stolen == null) {
        return true;
      }
      return !StolenPowerOverrides.forEffect(stolen).suppressOnboardingPenalties();
    });

    // The player may already be gone from the handler at disconnect, so the UUID overload is used
    // after a null check.
    ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
      if (handler.getPlayer() != null) {
        end(handler.getPlayer().getUUID());
      }
    });
    // Both the old and new player objects are cleared because a respawn can hand over a fresh
    // player instance with the same UUID.
    ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
      end(oldPlayer);
      end(newPlayer);
    });
    // Drop every marker when the server stops.
    ServerLifecycleEvents.SERVER_STOPPED.register(server -> clearAll());
  }

  /**
   * Ambient effects blocked while a stolen power that suppresses onboarding
   * penalties is held.
   */
  private static final Set<Holder<MobEffect>> ONBOARDING_PENALTIES = Set.of(
      MobEffects.MINING_FATIGUE, MobEffects.WEAKNESS, MobEffects.UNLUCK);

  /** Marks {@code thief} as temporarily holding {@code effect} (a V power). */
  public static void begin(ServerPlayer thief, Holder<MobEffect> effect) {
    // An unregistered effect yields an empty id and is never recorded, so stolenPower never has to
    // match an empty string.
    String id = idOf(effect);
    if (thief == null || id.isEmpty()) {
      return;
    }
    // Each thief holds at most one stolen power; a second begin replaces the first.
    STOLEN.put(thief.getUUID(), id);
  }

  /** Clears any stolen power marker for {@code thief}. */
  public static void end(ServerPlayer thief) {
    if (thief != null) {
      STOLEN.remove(thief.getUUID());
    }
  }

  /** Clears any stolen power marker for the thief by UUID (disconnect path). */
  public static void end(UUID thiefId) {
    if (thiefId != null) {
      STOLEN.remove(thiefId);
    }
  }

  /** True if {@code thief} is currently temporarily holding any stolen power. */
  public static boolean hasStolenPower(ServerPlayer thief) {
    return thief != null && STOLEN.containsKey(thief.getUUID());
  }

  /** The currently stolen V power effect, or {@code null} if none / not on a V. */
  public static Holder<MobEffect> stolenPower(ServerPlayer thief) {
    if (thief == null) {
      return null;
    }
    String id = STOLEN.get(thief.getUUID());
    if (id == null) {
      return null;
    }
    // Linear search over the V power list; an id with no matching holder returns null even while
    // hasStolenPower stays true.
    for (Holder<MobEffect> effect : ModEffects.vPowerEffects()) {
      if (id.equals(idOf(effect))) {
        return effect;
      }
    }
    return null;
  }

  /** The raw stolen effect id (registry path), or empty if none. */
  public static String stolenPowerId(ServerPlayer thief) {
    if (thief == null) {
      return "";
    }
    String id = STOLEN.get(thief.getUUID());
    return id == null ? "" : id;
  }

  /**
   * True when {@code effect} is the power currently marked as stolen by {@code thief}.
   */
  public static boolean isStolen(ServerPlayer thief, Holder<MobEffect> effect) {
    if (thief == null || effect == null) {
      return false;
    }
    String id = STOLEN.get(thief.getUUID());
    return id != null && id.equals(idOf(effect));
  }

  /**
   * Classifies the player's relationship to {@code effect}: whether it is the power they
   * stole, a permanent power, a temporary power, or nothing at all. A {@code null} player
   * or effect, or an effect the player does not have, gives {@link Kind#NONE}.
   */
  public static Kind kindOf(ServerPlayer player, Holder<MobEffect> effect) {
    if (player == null || effect == null) {
      return Kind.NONE;
    }
    // The stolen check comes before the effect lookup, so a stolen power reports STOLEN_TEMP even
    // if the player has no instance of it.
    if (isStolen(player, effect)) {
      return Kind.STOLEN_TEMP;
    }
    MobEffectInstance instance = player.getEffect(effect);
    if (instance == null) {
      return Kind.NONE;
    }
    // Only an infinite duration counts as permanent; any finite timer, however long, is TEMP_V.
    return instance.isInfiniteDuration() ? Kind.PERMANENT : Kind.TEMP_V;
  }

  /** Clears every marker. */
  public static void clearAll() {
    STOLEN.clear();
  }

  private static String idOf(Holder<MobEffect> effect) {
    if (effect == null) {
      return "";
    }
    // Only the path is kept, so two namespaces with the same path would compare equal.
    Identifier id = BuiltInRegistries.MOB_EFFECT.getKey(effect.value());
    return id == null ? "" : id.getPath();
  }
}
