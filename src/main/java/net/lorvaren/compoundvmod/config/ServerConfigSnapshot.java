/*
 * Holds one immutable set of server settings, writes it to JSON with Gson, and reads it back with
 * validation that falls back to defaults. The compact constructor copies the module map and
 * normalizes both rarity strings. tryFromJson() rejects any snapshot that breaks its range rules.
 * value() renders each setting as display text under the ids that ServerSettingCatalog lists.
 */
package net.lorvaren.compoundvmod.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Immutable server configuration state with JSON serialization.
 */
public record ServerConfigSnapshot(
        int schemaVersion,
        String contentProfile,
        Map<String, Boolean> modules,
        String balancePreset,
        float damageMultiplier,
        float cooldownMultiplier,
        float resourceCostMultiplier,
        float environmentalDamageMultiplier,
        boolean progressionEnabled,
        int maxLevel,
        String compoundVRarity,
        String tempVRarity,
        boolean worldGenerationEnabled,
        boolean cultGrovesEnabled,
        boolean keepPowersAfterDeath,
        boolean powersAffectPlayers,
        boolean friendlyFire,
        boolean uraniumFieldEnabled,
        String networkBudget,
        String heatVisionMining,
        boolean heatVisionTransmutation,
        float heatVisionDamageMultiplier,
        int bloodHungerDrainIntervalTicks,
        int redThreadActivationCost,
        int redThreadDurationSeconds,
        int redThreadBaseHostCap,
        int spreadingHostCap,
        boolean experimentalLimbSystem) {
    /**
     * HTML escaping is off, so characters such as < > & = are written literally rather than as
     * unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public ServerConfigSnapshot {
        // Copies into an immutable map, which does not keep insertion order and throws
        // NullPointerException on a null key or value.
        modules = Map.copyOf(new LinkedHashMap<>(modules));
        // Rarity strings are normalized through AcquisitionRarity, with ULTRA_RARE as the fallback
        // for Compound V and RARE for Temp V.
        compoundVRarity = AcquisitionRarity.parse(compoundVRarity, AcquisitionRarity.ULTRA_RARE).serializedName();
        tempVRarity = AcquisitionRarity.parse(tempVRarity, AcquisitionRarity.RARE).serializedName();
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    /**
     * Never fails: rejected or unreadable JSON yields defaults().
     */
    public static ServerConfigSnapshot fromJson(String json) {
        return tryFromJson(json).orElseGet(ServerConfigSnapshot::defaults);
    }

    /**
     * Returns empty for parse errors and for null, which Gson returns for empty input. Required:
     * schemaVersion above 0, maxLevel at least 4, every catalog module id present (extra ids
     * allowed), multipliers finite within 0 to 8. Hunger interval must be at least 20 ticks, Red
     * Thread cost at least 0 and duration at least 5 seconds. Base host cap must be at least 1 and
     * spreading cap at least that base, so base 3 with spreading 2 fails.
     */
    public static Optional<ServerConfigSnapshot> tryFromJson(String json) {
        try {
            ServerConfigSnapshot snapshot = GSON.fromJson(json, ServerConfigSnapshot.class);
            if (snapshot == null
                    || snapshot.modules() == null
                    || snapshot.schemaVersion() <= 0
                    || snapshot.contentProfile() == null
                    || snapshot.balancePreset() == null
                    || snapshot.networkBudget() == null
                    || snapshot.maxLevel() < 4
                    || !snapshot.modules().keySet().containsAll(ContentModuleCatalog.defaults().keySet())
                    || !validMultiplier(snapshot.damageMultiplier())
                    || !validMultiplier(snapshot.cooldownMultiplier())
                    || !validMultiplier(snapshot.resourceCostMultiplier())
                    || !validMultiplier(snapshot.environmentalDamageMultiplier())
                    || snapshot.heatVisionMining() == null
                    || !validMultiplier(snapshot.heatVisionDamageMultiplier())
                    || snapshot.bloodHungerDrainIntervalTicks() < 20
                    || snapshot.redThreadActivationCost() < 0
                    || snapshot.redThreadDurationSeconds() < 5
                    || snapshot.redThreadBaseHostCap() < 1
                    || snapshot.spreadingHostCap() < snapshot.redThreadBaseHostCap()) {
                // Thrown only to reach the catch below, which turns every failure into
                // Optional.empty().
                throw new JsonSyntaxException("empty snapshot");
            }
            return Optional.of(snapshot);
        } catch (RuntimeException exception) {
            return Optional.empty();
        }
    }

    public static ServerConfigSnapshot defaults() {
        return new ModConfig().snapshot();
    }

    /**
     * An id missing from the map counts as enabled. Snapshots from tryFromJson() hold every
     * catalog id, so this default only applies to other ids.
     */
    public boolean moduleEnabled(String id) {
        return modules.getOrDefault(id, true);
    }

    /**
     * Renders a setting for display. The cases match the ids in ServerSettingCatalog, an unmatched
     * id gives "?", and an interval of 40 gives "40 ticks".
     */
    public String value(String id) {
        return switch (id) {
            case "gameplay.progression" -> booleanText(progressionEnabled);
            case "gameplay.experimental_limbs" -> booleanText(experimentalLimbSystem);
            case "gameplay.max_level" -> Integer.toString(maxLevel);
            case "gameplay.compound_v_rarity" -> compoundVRarity;
            case "gameplay.temp_v_rarity" -> tempVRarity;
            case "world.generation" -> booleanText(worldGenerationEnabled);
            case "world.cult_groves" -> booleanText(cultGrovesEnabled);
            case "gameplay.keep_powers_after_death" -> booleanText(keepPowersAfterDeath);
            case "pvp.powers_affect_players" -> booleanText(powersAffectPlayers);
            case "pvp.friendly_fire" -> booleanText(friendlyFire);
            case "balance.preset" -> balancePreset;
            case "balance.damage" -> percent(damageMultiplier);
            case "balance.cooldown" -> percent(cooldownMultiplier);
            case "balance.resource_cost" -> percent(resourceCostMultiplier);
            case "balance.environmental_damage" -> percent(environmentalDamageMultiplier);
            case "advanced.uranium_field" -> booleanText(uraniumFieldEnabled);
            case "advanced.network_budget" -> networkBudget;
            case "heat_vision.mining" -> heatVisionMining;
            case "heat_vision.transmutation" -> booleanText(heatVisionTransmutation);
            case "heat_vision.beam_damage" -> percent(heatVisionDamageMultiplier);
            case "blood.hunger_interval" -> bloodHungerDrainIntervalTicks + " ticks";
            case "blood.red_thread_cost" -> Integer.toString(redThreadActivationCost);
            case "blood.red_thread_duration" -> redThreadDurationSeconds + "s";
            case "blood.red_thread_host_cap" -> Integer.toString(redThreadBaseHostCap);
            case "blood.spreading_host_cap" -> Integer.toString(spreadingHostCap);
            default -> "?";
        };
    }

    private static String booleanText(boolean value) {
        return value ? "enabled" : "disabled";
    }

    /**
     * Rounds to a whole percent: 1.25 gives "125%" and 0.333 gives "33%".
     */
    private static String percent(float value) {
        return Math.round(value * 100.0F) + "%";
    }

    /**
     * Rejects NaN and infinities, while 0 and 8 themselves pass.
     */
    private static boolean validMultiplier(float value) {
        return Float.isFinite(value) && value >= 0.0F && value <= 8.0F;
    }
}
