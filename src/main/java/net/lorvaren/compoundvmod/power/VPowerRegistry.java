/*
 * Keeps V power definitions by unique id in a LinkedHashMap, so listings and weighted rolls all
 * follow registration order. register rejects a second definition with the same id, and the
 * listing methods filter by pool eligibility or overclock eligibility and return copies.
 * totalWeight and tryRoll walk the definitions in the same way: the total sets the range of a
 * random cursor, and tryRoll then subtracts entry weights until the cursor falls inside one entry.
 */
package net.lorvaren.compoundvmod.power;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.util.RandomSource;

/**
 * Registry of V power definitions in registration order. Every returned collection
 * is an immutable copy.
 */
public final class VPowerRegistry {
  /** Result of one weighted roll. */
  public record Selection(
      VPowerDefinition definition,
      VPowerDefinition.PoolEntry entry
  ) {
  }

  private final Map<String, VPowerDefinition> definitions = new LinkedHashMap<>();

  public VPowerDefinition register(VPowerDefinition definition) {
    Objects.requireNonNull(definition, "definition");
    VPowerDefinition previous = definitions.putIfAbsent(definition.id(), definition);
    if (previous != null) {
      throw new IllegalStateException("Duplicate V power definition: " + definition.id());
    }
    // Returns its argument, so a caller can register a definition and keep it in one expression.
    return definition;
  }

  public List<VPowerDefinition> definitions() {
    return List.copyOf(definitions.values());
  }

  public Optional<VPowerDefinition> definition(String id) {
    return Optional.ofNullable(definitions.get(Objects.requireNonNull(id, "id")));
  }

  public List<VPowerDefinition> definitions(VPowerPool pool) {
    Objects.requireNonNull(pool, "pool");
    List<VPowerDefinition> result = new ArrayList<>();
    for (VPowerDefinition definition : definitions.values()) {
      if (definition.isEligibleFor(pool)) {
        result.add(definition);
      }
    }
    return List.copyOf(result);
  }

  public List<VPowerDefinition> overclockableDefinitions() {
    List<VPowerDefinition> result = new ArrayList<>();
    for (VPowerDefinition definition : definitions.values()) {
      if (definition.isOverclockEligible()) {
        result.add(definition);
      }
    }
    return List.copyOf(result);
  }

  public int totalWeight(VPowerPool pool) {
    return totalWeight(pool, definition -> true);
  }

  public int totalWeight(VPowerPool pool, Predicate<VPowerDefinition> filter) {
    Objects.requireNonNull(pool, "pool");
    Objects.requireNonNull(filter, "filter");
    int total = 0;
    for (VPowerDefinition definition : definitions.values()) {
      if (!filter.test(definition)) continue;
      VPowerDefinition.PoolEntry entry = definition.poolEntry(pool).orElse(null);
      if (entry != null) {
        // addExact throws ArithmeticException instead of wrapping around when the summed weights
        // exceed Integer.MAX_VALUE.
        total = Math.addExact(total, entry.weight());
      }
    }
    return total;
  }

  /**
   * Unlike tryRoll, this treats an empty or zero-weight pool as an error.
   */
  public Selection roll(VPowerPool pool, RandomSource random) {
    return tryRoll(pool, random, definition -> true)
        .orElseThrow(() -> new IllegalStateException(
            "Cannot roll empty V power pool: " + pool));
  }

  /**
   * Weighted roll over the pool entries whose definitions pass the filter, walked with
   * one cursor in registration order. Empty when the filtered pool has no weight.
   */
  public Optional<Selection> tryRoll(
      VPowerPool pool,
      RandomSource random,
      Predicate<VPowerDefinition> filter
  ) {
    Objects.requireNonNull(pool, "pool");
    Objects.requireNonNull(random, "random");
    Objects.requireNonNull(filter, "filter");

    int totalWeight = totalWeight(pool, filter);
    if (totalWeight <= 0) {
      return Optional.empty();
    }
    // With weights 5, 3 and 2 the total is 10; a cursor of 6 passes the first entry (6 ≥ 5, so the
    // cursor becomes 1) and selects the second (1 < 3).
    int cursor = random.nextInt(totalWeight);
    for (VPowerDefinition definition : definitions.values()) {
      if (!filter.test(definition)) continue;
      VPowerDefinition.PoolEntry entry = definition.poolEntry(pool).orElse(null);
      if (entry == null) continue;
      if (cursor < entry.weight()) {
        return Optional.of(new Selection(definition, entry));
      }
      cursor -= entry.weight();
    }
    // Reachable only if the filter's answers or the definitions change between totalWeight and
    // this walk, since the cursor starts below the total and the walk subtracts the same weights.
    throw new IllegalStateException("Filtered V power roll escaped its pool: " + pool);
  }
}
