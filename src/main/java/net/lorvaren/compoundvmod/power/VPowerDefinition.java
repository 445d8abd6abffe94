/*
 * Holds one V power's immutable definition: an id, at most one weighted entry per VPowerPool,
 * optional mutation announcement data and an optional overclock option. Definitions are made only
 * through Builder, whose methods add parts and reject duplicates, and whose build call runs the
 * constructor's cross-field checks. Pool entries and overclock options carry a GrantAction, and
 * their grant methods forward to it, so callers can apply a power without knowing how it is
 * granted.
 */
package net.lorvaren.compoundvmod.power;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;

/** Complete data for one V power's pool placements and overclock option. */
public final class VPowerDefinition {
  /** Grants the power to a player. */
  @FunctionalInterface
  public interface GrantAction {
    /**
     * Receives the player being given the power; PoolEntry.grant and OverclockOption.grant pass
     * their argument straight through.
     */
    void grant(ServerPlayer player);
  }

  /** One weighted entry in a pool. */
  public record PoolEntry(int weight, Holder<MobEffect> effect, GrantAction grantAction) {
    /**
     * Rejects a zero or negative weight, because a weighted roll needs every entry to add a
     * positive share to the pool total.
     */
    public PoolEntry {
      if (weight <= 0) throw new IllegalArgumentException("V power pool weight must be positive");
      Objects.requireNonNull(effect, "effect");
      Objects.requireNonNull(grantAction, "grantAction");
    }

    public void grant(ServerPlayer player) {
      grantAction.grant(player);
    }
  }

  /**
   * Announcement metadata for a mutation entry.
   * A definition with a mutation entry but without this record is rejected.
   */
  public record MutationAnnouncement(String key, boolean hasGuide) {
    public MutationAnnouncement {
      if (key == null || key.isBlank()) {
        throw new IllegalArgumentException("Mutation announcement key cannot be blank");
      }
    }
  }

  /** Overclock conversion from a base effect to its upgraded effect. */
  public record OverclockOption(
      Holder<MobEffect> baseEffect,
      Holder<MobEffect> upgradedEffect,
      GrantAction grantAction
  ) {
    public OverclockOption {
      Objects.requireNonNull(baseEffect, "baseEffect");
      Objects.requireNonNull(upgradedEffect, "upgradedEffect");
      Objects.requireNonNull(grantAction, "grantAction");
      // This check compares the two holders by reference identity.
      if (baseEffect == upgradedEffect) {
        throw new IllegalArgumentException("Overclock result must differ from its base effect");
      }
    }

    public void grant(ServerPlayer player) {
      grantAction.grant(player);
    }
  }

  private final String id;
  private final Map<VPowerPool, PoolEntry> poolEntries;
  private final MutationAnnouncement mutationAnnouncement;
  private final OverclockOption overclockOption;

  private VPowerDefinition(Builder builder) {
    this.id = builder.id;
    // Copied into a new EnumMap and wrapped, so later builder calls cannot alter a built
    // definition, and iteration follows the enum's declaration order.
    this.poolEntries = Collections.unmodifiableMap(new EnumMap<>(builder.poolEntries));
    this.mutationAnnouncement = builder.mutationAnnouncement;
    this.overclockOption = builder.overclockOption;

    // A definition must be usable somewhere: it needs at least one pool entry or an overclock
    // option.
    if (poolEntries.isEmpty() && overclockOption == null) {
      throw new IllegalStateException(
          "V power definition must belong to a pool or define an overclock: " + id);
    }
    // A mutation entry and its announcement must be present together; calling inPool with MUTATION
    // directly leaves the announcement null, so build rejects it here.
    if (poolEntries.containsKey(VPowerPool.MUTATION) != (mutationAnnouncement != null)) {
      throw new IllegalStateException(
          "Mutation pool entries require mutation announcement metadata: " + id);
    }
  }

  public static Builder builder(String id) {
    return new Builder(id);
  }

  public String id() {
    return id;
  }

  public Map<VPowerPool, PoolEntry> poolEntries() {
    return poolEntries;
  }

  public Optional<PoolEntry> poolEntry(VPowerPool pool) {
    return Optional.ofNullable(poolEntries.get(pool));
  }

  public Optional<MutationAnnouncement> mutationAnnouncement() {
    return Optional.ofNullable(mutationAnnouncement);
  }

  public Optional<OverclockOption> overclockOption() {
    return Optional.ofNullable(overclockOption);
  }

  public boolean isEligibleFor(VPowerPool pool) {
    return poolEntries.containsKey(pool);
  }

  public boolean isOverclockEligible() {
    return overclockOption != null;
  }

  public static final class Builder {
    private final String id;
    private final EnumMap<VPowerPool, PoolEntry> poolEntries =
        new EnumMap<>(VPowerPool.class);
    private MutationAnnouncement mutationAnnouncement;
    private OverclockOption overclockOption;

    private Builder(String id) {
      if (id == null || id.isBlank()) {
        throw new IllegalArgumentException("V power id cannot be blank");
      }
      this.id = id;
    }

    public Builder inPool(
        VPowerPool pool,
        int weight,
        Holder<MobEffect> effect,
        GrantAction grantAction
    ) {
      Objects.requireNonNull(pool, "pool");
      // The PoolEntry is constructed first, so its own validation runs before the duplicate check;
      // putIfAbsent keeps the first entry, and a second entry for the same pool throws instead of
      // replacing it.
      PoolEntry previous = poolEntries.putIfAbsent(
          pool, new PoolEntry(weight, effect, grantAction));
      if (previous != null) {
        throw new IllegalStateException("Duplicate " + pool + " entry for V power " + id);
      }
      return this;
    }

    public Builder compoundV(int weight, Holder<MobEffect> effect, GrantAction grantAction) {
      return inPool(VPowerPool.COMPOUND_V, weight, effect, grantAction);
    }

    public Builder tempV(int weight, Holder<MobEffect> effect, GrantAction grantAction) {
      return inPool(VPowerPool.TEMP_V, weight, effect, grantAction);
    }

    /** Adds a mutation entry together with its announcement metadata. */
    public Builder mutation(
        int weight,
        Holder<MobEffect> effect,
        String announcementKey,
        boolean hasGuide,
        GrantAction grantAction
    ) {
      // inPool runs first, so a duplicate mutation throws before the announcement is touched; a
      // blank key throws only after the entry is stored, leaving the builder with an entry and no
      // announcement.
      inPool(VPowerPool.MUTATION, weight, effect, grantAction);
      mutationAnnouncement = new MutationAnnouncement(announcementKey, hasGuide);
      return this;
    }

    public Builder legendary(int weight, Holder<MobEffect> effect, GrantAction grantAction) {
      return inPool(VPowerPool.LEGENDARY, weight, effect, grantAction);
    }

    public Builder overclock(
        Holder<MobEffect> baseEffect,
        Holder<MobEffect> upgradedEffect,
        GrantAction grantAction
    ) {
      // Only one overclock option is allowed; a second call throws instead of overwriting the
      // first.
      if (overclockOption != null) {
        throw new IllegalStateException("Duplicate overclock option for V power " + id);
      }
      overclockOption = new OverclockOption(baseEffect, upgradedEffect, grantAction);
      return this;
    }

    /**
     * Each call builds a new definition from the builder's current state, and the constructor
     * applies the cross-field checks.
     */
    public VPowerDefinition build() {
      return new VPowerDefinition(this);
    }
  }
}
