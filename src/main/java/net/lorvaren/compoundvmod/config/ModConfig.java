/*
 * Keeps the server's gameplay settings in one lazily loaded shared instance, backed by a JSON file
 * in the Fabric config directory. load starts from field defaults, overlays whichever JSON
 * sections are present through applyFrom, bounds the result with sanitize, and rewrites the file
 * with a one-time backup when its schemaVersion is below CURRENT_SCHEMA. Commands and menus change
 * the shared instance through cycleSetting, setSettingFromString, the preset and reset methods,
 * and persist it with save. Gameplay code reads values through getters and the scale methods,
 * which clamp again and combine global multipliers with per-power overrides from the balance
 * section.
 */
package net.lorvaren.compoundvmod.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.lorvaren.compoundvmod.CompoundvMod;

/**
 * Server-authoritative gameplay configuration, stored in {@code config/compoundvmod/config.json}.
 */
public final class ModConfig {
    /**
     * On load, a file whose schemaVersion is below this (a missing one counts as 1) is copied to a
     * config.json.v<schema>.bak file and rewritten in the current layout; write and snapshot
     * always stamp this value.
     */
    public static final int CURRENT_SCHEMA = 7;

    /**
     * Pretty-printed output with HTML escaping turned off, so characters such as < and = are
     * written literally instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Volatile, so the unlocked read in get and the unlocked swap in reload become visible to
     * other threads as soon as they are assigned.
     */
    private static volatile ModConfig instance;

    private ContentProfile contentProfile = ContentProfile.FULL_COMPOUND_V;
    /**
     * Module flags keyed by catalog id and seeded with the catalog defaults. A missing key falls
     * back to that module's default in isModuleEnabled and write, and write emits modules in
     * catalog order rather than map order.
     */
    private final Map<String, Boolean> modules = new LinkedHashMap<>(ContentModuleCatalog.defaults());

    /**
     * Stored in seconds. The tick getters multiply by 20, so the default of 1200 seconds becomes
     * 24000 ticks.
     */
    private int tempVDurationSeconds = 1200;
    private int mutationStartDoses = 3;
    private int mutationForceDoses = 5;
    private int pureVChoiceSeconds = 20;
    private float pureVLegendaryChance = 0.30f;
    private int stolenPowerDurationSeconds = 45;
    /**
     * Stored raw and returned unchanged by their getters; only sanitize bounds them on load, for
     * example max strain into 10..1000 and crack capacity into 1..12.
     */
    private int vesselMaxStrain = 100;
    private int vesselStrainDrainPerSecond = 2;
    private int vesselStrainRegenPerSecond = 3;
    private int vesselEchoStrengthPercent = 55;
    private int vesselCrackCapacity = 5;
    private int vesselRecoverySeconds = 90;

    /**
     * These six multipliers are overwritten together by applyBalancePreset. Changing any one of
     * them through cycleSetting or setSettingFromString sets balancePreset to CUSTOM, and their
     * getters clamp reads to [0, 8].
     */
    private BalancePreset balancePreset = BalancePreset.DEFAULT;
    private float damageMultiplier = 1.0f;
    private float cooldownMultiplier = 1.0f;
    private float resourceCostMultiplier = 1.0f;
    private float flightSpeedMultiplier = 1.0f;
    private float knockbackMultiplier = 1.0f;
    private float environmentalDamageMultiplier = 1.0f;
    /**
     * Keyed by canonical power id and filled only from the balance.perPower JSON object. A power
     * without an entry gets the all-ones override built in powerBalance.
     */
    private final Map<String, PowerBalanceOverride> powerOverrides = new LinkedHashMap<>();

    private boolean uraniumFieldEnabled = true;

    private boolean progressionEnabled = true;
    private boolean experimentalLimbSystem = false;
    private int maxLevel = 4;
    private int xpPerKill = 10;
    private int xpPerPlayerKill = 50;
    /**
     * xpForNextLevel uses xpToLevel2 for level 1 and below, and a multiple of xpToLevel3 for each
     * higher level.
     */
    private int xpToLevel2 = 100;
    private int xpToLevel3 = 300;

    /**
     * These enum settings change through parse when loading, through next in cycleSetting, and
     * through requireEnum-checked parse in setSettingFromString.
     */
    private PowerAcquisitionMode acquisitionMode = PowerAcquisitionMode.DEFAULT_PROGRESSION;
    private AcquisitionRarity compoundVRarity = AcquisitionRarity.ULTRA_RARE;
    private AcquisitionRarity tempVRarity = AcquisitionRarity.RARE;
    private boolean vialAvailable = true;
    private boolean uniqueRewardDuplication = false;

    private boolean worldGenerationEnabled = true;
    private boolean cultGrovesEnabled = true;

    private boolean keepPowersAfterDeath = false;
    private boolean powersAffectPlayers = true;
    private boolean friendlyFire = true;
    private PowerGriefingMode griefingMode = PowerGriefingMode.FULL;
    private NetworkBudget networkBudget = NetworkBudget.NORMAL;
    private HeatVisionMining heatVisionMining = HeatVisionMining.NORMAL;
    private boolean heatVisionTransmutation = true;
    private float heatVisionDamageMultiplier = 1.0f;

    /**
     * sanitize and setSettingFromString clamp these to 20..1200 ticks, a cost of 0..100, 5..300
     * seconds, a base cap of 1..16 and a spreading cap of up to 32. cycleSetting steps them within
     * narrower loops.
     */
    private int bloodHungerDrainIntervalTicks = 200;
    private int redThreadActivationCost = 10;
    private int redThreadDurationSeconds = 30;
    private int redThreadBaseHostCap = 3;
    private int spreadingHostCap = 5;

    /**
     * Per-power tuning read from balance.perPower. In scaleDamage the general damage factor is
     * multiplied by either the player or the mob factor, and blockDestruction is carried through
     * load and write unchanged.
     */
    public record PowerBalanceOverride(
            float damageMultiplier,
            float playerDamageMultiplier,
            float mobDamageMultiplier,
            float cooldownMultiplier,
            float resourceCostMultiplier,
            float rangeMultiplier,
            boolean blockDestruction) {
        /**
         * Returns a copy with every multiplier passed through clampMultiplier, so NaN or infinity
         * becomes 1 and finite values land in [0, 8]. For example, 12 becomes 8 and -1 becomes 0.
         */
        public PowerBalanceOverride sanitized() {
            return new PowerBalanceOverride(
                    clampMultiplier(damageMultiplier),
                    clampMultiplier(playerDamageMultiplier),
                    clampMultiplier(mobDamageMultiplier),
                    clampMultiplier(cooldownMultiplier),
                    clampMultiplier(resourceCostMultiplier),
                    clampMultiplier(rangeMultiplier),
                    blockDestruction);
        }
    }

    /**
     * Uses double-checked locking. Once the instance is set, the first volatile read avoids the
     * lock, and the second read inside the lock stops two racing threads from both calling load. A
     * caller that keeps the returned reference will not see a later reload.
     */
    public static ModConfig get() {
        ModConfig result = instance;
        if (result == null) {
            synchronized (ModConfig.class) {
                result = instance;
                if (result == null) instance = result = load();
            }
        }
        return result;
    }

    /**
     * Swaps in a freshly loaded instance without taking the lock. Unsaved changes on the old
     * instance are dropped, and load may rewrite the file if it is missing or uses an older
     * schema.
     */
    public static void reload() {
        instance = load();
    }

    public ContentProfile contentProfile() { return contentProfile; }
    public BalancePreset balancePreset() { return balancePreset; }
    public PowerAcquisitionMode acquisitionMode() { return acquisitionMode; }
    public PowerGriefingMode griefingMode() { return griefingMode; }
    public NetworkBudget networkBudget() { return networkBudget; }
    public HeatVisionMining heatVisionMining() { return heatVisionMining; }
    public boolean heatVisionTransmutation() { return heatVisionTransmutation; }
    /**
     * Clamped on read because sanitize leaves this field raw. cycleSetting keeps it within
     * 0.25..2, but a value read from the file can be anything.
     */
    public float heatVisionDamageMultiplier() { return clampMultiplier(heatVisionDamageMultiplier); }
    /**
     * An immutable copy, so the module state can only change through setModuleEnabled,
     * applyContentProfile or the reset methods.
     */
    public Map<String, Boolean> configuredModules() { return Map.copyOf(modules); }

