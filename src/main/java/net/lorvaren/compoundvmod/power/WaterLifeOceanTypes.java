/*
 * Sorts entities by exact EntityType into fixed sets of ocean hostiles, protected ocean animals,
 * fish and rideable mounts, and each check looks up entity.getType() in one or more of those sets.
 */
package net.lorvaren.compoundvmod.power;

import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;

final class WaterLifeOceanTypes {
  private static final Set<EntityType<?>> OCEAN_HOSTILES = Set.of(
      EntityTypes.DROWNED,
      EntityTypes.GUARDIAN,
      EntityTypes.ELDER_GUARDIAN);

  /**
   * Dolphin and nautilus also appear in RIDEABLE_OCEAN_MOUNTS.
   */
  private static final Set<EntityType<?>> PROTECTED_OCEAN_ANIMALS = Set.of(
      EntityTypes.DOLPHIN,
      EntityTypes.NAUTILUS,
      EntityTypes.TURTLE,
      EntityTypes.AXOLOTL,
      EntityTypes.SQUID,
      EntityTypes.GLOW_SQUID,
      EntityTypes.TADPOLE);

  private static final Set<EntityType<?>> FISH = Set.of(
      EntityTypes.COD,
      EntityTypes.SALMON,
      EntityTypes.PUFFERFISH,
      EntityTypes.TROPICAL_FISH);

  // Rideable ocean mounts; a subset of the protected animals.
  private static final Set<EntityType<?>> RIDEABLE_OCEAN_MOUNTS = Set.of(
      EntityTypes.DOLPHIN,
      EntityTypes.NAUTILUS);

  private WaterLifeOceanTypes() {
  }

  /**
   * Unlike isRideableOceanMount, this and the other checks call getType on the argument without a
   * null check.
   */
  static boolean isOceanHostile(Entity entity) {
    return OCEAN_HOSTILES.contains(entity.getType());
  }

  /** A guardian or elder guardian. */
  static boolean isMonumentGuardian(Entity entity) {
    EntityType<?> type = entity.getType();
    // Matches the two guardian types in OCEAN_HOSTILES and leaves out drowned.
    return type == EntityTypes.GUARDIAN || type == EntityTypes.ELDER_GUARDIAN;
  }

  static boolean isProtectedOceanAnimal(Entity entity) {
    return PROTECTED_OCEAN_ANIMALS.contains(entity.getType());
  }

  static boolean isFish(Entity entity) {
    return FISH.contains(entity.getType());
  }

  /** Any fish, protected ocean animal or ocean hostile. */
  static boolean isOceanCreature(Entity entity) {
    EntityType<?> type = entity.getType();
    // A type found in any of the three sets counts as an ocean creature; rideable mounts are
    // included because both are protected animals.
    return FISH.contains(type)
        || PROTECTED_OCEAN_ANIMALS.contains(type)
        || OCEAN_HOSTILES.contains(type);
  }

  /** A rideable ocean mount (dolphin or nautilus); false for {@code null}. */
  static boolean isRideableOceanMount(Entity entity) {
    return entity != null && RIDEABLE_OCEAN_MOUNTS.contains(entity.getType());
  }
}