    /**
     * An id the catalog doesn't know is disabled, and an unset module uses its catalog default. A
     * module counts as enabled only when it and, recursively, each of its dependencies are
     * enabled, so a module stored as true still reads false once a dependency is switched off.
     */
    public boolean isModuleEnabled(String id) {
        ContentModuleCatalog.Module module = ContentModuleCatalog.find(id).orElse(null);
        if (module == null) return false;
        if (!modules.getOrDefault(id, module.defaultEnabled())) return false;
        for (String dependency : module.dependencies()) {
            if (!isModuleEnabled(dependency)) return false;
        }
        return true;
    }

    /**
     * A power that the catalog maps to no module counts as enabled; otherwise the result follows
     * isModuleEnabled for its module.
     */
    public boolean isPowerEnabled(String id) {
        return ContentModuleCatalog.forPower(id)
                .map(module -> isModuleEnabled(module.id()))
                .orElse(true);
    }

    /**
     * Converts seconds to ticks at 20 per second, with a floor of one second so a zero or negative
     * stored value still gives at least 20 ticks. For example, 45 seconds gives 900 ticks.
     */
    public int tempVDurationTicks() { return Math.max(1, tempVDurationSeconds) * 20; }
    public int mutationStartDoses() { return Math.max(1, mutationStartDoses); }
    /**
     * Never below the start dose count: with a start of 3 and a force value of 2, this returns 3.
     */
    public int mutationForceDoses() { return Math.max(mutationStartDoses(), mutationForceDoses); }
    public int pureVChoiceTicks() { return Math.max(1, pureVChoiceSeconds) * 20; }
    /**
     * clamp01 maps NaN to 0 and bounds the rest to [0, 1], so 1.4 reads as 1.
     */
    public float pureVLegendaryChance() { return clamp01(pureVLegendaryChance); }
    public int stolenPowerDurationTicks() { return Math.max(1, stolenPowerDurationSeconds) * 20; }
    public int vesselMaxStrain() { return vesselMaxStrain; }
    public int vesselStrainDrainPerSecond() { return vesselStrainDrainPerSecond; }
    public int vesselStrainRegenPerSecond() { return vesselStrainRegenPerSecond; }
    public int vesselEchoStrengthPercent() { return vesselEchoStrengthPercent; }
    public int vesselCrackCapacity() { return vesselCrackCapacity; }
    /**
     * The default of 90 seconds gives 1800 ticks; sanitize keeps the stored value within 5..3600
     * seconds.
     */
    public int vesselRecoveryTicks() { return Math.max(1, vesselRecoverySeconds) * 20; }

    /**
     * Clamped on every read as well as in sanitize, so a preset value outside [0, 8] still reaches
     * callers bounded.
     */
    public float damageMultiplier() { return clampMultiplier(damageMultiplier); }
    public float cooldownMultiplier() { return clampMultiplier(cooldownMultiplier); }
    public float resourceCostMultiplier() { return clampMultiplier(resourceCostMultiplier); }
    public float flightSpeedMultiplier() { return clampMultiplier(flightSpeedMultiplier); }
    public float knockbackMultiplier() { return clampMultiplier(knockbackMultiplier); }
    public float environmentalDamageMultiplier() { return clampMultiplier(environmentalDamageMultiplier); }
    public boolean uraniumFieldEnabled() { return uraniumFieldEnabled; }

    /**
     * Applies only the global cooldown multiplier and rounds to the nearest tick: 100 ticks at
     * 0.75 gives 75. A negative product is raised to 0.
     */
    public int scaleCooldown(int ticks) { return Math.max(0, Math.round(ticks * cooldownMultiplier())); }

    /**
     * Multiplies the global resource factor by the power's override and treats a negative amount
     * as 0. For example, 20 at a global 1.5 and a per-power 0.5 gives round(20 × 0.75) = 15.
     */
    public int scaleResourceCost(String powerId, int amount) {
        float multiplier = resourceCostMultiplier() * powerBalance(powerId).resourceCostMultiplier();
        return Math.max(0, Math.round(Math.max(0, amount) * multiplier));
    }

    /**
     * Rounds the same way as scaleResourceCost, but with the two cooldown factors. For example, 60
     * ticks at a global 1.25 and a per-power 2 gives 150.
     */
    public int scaleCooldown(String powerId, int ticks) {
        float multiplier = cooldownMultiplier() * powerBalance(powerId).cooldownMultiplier();
        return Math.max(0, Math.round(Math.max(0, ticks) * multiplier));
    }

    /**
     * Chains the global damage multiplier, the override's general damage factor, and either its
     * player or its mob factor. For example, 10 damage at a global 1, a general 2 and a player
     * factor of 0.5 gives 10 against a player, or 20 against a mob with a factor of 1. The result
     * is floored at 0 but not rounded.
     */
    public float scaleDamage(String powerId, float damage, boolean playerTarget) {
        PowerBalanceOverride override = powerBalance(powerId);
        float targetMultiplier = playerTarget ? override.playerDamageMultiplier() : override.mobDamageMultiplier();
        return Math.max(0f, damage * damageMultiplier() * override.damageMultiplier() * targetMultiplier);
    }

    /**
     * Uses only the per-power range factor, since there is no global range multiplier; a negative
     * result becomes 0.
     */
    public double scaleRange(String powerId, double range) {
        return Math.max(0.0, range * powerBalance(powerId).rangeMultiplier());
    }

    public boolean progressionEnabled() { return progressionEnabled; }
    public boolean experimentalLimbSystem() { return experimentalLimbSystem; }
    /**
     * Never below 4, even if the stored value is lower.
     */
    public int maxLevel() { return Math.max(4, maxLevel); }
    public boolean vialAvailable() { return vialAvailable; }
    public boolean uniqueRewardDuplication() { return uniqueRewardDuplication; }
    public boolean worldGenerationEnabled() { return worldGenerationEnabled; }
    /**
     * With world generation off this returns false whatever the grove flag says; snapshot passes
     * both raw flags instead.
     */
    public boolean cultGrovesEnabled() { return worldGenerationEnabled && cultGrovesEnabled; }
    public boolean keepPowersAfterDeath() { return keepPowersAfterDeath; }
    public boolean powersAffectPlayers() { return powersAffectPlayers; }
    public boolean friendlyFire() { return friendlyFire; }
    public int bloodHungerDrainIntervalTicks() { return bloodHungerDrainIntervalTicks; }
    public int redThreadActivationCost() { return redThreadActivationCost; }
    /**
     * Has no one-second floor here; sanitize and setSettingFromString keep the seconds within
     * 5..300. The default of 30 seconds gives 600 ticks.
     */
    public int redThreadDurationTicks() { return redThreadDurationSeconds * 20; }
    public int redThreadBaseHostCap() { return redThreadBaseHostCap; }
    /**
     * Never below the base cap: with a base of 6 and a spreading cap of 5, this returns 6.
     */
    public int spreadingHostCap() { return Math.max(redThreadBaseHostCap, spreadingHostCap); }
    public AcquisitionRarity compoundVRarity() { return compoundVRarity; }
    public AcquisitionRarity tempVRarity() { return tempVRarity; }
    public float compoundVRarityMultiplier() { return compoundVRarity.lootMultiplier(); }
    public float tempVRarityMultiplier() { return tempVRarity.lootMultiplier(); }
    public float compoundVLootChance(float baseChance) { return compoundVRarity.applyToChance(baseChance); }
    public float tempVLootChance(float baseChance) { return tempVRarity.applyToChance(baseChance); }

    /**
     * An immutable copy; entries come only from loading balance.perPower and are emptied by
     * resetAll.
     */
    public Map<String, PowerBalanceOverride> powerOverrides() { return Map.copyOf(powerOverrides); }

    /**
     * The id is canonicalized through the catalog before the lookup, so any id the catalog
     * resolves to the same canonical id shares one entry. A missing entry yields a new neutral
     * override on each call, with all multipliers at 1 and block destruction allowed.
     */
    public PowerBalanceOverride powerBalance(String powerId) {
        return powerOverrides.getOrDefault(
                ContentModuleCatalog.canonicalPowerId(powerId),
                new PowerBalanceOverride(1f, 1f, 1f, 1f, 1f, 1f, true));
    }

    /**
     * A negative configured reward yields 0.
     */
    public int xpForKill(boolean playerVictim) {
        return Math.max(0, playerVictim ? xpPerPlayerKill : xpPerKill);
    }

    /**
     * Level 1 and below need xpToLevel2; from level 2 the need is xpToLevel3 × (currentLevel − 1).
     * With the defaults, level 1 needs 100, level 2 needs 300, level 3 needs 600 and level 4 needs
     * 900. Each result is at least 1.
     */
    public int xpForNextLevel(int currentLevel) {
        if (currentLevel <= 1) return Math.max(1, xpToLevel2);
        return Math.max(1, xpToLevel3 + (currentLevel - 2) * xpToLevel3);
    }

    /**
     * Most multipliers and maxLevel pass through their clamping getters. The world, PvP and blood
     * path fields pass their raw stored values, so cult groves are reported without the world
     * generation check.
     */
    public ServerConfigSnapshot snapshot() {
        return new ServerConfigSnapshot(
                CURRENT_SCHEMA,
                contentProfile.serializedName(),
                configuredModules(),
                balancePreset.serializedName(),
                damageMultiplier(),
                cooldownMultiplier(),
                resourceCostMultiplier(),
                environmentalDamageMultiplier(),
                progressionEnabled(),
                maxLevel(),
                compoundVRarity.serializedName(),
                tempVRarity.serializedName(),
                worldGenerationEnabled,
                cultGrovesEnabled,
                keepPowersAfterDeath,
                powersAffectPlayers,
                friendlyFire,
                uraniumFieldEnabled,
                networkBudget.serializedName(),
                heatVisionMining.serializedName(),
                heatVisionTransmutation,
                heatVisionDamageMultiplier(),
                bloodHungerDrainIntervalTicks,
                redThreadActivationCost,
                redThreadDurationSeconds,
                redThreadBaseHostCap,
                spreadingHostCap,
                experimentalLimbSystem);
    }

    /**
     * CUSTOM only relabels the profile and keeps the current module map. Any other profile
     * replaces the whole map with the catalog's set for it, which discards per-module choices.
     */
    public void applyContentProfile(ContentProfile profile) {
        if (profile == ContentProfile.CUSTOM) {
            contentProfile = ContentProfile.CUSTOM;
            return;
        }
        modules.clear();
        modules.putAll(ContentModuleCatalog.profile(profile));
        contentProfile = profile;
    }

    /**
     * An unknown id returns false with no change. Enabling a module also enables each id the
     * catalog lists as its dependency, and disabling it also disables each listed dependent. Any
     * accepted call marks the profile CUSTOM, even when the flag was already set.
     */
    public boolean setModuleEnabled(String id, boolean enabled) {
        if (ContentModuleCatalog.find(id).isEmpty()) return false;
        modules.put(id, enabled);
        if (enabled) {
            for (String dependency : ContentModuleCatalog.dependenciesOf(id)) modules.put(dependency, true);
        } else {
            for (String dependent : ContentModuleCatalog.dependentsOf(id)) modules.put(dependent, false);
        }
        contentProfile = ContentProfile.CUSTOM;
        return true;
    }

    /**
     * The preset is recorded first. CUSTOM leaves the six multipliers as they are, while any other
     * preset overwrites them with its own values; per-power overrides and the heat vision
     * multiplier are never touched.
     */
    public void applyBalancePreset(BalancePreset preset) {
        balancePreset = preset;
        if (preset == BalancePreset.CUSTOM) return;
        damageMultiplier = preset.damage();
        cooldownMultiplier = preset.cooldown();
        resourceCostMultiplier = preset.resourceCost();
        flightSpeedMultiplier = preset.flightSpeed();
        knockbackMultiplier = preset.knockback();
        environmentalDamageMultiplier = preset.environmentalDamage();
    }

    /**
     * Moves one setting to its next value and returns false for an id not listed here. Booleans
     * flip, enums advance with wraparound, and numbers step through fixed loops.
     */
    public boolean cycleSetting(String id) {
        switch (id) {
            case "gameplay.progression" -> progressionEnabled = !progressionEnabled;
            case "gameplay.experimental_limbs" -> experimentalLimbSystem = !experimentalLimbSystem;
            // Cycles 4..10 and then back to 4. A value above 10, which setSettingFromString
            // allows, also wraps to 4.
            case "gameplay.max_level" -> maxLevel = maxLevel >= 10 ? 4 : maxLevel + 1;
            case "gameplay.acquisition_mode" -> acquisitionMode = next(acquisitionMode, PowerAcquisitionMode.values());
            case "gameplay.compound_v_rarity" -> compoundVRarity = next(compoundVRarity, AcquisitionRarity.values());
            case "gameplay.temp_v_rarity" -> tempVRarity = next(tempVRarity, AcquisitionRarity.values());
            case "gameplay.vial_available" -> vialAvailable = !vialAvailable;
            case "world.generation" -> worldGenerationEnabled = !worldGenerationEnabled;
            case "world.cult_groves" -> cultGrovesEnabled = !cultGrovesEnabled;
            case "gameplay.keep_powers_after_death" -> keepPowersAfterDeath = !keepPowersAfterDeath;
            case "pvp.powers_affect_players" -> powersAffectPlayers = !powersAffectPlayers;
            case "pvp.friendly_fire" -> friendlyFire = !friendlyFire;
            case "pvp.griefing" -> griefingMode = next(griefingMode, PowerGriefingMode.values());
            // Follows the order in nextPreset, which skips CUSTOM, so cycling from CUSTOM lands on
            // DEFAULT.
            case "balance.preset" -> applyBalancePreset(nextPreset(balancePreset));
            // Any single change detaches from the preset, so the label no longer names values that
            // have been edited. The value steps as in nextMultiplier: 1.0 becomes 1.25, and 2.0
            // becomes 0.25.
            case "balance.damage" -> { damageMultiplier = nextMultiplier(damageMultiplier); balancePreset = BalancePreset.CUSTOM; }
            case "balance.cooldown" -> { cooldownMultiplier = nextMultiplier(cooldownMultiplier); balancePreset = BalancePreset.CUSTOM; }
            case "balance.resource_cost" -> { resourceCostMultiplier = nextMultiplier(resourceCostMultiplier); balancePreset = BalancePreset.CUSTOM; }
            case "balance.flight_speed" -> { flightSpeedMultiplier = nextMultiplier(flightSpeedMultiplier); balancePreset = BalancePreset.CUSTOM; }
            case "balance.knockback" -> { knockbackMultiplier = nextMultiplier(knockbackMultiplier); balancePreset = BalancePreset.CUSTOM; }
            case "balance.environmental_damage" -> { environmentalDamageMultiplier = nextMultiplier(environmentalDamageMultiplier); balancePreset = BalancePreset.CUSTOM; }
            case "advanced.uranium_field" -> uraniumFieldEnabled = !uraniumFieldEnabled;
            case "advanced.network_budget" -> networkBudget = next(networkBudget, NetworkBudget.values());
            case "heat_vision.mining" -> heatVisionMining = next(heatVisionMining, HeatVisionMining.values());
            case "heat_vision.transmutation" -> heatVisionTransmutation = !heatVisionTransmutation;
            // No preset covers this value, so nothing else changes here.
            case "heat_vision.beam_damage" -> heatVisionDamageMultiplier = nextMultiplier(heatVisionDamageMultiplier);
            // Steps by 100 ticks and wraps to 100 once the value reaches 400: 200, 300, 400, 100.
            // An off-step value such as 250 goes to 350, then 450, then 100.
            case "blood.hunger_interval" -> bloodHungerDrainIntervalTicks = bloodHungerDrainIntervalTicks >= 400 ? 100 : bloodHungerDrainIntervalTicks + 100;
            // Cycles 0, 2, …, 20 and then back to 0.
            case "blood.red_thread_cost" -> redThreadActivationCost = redThreadActivationCost >= 20 ? 0 : redThreadActivationCost + 2;
            case "blood.red_thread_duration" -> redThreadDurationSeconds = redThreadDurationSeconds >= 90 ? 10 : redThreadDurationSeconds + 10;
            case "blood.red_thread_host_cap" -> redThreadBaseHostCap = redThreadBaseHostCap >= 8 ? 1 : redThreadBaseHostCap + 1;
            // From 12 or above it drops to the base cap; otherwise it rises by one but never below
            // the base cap. For example, a base of 8 and a spreading cap of 5 gives 8.
            case "blood.spreading_host_cap" -> spreadingHostCap = spreadingHostCap >= 12 ? redThreadBaseHostCap : Math.max(redThreadBaseHostCap, spreadingHostCap + 1);
            default -> { return false; }
        }
        return true;
    }

    /**
     * Builds a new snapshot on each call, so the text reflects whatever clamping snapshot applies.
     */
    public String value(String id) {
        return snapshot().value(id);
    }

    /**
     * Parses and stores one setting from text, returning false for an unlisted id or unusable
     * text. Every parse failure here is an IllegalArgumentException: NumberFormatException from
     * Integer.parseInt is a subclass, and parseBoolean, parseMultiplier and requireEnum throw it
     * directly. Integers out of range are clamped rather than rejected.
     */
    public boolean setSettingFromString(String id, String value) {
        try {
            switch (id) {
                case "gameplay.progression" -> progressionEnabled = parseBoolean(value);
                case "gameplay.experimental_limbs" -> experimentalLimbSystem = parseBoolean(value);
                // Accepts 4..100 here, wider than the 4..10 loop in cycleSetting. For example,
                // "250" stores 100 and "2" stores 4.
                case "gameplay.max_level" -> maxLevel = clamp(Integer.parseInt(value), 4, 100);
                // A null fallback is passed so that a failed lookup gives null; requireEnum then
                // throws before the assignment, which leaves the field unchanged and makes the
                // call return false.
                case "gameplay.acquisition_mode" -> acquisitionMode = requireEnum(PowerAcquisitionMode.parse(value, null), value);
                case "gameplay.compound_v_rarity" -> compoundVRarity = requireEnum(AcquisitionRarity.parse(value, null), value);
                case "gameplay.temp_v_rarity" -> tempVRarity = requireEnum(AcquisitionRarity.parse(value, null), value);
                case "gameplay.vial_available" -> vialAvailable = parseBoolean(value);
                case "world.generation" -> worldGenerationEnabled = parseBoolean(value);
                case "world.cult_groves" -> cultGrovesEnabled = parseBoolean(value);
                case "gameplay.keep_powers_after_death" -> keepPowersAfterDeath = parseBoolean(value);
                case "pvp.powers_affect_players" -> powersAffectPlayers = parseBoolean(value);
                case "pvp.friendly_fire" -> friendlyFire = parseBoolean(value);
                case "pvp.griefing" -> griefingMode = requireEnum(PowerGriefingMode.parse(value, null), value);
                case "balance.preset" -> applyBalancePreset(requireEnum(BalancePreset.parse(value, null), value));
                // Accepts 0..8 as a plain number or as a percentage, so "150%" stores 1.5. Any
                // other text returns false and leaves both the multiplier and the preset
                // unchanged.
                case "balance.damage" -> { damageMultiplier = parseMultiplier(value); balancePreset = BalancePreset.CUSTOM; }
                case "balance.cooldown" -> { cooldownMultiplier = parseMultiplier(value); balancePreset = BalancePreset.CUSTOM; }
                case "balance.resource_cost" -> { resourceCostMultiplier = parseMultiplier(value); balancePreset = BalancePreset.CUSTOM; }
                case "balance.flight_speed" -> { flightSpeedMultiplier = parseMultiplier(value); balancePreset = BalancePreset.CUSTOM; }
                case "balance.knockback" -> { knockbackMultiplier = parseMultiplier(value); balancePreset = BalancePreset.CUSTOM; }
                case "balance.environmental_damage" -> { environmentalDamageMultiplier = parseMultiplier(value); balancePreset = BalancePreset.CUSTOM; }
                case "advanced.uranium_field" -> uraniumFieldEnabled = parseBoolean(value);
                case "advanced.network_budget" -> networkBudget = requireEnum(NetworkBudget.parse(value, null), value);
                case "heat_vision.mining" -> heatVisionMining = requireEnum(HeatVisionMining.parse(value, null), value);
                case "heat_vision.transmutation" -> heatVisionTransmutation = parseBoolean(value);
                case "heat_vision.beam_damage" -> heatVisionDamageMultiplier = parseMultiplier(value);
                case "blood.hunger_interval" -> bloodHungerDrainIntervalTicks = clamp(Integer.parseInt(value), 20, 1200);
                case "blood.red_thread_cost" -> redThreadActivationCost = clamp(Integer.parseInt(value), 0, 100);
                case "blood.red_thread_duration" -> redThreadDurationSeconds = clamp(Integer.parseInt(value), 5, 300);
                case "blood.red_thread_host_cap" -> redThreadBaseHostCap = clamp(Integer.parseInt(value), 1, 16);
                // Bounded only to 1..32 here; the spreadingHostCap getter still raises it to the
                // base cap on read.
                case "blood.spreading_host_cap" -> spreadingHostCap = clamp(Integer.parseInt(value), 1, 32);
                default -> {
                    return false;
                }
            }
            return true;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * Restores one page from a new default instance, which is built from field initializers and
     * never reads the file. CONTENT returns to the full profile's module set, and POWERS resets
     * the global multipliers through the DEFAULT preset plus the blood path values. Other pages
     * fall to the empty default branch, and nothing is saved.
     */
    public void resetPage(ConfigPage page) {
        ModConfig defaults = new ModConfig();
        switch (page) {
            case CONTENT -> applyContentProfile(ContentProfile.FULL_COMPOUND_V);
            case GAMEPLAY -> {
                progressionEnabled = defaults.progressionEnabled;
                experimentalLimbSystem = defaults.experimentalLimbSystem;
                maxLevel = defaults.maxLevel;
                acquisitionMode = defaults.acquisitionMode;
                compoundVRarity = defaults.compoundVRarity;
                tempVRarity = defaults.tempVRarity;
                vialAvailable = defaults.vialAvailable;
                worldGenerationEnabled = defaults.worldGenerationEnabled;
                cultGrovesEnabled = defaults.cultGrovesEnabled;
                keepPowersAfterDeath = defaults.keepPowersAfterDeath;
                powersAffectPlayers = defaults.powersAffectPlayers;
                friendlyFire = defaults.friendlyFire;
                griefingMode = defaults.griefingMode;
            }
            case POWERS -> {
                applyBalancePreset(BalancePreset.DEFAULT);
                bloodHungerDrainIntervalTicks = defaults.bloodHungerDrainIntervalTicks;
                redThreadActivationCost = defaults.redThreadActivationCost;
                redThreadDurationSeconds = defaults.redThreadDurationSeconds;
                redThreadBaseHostCap = defaults.redThreadBaseHostCap;
                spreadingHostCap = defaults.spreadingHostCap;
            }
            case ADVANCED -> {
                uraniumFieldEnabled = defaults.uraniumFieldEnabled;
                networkBudget = defaults.networkBudget;
            }
            default -> { }
        }
    }

    /**
     * Copies every field from a new default instance, which restores the module map and empties
     * the per-power overrides; the file is not written.
     */
    public void resetAll() {
        ModConfig defaults = new ModConfig();
        copyFrom(defaults);
    }

    /**
     * Logs a failure and returns false; the in-memory values stay as they are either way.
     * Synchronized on the instance, as write is, so two saves of the same instance cannot
     * interleave.
     */
    public synchronized boolean save() {
        try {
            write(file());
            return true;
        } catch (IOException exception) {
            CompoundvMod.LOGGER.warn("[config] failed to save {}: {}", file(), exception.toString());
            return false;
        }
    }

    /**
     * Resolves compoundvmod/config.json under the loader's config directory on each call.
     */
    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("compoundvmod").resolve("config.json");
    }

    /**
     * A missing file yields defaults, which are also written out. Otherwise the JSON is parsed,
     * applied over the defaults and sanitized; an older schema is also backed up and rewritten.
     * Any exception is logged and the instance is returned as it stands: a parse failure leaves
     * plain defaults, while a failure during backup or rewrite happens after the file's values
     * were applied.
     */
    private static ModConfig load() {
        ModConfig config = new ModConfig();
        Path path = file();
        try {
            if (!Files.exists(path)) {
                config.write(path);
                CompoundvMod.LOGGER.info("[config] wrote schema {} defaults to {}", CURRENT_SCHEMA, path);
                return config;
            }
            // getAsJsonObject throws when the root is not an object, such as an array, and that
            // lands in the catch below with the defaults intact.
            JsonObject root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // A missing schemaVersion reads as 1, so an unversioned file is always backed up and
            // rewritten.
            int schema = readInt(root, "schemaVersion", 1);
            config.applyFrom(root);
            config.sanitize();
            if (schema < CURRENT_SCHEMA) {
                // A file at schema 5, for example, is copied to config.json.v5.bak in the same
                // directory.
                Path backup = path.resolveSibling("config.json.v" + schema + ".bak");
                // An existing backup for the same schema is kept, so a second migration from that
                // version leaves the first copy alone.
                if (!Files.exists(backup)) Files.copy(path, backup, StandardCopyOption.COPY_ATTRIBUTES);
                config.write(path);
                CompoundvMod.LOGGER.info("[config] migrated schema {} -> {} (backup: {})", schema, CURRENT_SCHEMA, backup);
            }
        } catch (Exception exception) {
            CompoundvMod.LOGGER.warn("[config] failed to read {}: {} - using defaults", path, exception.toString());
        }
        return config;
    }

    /**
     * Overlays each JSON section that is present onto the current values, and missing keys keep
     * their values through the read helpers' fallbacks. Where sections overlap, order decides:
     * powers is read before content, and tuning before balance, so content and balance win.
     */
    private void applyFrom(JsonObject root) {
        JsonObject legacyPowers = section(root, "powers");
        boolean legacyPowerCustomized = false;
        // The top-level powers object holds one boolean per power id, and each one maps to its
        // catalog module; keys with no module are skipped. A value that differs from the module
        // default marks the profile CUSTOM, but only when there is no content section.
        if (legacyPowers != null) {
            for (Map.Entry<String, JsonElement> entry : legacyPowers.entrySet()) {
                ContentModuleCatalog.Module module = ContentModuleCatalog.forPower(entry.getKey()).orElse(null);
                if (module == null) continue;
                boolean value = readBool(legacyPowers, entry.getKey(), modules.get(module.id()));
                modules.put(module.id(), value);
                legacyPowerCustomized |= value != module.defaultEnabled();
            }
        }

        JsonObject content = section(root, "content");
        if (content != null) {
            // An unknown profile name keeps the current profile.
            contentProfile = ContentProfile.parse(readString(content, "profile", contentProfile.serializedName()), contentProfile);
            JsonObject configured = section(content, "modules");
            // A named profile without a modules object is expanded from the catalog, replacing
            // whatever powers set. With a modules object, each catalog module reads its own flag
            // and falls back to the current value, and keys outside the catalog are ignored.
            if (configured == null && contentProfile != ContentProfile.CUSTOM) {
                modules.clear();
                modules.putAll(ContentModuleCatalog.profile(contentProfile));
            } else if (configured != null) {
                for (ContentModuleCatalog.Module module : ContentModuleCatalog.modules()) {
                    modules.put(module.id(), readBool(configured, module.id(), modules.get(module.id())));
                }
            }
        } else if (legacyPowerCustomized) {
            contentProfile = ContentProfile.CUSTOM;
        }

        JsonObject compoundV = section(root, "compoundV");
        if (compoundV != null) {
            tempVDurationSeconds = readInt(compoundV, "tempVDurationSeconds", tempVDurationSeconds);
            mutationStartDoses = readInt(compoundV, "mutationStartDoses", mutationStartDoses);
            mutationForceDoses = readInt(compoundV, "mutationForceDoses", mutationForceDoses);
            pureVChoiceSeconds = readInt(compoundV, "pureVChoiceSeconds", pureVChoiceSeconds);
            pureVLegendaryChance = readFloat(compoundV, "pureVLegendaryChance", pureVLegendaryChance);
            stolenPowerDurationSeconds = readInt(compoundV, "stolenPowerDurationSeconds", stolenPowerDurationSeconds);
            vesselMaxStrain = readInt(compoundV, "vesselMaxStrain", vesselMaxStrain);
            vesselStrainDrainPerSecond = readInt(compoundV, "vesselStrainDrainPerSecond", vesselStrainDrainPerSecond);
            vesselStrainRegenPerSecond = readInt(compoundV, "vesselStrainRegenPerSecond", vesselStrainRegenPerSecond);
            vesselEchoStrengthPercent = readInt(compoundV, "vesselEchoStrengthPercent", vesselEchoStrengthPercent);
            vesselCrackCapacity = readInt(compoundV, "vesselCrackCapacity", vesselCrackCapacity);
            vesselRecoverySeconds = readInt(compoundV, "vesselRecoverySeconds", vesselRecoverySeconds);
        }

        // The tuning object carries a cooldown multiplier and the uranium flag; the balance
        // section, read later, overwrites the cooldown when it is present.
        JsonObject legacyTuning = section(root, "tuning");
        if (legacyTuning != null) {
            cooldownMultiplier = readFloat(legacyTuning, "cooldownMultiplier", cooldownMultiplier);
            uraniumFieldEnabled = readBool(legacyTuning, "uraniumFieldEnabled", uraniumFieldEnabled);
        }

        JsonObject progression = section(root, "progression");
        JsonObject experimental = section(root, "experimental");
        // A missing key gives false rather than the current value.
        if (experimental != null) {
            experimentalLimbSystem = readBool(experimental, "limbSystem", false);
        }
        if (progression != null) {
            progressionEnabled = readBool(progression, "enabled", progressionEnabled);
            maxLevel = readInt(progression, "maxLevel", maxLevel);
            xpPerKill = readInt(progression, "xpPerKill", xpPerKill);
            xpPerPlayerKill = readInt(progression, "xpPerPlayerKill", xpPerPlayerKill);
            xpToLevel2 = readInt(progression, "xpToLevel2", xpToLevel2);
            xpToLevel3 = readInt(progression, "xpToLevel3", xpToLevel3);
        }
        JsonObject balance = section(root, "balance");
        if (balance != null) {
            // An unknown preset name keeps the current preset, and perPower entries are read only
            // within this section.
            balancePreset = BalancePreset.parse(readString(balance, "preset", balancePreset.serializedName()), balancePreset);
            damageMultiplier = readFloat(balance, "damageMultiplier", damageMultiplier);
            cooldownMultiplier = readFloat(balance, "cooldownMultiplier", cooldownMultiplier);
            resourceCostMultiplier = readFloat(balance, "resourceCostMultiplier", resourceCostMultiplier);
            flightSpeedMultiplier = readFloat(balance, "flightSpeedMultiplier", flightSpeedMultiplier);
            knockbackMultiplier = readFloat(balance, "knockbackMultiplier", knockbackMultiplier);
            environmentalDamageMultiplier = readFloat(balance, "environmentalDamageMultiplier", environmentalDamageMultiplier);
            JsonObject overrides = section(balance, "perPower");
            if (overrides != null) readPowerOverrides(overrides);
        } else if (Math.abs(cooldownMultiplier - BalancePreset.DEFAULT.cooldown()) > 0.0001f) {
            balancePreset = BalancePreset.CUSTOM;
        }
        JsonObject acquisition = section(root, "acquisition");
        if (acquisition != null) {
            acquisitionMode = PowerAcquisitionMode.parse(readString(acquisition, "mode", acquisitionMode.serializedName()), acquisitionMode);
            // The named rarity takes precedence. Only when it is absent is the numeric multiplier
            // converted through fromLegacyMultiplier, using 1.0 when the number cannot be read.
            if (acquisition.has("compoundVRarity")) {
                compoundVRarity = AcquisitionRarity.parse(
                        readString(acquisition, "compoundVRarity", compoundVRarity.serializedName()),
                        compoundVRarity);
            } else if (acquisition.has("compoundVRarityMultiplier")) {
                compoundVRarity = AcquisitionRarity.fromLegacyMultiplier(
                        readFloat(acquisition, "compoundVRarityMultiplier", 1.0f),
                        compoundVRarity);
            }
            if (acquisition.has("tempVRarity")) {
                tempVRarity = AcquisitionRarity.parse(
                        readString(acquisition, "tempVRarity", tempVRarity.serializedName()),
                        tempVRarity);
            } else if (acquisition.has("tempVRarityMultiplier")) {
                tempVRarity = AcquisitionRarity.fromLegacyMultiplier(
                        readFloat(acquisition, "tempVRarityMultiplier", 1.0f),
                        tempVRarity);
            }
            vialAvailable = readBool(acquisition, "vialAvailable", vialAvailable);
            uniqueRewardDuplication = readBool(acquisition, "uniqueRewardDuplication", uniqueRewardDuplication);
        }
        JsonObject world = section(root, "world");
        if (world != null) {
            worldGenerationEnabled = readBool(world, "generationEnabled", worldGenerationEnabled);
            cultGrovesEnabled = readBool(world, "cultGrovesEnabled", cultGrovesEnabled);
        }
        JsonObject gameplay = section(root, "gameplay");
        if (gameplay != null) {
            keepPowersAfterDeath = readBool(gameplay, "keepPowersAfterDeath", keepPowersAfterDeath);
        }
        JsonObject pvp = section(root, "pvp");
        if (pvp != null) {
            powersAffectPlayers = readBool(pvp, "powersAffectPlayers", powersAffectPlayers);
            friendlyFire = readBool(pvp, "friendlyFire", friendlyFire);
            griefingMode = PowerGriefingMode.parse(
                    readString(pvp, "griefingMode", griefingMode.serializedName()),
                    griefingMode);
        }
        JsonObject performance = section(root, "performance");
        if (performance != null) {
            networkBudget = NetworkBudget.parse(
                    readString(performance, "networkBudget", networkBudget.serializedName()),
                    networkBudget);
        }
        JsonObject heatVision = section(root, "heatVision");
        if (heatVision != null) {
            heatVisionMining = HeatVisionMining.parse(
                    readString(heatVision, "mining", heatVisionMining.serializedName()),
                    heatVisionMining);
            heatVisionTransmutation = readBool(heatVision, "transmutation", heatVisionTransmutation);
            heatVisionDamageMultiplier = readFloat(heatVision, "damageMultiplier", heatVisionDamageMultiplier);
        }
        JsonObject bloodPath = section(root, "bloodPath");
        if (bloodPath != null) {
            bloodHungerDrainIntervalTicks = readInt(bloodPath, "hungerDrainIntervalTicks", bloodHungerDrainIntervalTicks);
            redThreadActivationCost = readInt(bloodPath, "redThreadActivationCost", redThreadActivationCost);
            redThreadDurationSeconds = readInt(bloodPath, "redThreadDurationSeconds", redThreadDurationSeconds);
            redThreadBaseHostCap = readInt(bloodPath, "redThreadBaseHostCap", redThreadBaseHostCap);
            spreadingHostCap = readInt(bloodPath, "spreadingHostCap", spreadingHostCap);
        }
    }

    /**
     * Skips non-object values, canonicalizes keys, and drops ids the catalog maps to no power
     * except blood_path. Missing fields default to neutral values and the result is sanitized. A
     * later key that canonicalizes to the same id replaces the earlier one.
     */
    private void readPowerOverrides(JsonObject overrides) {
        for (Map.Entry<String, JsonElement> entry : overrides.entrySet()) {
            if (!entry.getValue().isJsonObject()) continue;
            String id = ContentModuleCatalog.canonicalPowerId(entry.getKey());
            if (ContentModuleCatalog.forPower(id).isEmpty() && !"blood_path".equals(id)) continue;
            JsonObject object = entry.getValue().getAsJsonObject();
            PowerBalanceOverride value = new PowerBalanceOverride(
                    readFloat(object, "damageMultiplier", 1f),
                    readFloat(object, "playerDamageMultiplier", 1f),
                    readFloat(object, "mobDamageMultiplier", 1f),
                    readFloat(object, "cooldownMultiplier", 1f),
                    readFloat(object, "resourceCostMultiplier", 1f),
                    readFloat(object, "rangeMultiplier", 1f),
                    readBool(object, "blockDestruction", true)).sanitized();
            powerOverrides.put(id, value);
        }
    }

    /**
     * Bounds loaded values into the ranges the getters rely on. mutationForceDoses is raised after
     * mutationStartDoses is floored, and spreadingHostCap is bounded after redThreadBaseHostCap,
     * so each is compared with its already-corrected partner. For example, a base cap of 20 and a
     * spreading cap of 10 both become 16.
     */
    private void sanitize() {
        tempVDurationSeconds = Math.max(1, tempVDurationSeconds);
        mutationStartDoses = Math.max(1, mutationStartDoses);
        mutationForceDoses = Math.max(mutationStartDoses, mutationForceDoses);
        pureVChoiceSeconds = Math.max(1, pureVChoiceSeconds);
        pureVLegendaryChance = clamp01(pureVLegendaryChance);
        stolenPowerDurationSeconds = Math.max(1, stolenPowerDurationSeconds);
        vesselMaxStrain = Math.clamp(vesselMaxStrain, 10, 1000);
        vesselStrainDrainPerSecond = Math.clamp(vesselStrainDrainPerSecond, 1, 100);
        vesselStrainRegenPerSecond = Math.clamp(vesselStrainRegenPerSecond, 1, 100);
        vesselEchoStrengthPercent = Math.clamp(vesselEchoStrengthPercent, 1, 100);
        vesselCrackCapacity = Math.clamp(vesselCrackCapacity, 1, 12);
        vesselRecoverySeconds = Math.clamp(vesselRecoverySeconds, 5, 3_600);
        damageMultiplier = clampMultiplier(damageMultiplier);
        cooldownMultiplier = clampMultiplier(cooldownMultiplier);
        resourceCostMultiplier = clampMultiplier(resourceCostMultiplier);
        flightSpeedMultiplier = clampMultiplier(flightSpeedMultiplier);
        knockbackMultiplier = clampMultiplier(knockbackMultiplier);
        environmentalDamageMultiplier = clampMultiplier(environmentalDamageMultiplier);
        bloodHungerDrainIntervalTicks = Math.max(20, Math.min(1200, bloodHungerDrainIntervalTicks));
        redThreadActivationCost = Math.max(0, Math.min(100, redThreadActivationCost));
        redThreadDurationSeconds = Math.max(5, Math.min(300, redThreadDurationSeconds));
        redThreadBaseHostCap = Math.max(1, Math.min(16, redThreadBaseHostCap));
        spreadingHostCap = Math.max(redThreadBaseHostCap, Math.min(32, spreadingHostCap));
        if (compoundVRarity == null) compoundVRarity = AcquisitionRarity.ULTRA_RARE;
        if (tempVRarity == null) tempVRarity = AcquisitionRarity.RARE;
        maxLevel = Math.max(4, maxLevel);
        xpPerKill = Math.max(0, xpPerKill);
        xpPerPlayerKill = Math.max(0, xpPerPlayerKill);
        xpToLevel2 = Math.max(1, xpToLevel2);
        xpToLevel3 = Math.max(1, xpToLevel3);
    }

    /**
     * Serializes every setting into a new JSON tree and replaces the file through atomicWrite. The
     * powers and tuning objects repeat the values also written under content and balance, so load
     * reads the same data whichever section it applies last. The global multipliers are written as
     * stored, while per-power overrides are sanitized again on the way out.
     */
    private synchronized void write(Path path) throws IOException {
        // Creates the compoundvmod directory on first write; a directory that already exists is
        // accepted.
        Files.createDirectories(path.getParent());
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", CURRENT_SCHEMA);

        // Constant metadata; nothing in this class reads it back.
        JsonObject authority = new JsonObject();
        authority.addProperty("clientPresentationFile", "client.json");
        authority.addProperty("serverGameplayFile", "config.json");
        authority.addProperty("worldOverridesSupported", false);
        root.add("authority", authority);

        JsonObject content = new JsonObject();
        content.addProperty("profile", contentProfile.serializedName());
        JsonObject moduleValues = new JsonObject();
        for (ContentModuleCatalog.Module module : ContentModuleCatalog.modules()) {
            // Falls back to the catalog default when a module is missing from the map, so every
            // catalog module appears in the file.
            moduleValues.addProperty(module.id(), modules.getOrDefault(module.id(), module.defaultEnabled()));
        }
        content.add("modules", moduleValues);
        root.add("content", content);

        JsonObject legacyPowers = new JsonObject();
        // Writes each power module's flag under its power id, the same key shape that applyFrom
        // maps back to a module.
        for (ContentModuleCatalog.Module module : ContentModuleCatalog.modules(ContentModuleCatalog.Category.POWER)) {
            legacyPowers.addProperty(module.powerId(), modules.getOrDefault(module.id(), module.defaultEnabled()));
        }
        root.add("powers", legacyPowers);

        JsonObject compoundV = new JsonObject();
        compoundV.addProperty("tempVDurationSeconds", tempVDurationSeconds);
        compoundV.addProperty("mutationStartDoses", mutationStartDoses);
        compoundV.addProperty("mutationForceDoses", mutationForceDoses);
        compoundV.addProperty("pureVChoiceSeconds", pureVChoiceSeconds);
        compoundV.addProperty("pureVLegendaryChance", pureVLegendaryChance);
        compoundV.addProperty("stolenPowerDurationSeconds", stolenPowerDurationSeconds);
        compoundV.addProperty("vesselMaxStrain", vesselMaxStrain);
        compoundV.addProperty("vesselStrainDrainPerSecond", vesselStrainDrainPerSecond);
        compoundV.addProperty("vesselStrainRegenPerSecond", vesselStrainRegenPerSecond);
        compoundV.addProperty("vesselEchoStrengthPercent", vesselEchoStrengthPercent);
        compoundV.addProperty("vesselCrackCapacity", vesselCrackCapacity);
        compoundV.addProperty("vesselRecoverySeconds", vesselRecoverySeconds);
        root.add("compoundV", compoundV);

        JsonObject balance = new JsonObject();
        balance.addProperty("preset", balancePreset.serializedName());
        balance.addProperty("damageMultiplier", damageMultiplier);
        balance.addProperty("cooldownMultiplier", cooldownMultiplier);
        balance.addProperty("resourceCostMultiplier", resourceCostMultiplier);
        balance.addProperty("flightSpeedMultiplier", flightSpeedMultiplier);
        balance.addProperty("knockbackMultiplier", knockbackMultiplier);
        balance.addProperty("environmentalDamageMultiplier", environmentalDamageMultiplier);
        JsonObject overrides = new JsonObject();
        for (Map.Entry<String, PowerBalanceOverride> entry : powerOverrides.entrySet()) {
            // A stored override already passed through sanitized when it was read, so this second
            // pass changes nothing for loaded values.
            PowerBalanceOverride value = entry.getValue().sanitized();
            JsonObject object = new JsonObject();
            object.addProperty("damageMultiplier", value.damageMultiplier());
            object.addProperty("playerDamageMultiplier", value.playerDamageMultiplier());
            object.addProperty("mobDamageMultiplier", value.mobDamageMultiplier());
            object.addProperty("cooldownMultiplier", value.cooldownMultiplier());
            object.addProperty("resourceCostMultiplier", value.resourceCostMultiplier());
            object.addProperty("rangeMultiplier", value.rangeMultiplier());
            object.addProperty("blockDestruction", value.blockDestruction());
            overrides.add(entry.getKey(), object);
        }
        balance.add("perPower", overrides);
        root.add("balance", balance);

        JsonObject progression = new JsonObject();
        JsonObject experimental = new JsonObject();
        experimental.addProperty("limbSystem", experimentalLimbSystem);
        root.add("experimental", experimental);
        progression.addProperty("enabled", progressionEnabled);
        progression.addProperty("maxLevel", maxLevel);
        progression.addProperty("xpPerKill", xpPerKill);
        progression.addProperty("xpPerPlayerKill", xpPerPlayerKill);
        progression.addProperty("xpToLevel2", xpToLevel2);
        progression.addProperty("xpToLevel3", xpToLevel3);
        root.add("progression", progression);

        JsonObject acquisition = new JsonObject();
        acquisition.addProperty("mode", acquisitionMode.serializedName());
        acquisition.addProperty("compoundVRarity", compoundVRarity.serializedName());
        acquisition.addProperty("tempVRarity", tempVRarity.serializedName());
        acquisition.addProperty("vialAvailable", vialAvailable);
        acquisition.addProperty("uniqueRewardDuplication", uniqueRewardDuplication);
        root.add("acquisition", acquisition);

        JsonObject world = new JsonObject();
        world.addProperty("generationEnabled", worldGenerationEnabled);
        world.addProperty("cultGrovesEnabled", cultGrovesEnabled);
        root.add("world", world);

        JsonObject gameplay = new JsonObject();
        gameplay.addProperty("keepPowersAfterDeath", keepPowersAfterDeath);
        root.add("gameplay", gameplay);

        JsonObject pvp = new JsonObject();
        pvp.addProperty("powersAffectPlayers", powersAffectPlayers);
        pvp.addProperty("friendlyFire", friendlyFire);
        pvp.addProperty("griefingMode", griefingMode.serializedName());
        root.add("pvp", pvp);

        JsonObject tuning = new JsonObject();
        tuning.addProperty("cooldownMultiplier", cooldownMultiplier);
        tuning.addProperty("uraniumFieldEnabled", uraniumFieldEnabled);
        root.add("tuning", tuning);

        JsonObject performance = new JsonObject();
        performance.addProperty("networkBudget", networkBudget.serializedName());
        root.add("performance", performance);
        JsonObject heatVision = new JsonObject();
        heatVision.addProperty("mining", heatVisionMining.serializedName());
        heatVision.addProperty("transmutation", heatVisionTransmutation);
        heatVision.addProperty("damageMultiplier", heatVisionDamageMultiplier);
        root.add("heatVision", heatVision);

        JsonObject bloodPath = new JsonObject();
        bloodPath.addProperty("hungerDrainIntervalTicks", bloodHungerDrainIntervalTicks);
        bloodPath.addProperty("redThreadActivationCost", redThreadActivationCost);
        bloodPath.addProperty("redThreadDurationSeconds", redThreadDurationSeconds);
        bloodPath.addProperty("redThreadBaseHostCap", redThreadBaseHostCap);
        bloodPath.addProperty("spreadingHostCap", spreadingHostCap);
        root.add("bloodPath", bloodPath);

        atomicWrite(path, GSON.toJson(root));
    }

    /**
     * Used by resetAll. Any new field must be copied here, or resetAll will leave it unchanged.
     * Both final maps are cleared and refilled in place, and the override records hold only
     * primitive components, so sharing them between instances passes along no mutable state.
     */
    private void copyFrom(ModConfig other) {
        modules.clear();
        modules.putAll(other.modules);
        contentProfile = other.contentProfile;
        tempVDurationSeconds = other.tempVDurationSeconds;
        mutationStartDoses = other.mutationStartDoses;
        mutationForceDoses = other.mutationForceDoses;
        pureVChoiceSeconds = other.pureVChoiceSeconds;
        pureVLegendaryChance = other.pureVLegendaryChance;
        stolenPowerDurationSeconds = other.stolenPowerDurationSeconds;
        vesselMaxStrain = other.vesselMaxStrain;
        vesselStrainDrainPerSecond = other.vesselStrainDrainPerSecond;
        vesselStrainRegenPerSecond = other.vesselStrainRegenPerSecond;
        vesselEchoStrengthPercent = other.vesselEchoStrengthPercent;
        vesselCrackCapacity = other.vesselCrackCapacity;
        vesselRecoverySeconds = other.vesselRecoverySeconds;
        balancePreset = other.balancePreset;
        damageMultiplier = other.damageMultiplier;
        cooldownMultiplier = other.cooldownMultiplier;
        resourceCostMultiplier = other.resourceCostMultiplier;
        flightSpeedMultiplier = other.flightSpeedMultiplier;
        knockbackMultiplier = other.knockbackMultiplier;
        environmentalDamageMultiplier = other.environmentalDamageMultiplier;
        powerOverrides.clear();
        powerOverrides.putAll(other.powerOverrides);
        uraniumFieldEnabled = other.uraniumFieldEnabled;
        progressionEnabled = other.progressionEnabled;
        experimentalLimbSystem = other.experimentalLimbSystem;
        maxLevel = other.maxLevel;
        xpPerKill = other.xpPerKill;
        xpPerPlayerKill = other.xpPerPlayerKill;
        xpToLevel2 = other.xpToLevel2;
        xpToLevel3 = other.xpToLevel3;
        acquisitionMode = other.acquisitionMode;
        compoundVRarity = other.compoundVRarity;
        tempVRarity = other.tempVRarity;
        vialAvailable = other.vialAvailable;
        uniqueRewardDuplication = other.uniqueRewardDuplication;
        worldGenerationEnabled = other.worldGenerationEnabled;
        cultGrovesEnabled = other.cultGrovesEnabled;
        keepPowersAfterDeath = other.keepPowersAfterDeath;
        powersAffectPlayers = other.powersAffectPlayers;
        friendlyFire = other.friendlyFire;
        griefingMode = other.griefingMode;
        networkBudget = other.networkBudget;
        heatVisionMining = other.heatVisionMining;
        heatVisionTransmutation = other.heatVisionTransmutation;
        heatVisionDamageMultiplier = other.heatVisionDamageMultiplier;
        bloodHungerDrainIntervalTicks = other.bloodHungerDrainIntervalTicks;
        redThreadActivationCost = other.redThreadActivationCost;
        redThreadDurationSeconds = other.redThreadDurationSeconds;
        redThreadBaseHostCap = other.redThreadBaseHostCap;
        spreadingHostCap = other.spreadingHostCap;
    }

    private static void atomicWrite(Path path, String json) throws IOException {
        // Writes the full text to config.json.tmp beside the target and then moves it over the
        // target, so the target is only replaced once the whole text has been written. When the
        // filesystem rejects an atomic move, a plain replacing move is used instead.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(temporary, json, StandardCharsets.UTF_8);
        try {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Returns null for a missing key, a non-object value or any runtime error, so callers can test
     * for presence with a single null check.
     */
    private static JsonObject section(JsonObject root, String name) {
        try { return root.has(name) && root.get(name).isJsonObject() ? root.getAsJsonObject(name) : null; }
        catch (RuntimeException ignored) { return null; }
    }

    /**
     * Like the other read helpers, returns the fallback when the key is missing, the value is an
     * object, array or JSON null, or the conversion throws. For example, the string "abc" read as
     * an int gives the fallback.
     */
    private static int readInt(JsonObject object, String key, int fallback) {
        try { return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsInt() : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }

    private static float readFloat(JsonObject object, String key, float fallback) {
        try { return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsFloat() : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }

    private static boolean readBool(JsonObject object, String key, boolean fallback) {
        try { return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsBoolean() : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }

    private static String readString(JsonObject object, String key, String fallback) {
        try { return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Accepts true, on and enabled or false, off and disabled, ignoring case. Anything else
     * throws, and setSettingFromString turns that into false.
     */
    private static boolean parseBoolean(String value) {
        if ("true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value) || "enabled".equalsIgnoreCase(value)) return true;
        if ("false".equalsIgnoreCase(value) || "off".equalsIgnoreCase(value) || "disabled".equalsIgnoreCase(value)) return false;
        throw new IllegalArgumentException("Not a boolean: " + value);
    }

    /**
     * Trims the text and reads either a plain number or a percentage divided by 100: "150%" gives
     * 1.5, and " 0.5 " gives 0.5. A non-finite value or one outside [0, 8] throws, so "900%" is
     * rejected as 9.
     */
    private static float parseMultiplier(String value) {
        String normalized = value.trim();
        float parsed = normalized.endsWith("%")
                ? Float.parseFloat(normalized.substring(0, normalized.length() - 1)) / 100f
                : Float.parseFloat(normalized);
        if (!Float.isFinite(parsed) || parsed < 0f || parsed > 8f) throw new IllegalArgumentException(value);
        return parsed;
    }

    /**
     * Turns a null lookup result into an IllegalArgumentException that carries the raw text.
     */
    private static <T> T requireEnum(T value, String source) {
        if (value == null) throw new IllegalArgumentException(source);
        return value;
    }

    /**
     * Finds the current value by identity and returns the following constant, wrapping at the end.
     * If the current value is not found, including null, the index stays 0 and the second constant
     * is returned.
     */
    private static <T> T next(T current, T[] values) {
        int index = 0;
        for (int i = 0; i < values.length; i++) if (values[i] == current) index = i;
        return values[(index + 1) % values.length];
    }

    /**
     * Cycles DEFAULT, SURVIVAL, COMPETITIVE, CINEMATIC, CHAOTIC and back to DEFAULT; CUSTOM, or
     * any preset not in this list, restarts at DEFAULT.
     */
    private static BalancePreset nextPreset(BalancePreset current) {
        BalancePreset[] values = {BalancePreset.DEFAULT, BalancePreset.SURVIVAL, BalancePreset.COMPETITIVE, BalancePreset.CINEMATIC, BalancePreset.CHAOTIC};
        for (int i = 0; i < values.length; i++) if (values[i] == current) return values[(i + 1) % values.length];
        return BalancePreset.DEFAULT;
    }

    /**
     * Adds 0.25, snaps to the nearest quarter, and wraps to 0.25 once past 2. For example, 1.0
     * gives 1.25, 0.3 gives round(2.2)/4 = 0.5, and 2.0 gives 2.25 and then wraps to 0.25.
     */
    private static float nextMultiplier(float current) {
        float next = Math.round((current + 0.25f) * 4f) / 4f;
        return next > 2f ? 0.25f : next;
    }

    /**
     * NaN or infinity becomes the neutral 1, and finite values are bounded to [0, 8], the same
     * range parseMultiplier accepts.
     */
    private static float clampMultiplier(float value) {
        return Float.isFinite(value) ? Math.max(0f, Math.min(8f, value)) : 1f;
    }

    /**
     * Unlike clampMultiplier, a non-finite value becomes 0 here rather than 1.
     */
    private static float clamp01(float value) {
        return Float.isFinite(value) ? Math.max(0f, Math.min(1f, value)) : 0f;
    }

    /**
     * Both bounds are inclusive: clamp(250, 4, 100) gives 100, and clamp(2, 4, 100) gives 4.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
