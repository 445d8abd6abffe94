/*
 * Keeps every durable per-player Compound V value in one server-side saved-data object, stored in
 * the overworld's data storage so that all dimensions share it. Six string-keyed maps hold the
 * state. Most are keyed by the player's UUID string; progression uses "uuid|powerKey" and vessel
 * restores use the victim's UUID. Callers obtain the instance with `get(player)`, read from it,
 * and write back through the put, set and remove methods, each of which calls `setDirty` when it
 * changes something so the game saves the file. The nested records are immutable, so an update
 * means building a new record (for example with the VesselState `with*` copies) and putting it
 * back.
 */
package net.lorvaren.compoundvmod.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Single server-side player data file for all durable Compound V mechanics state. */
public final class CompoundvPlayerData extends SavedData {
    /**
     * Every section is an optional field that defaults to an empty map, so a file that lacks a
     * section still decodes, with that section empty.
     */
    public static final Codec<CompoundvPlayerData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.unboundedMap(Codec.STRING, ConduitState.CODEC).optionalFieldOf("conduit", Map.of()).forGetter(data -> data.conduit),
            Codec.unboundedMap(Codec.STRING, ProgressionState.CODEC).optionalFieldOf("progression", Map.of()).forGetter(data -> data.progression),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("temp_v_doses", Map.of()).forGetter(data -> data.tempVDoses),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("volatile_mass", Map.of()).forGetter(data -> data.volatileMass),
            Codec.unboundedMap(Codec.STRING, VesselState.CODEC).optionalFieldOf("vessel", Map.of()).forGetter(data -> data.vessel),
            Codec.unboundedMap(Codec.STRING, VesselRestoreState.CODEC).optionalFieldOf("vessel_restores", Map.of()).forGetter(data -> data.vesselRestores)
    ).apply(instance, CompoundvPlayerData::new));

    /**
     * The no-arg constructor builds a fresh, empty instance when no file exists yet; CODEC loads
     * and saves an existing file.
     */
    public static final SavedDataType<CompoundvPlayerData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("compoundvmod", "player_data"), CompoundvPlayerData::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final Map<String, ConduitState> conduit;
    /**
     * Keys have the form "uuid|powerKey", so one player can hold many entries here, one per power.
     */
    private final Map<String, ProgressionState> progression;
    private final Map<String, Integer> tempVDoses;
    private final Map<String, Integer> volatileMass;
    private final Map<String, VesselState> vessel;
    /**
     * Keyed by the victim's UUID string, not by the player who triggers the restore.
     */
    private final Map<String, VesselRestoreState> vesselRestores;

    public CompoundvPlayerData() {
        this(Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of());
    }

    private CompoundvPlayerData(Map<String, ConduitState> conduit, Map<String, ProgressionState> progression,
                                Map<String, Integer> tempVDoses, Map<String, Integer> volatileMass,
                                Map<String, VesselState> vessel, Map<String, VesselRestoreState> vesselRestores) {
        // The `Map.of()` defaults are immutable, so each map is copied into a HashMap to let the
        // mutator methods below change it.
        this.conduit = new HashMap<>(conduit);
        this.progression = new HashMap<>(progression);
        this.tempVDoses = new HashMap<>(tempVDoses);
        this.volatileMass = new HashMap<>(volatileMass);
        this.vessel = new HashMap<>(vessel);
        this.vesselRestores = new HashMap<>(vesselRestores);
    }

    /**
     * Prefers the overworld's storage so that a player in any dimension gets the same instance. It
     * falls back to the player's own level only if the server reports no overworld.
     */
    public static CompoundvPlayerData get(ServerPlayer player) {
        ServerLevel level = player.level();
        ServerLevel overworld = level.getServer().overworld();
        // `computeIfAbsent` returns the cached instance, or else loads it from disk, or else
        // creates an empty one through TYPE.
        return (overworld == null ? level : overworld).getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Returns null when this player has no conduit entry.
     */
    public ConduitState getConduit(ServerPlayer player) {
        return conduit.get(player.getUUID().toString());
    }

    public void putConduit(ServerPlayer player, ConduitState state) {
        conduit.put(player.getUUID().toString(), state);
        setDirty();
    }

    public void removeConduit(ServerPlayer player) {
        // Marks the data dirty only when an entry was actually removed, so a no-op removal does
        // not cause a save.
        if (conduit.remove(player.getUUID().toString()) != null) setDirty();
    }

    public ProgressionState getProgression(ServerPlayer player, String powerKey) {
        return progression.get(progressionKey(player.getUUID(), powerKey));
    }

    public void putProgression(ServerPlayer player, String powerKey, ProgressionState state) {
        progression.put(progressionKey(player.getUUID(), powerKey), state);
        setDirty();
    }

    public void removeProgression(ServerPlayer player) {
        // Removes every power entry for this player. The "|" ends the prefix so that it matches
        // the whole UUID part of each key, for example removing both "uuid|a" and "uuid|b".
        String prefix = player.getUUID() + "|";
        if (progression.keySet().removeIf(key -> key.startsWith(prefix))) setDirty();
    }

    private static String progressionKey(UUID playerId, String powerKey) {
        return playerId + "|" + powerKey;
    }

    public int getTempVDoses(ServerPlayer player) {
        // A player with no entry reads as 0 doses.
        return tempVDoses.getOrDefault(player.getUUID().toString(), 0);
    }

    public void setTempVDoses(ServerPlayer player, int doses) {
        // A value of zero or less deletes the entry rather than storing it, so "absent" and "0"
        // stay equivalent. For example, setting -3 removes the key, and `getTempVDoses` then
        // returns 0.
        if (doses <= 0) {
            if (tempVDoses.remove(player.getUUID().toString()) != null) setDirty();
        } else {
            tempVDoses.put(player.getUUID().toString(), doses);
            setDirty();
        }
    }

    /**
     * The caller chooses the fallback for a missing entry. Unlike doses, `setVolatileMass` stores
     * any value, including 0 and negative numbers.
     */
    public int getVolatileMass(ServerPlayer player, int defaultValue) {
        return volatileMass.getOrDefault(player.getUUID().toString(), defaultValue);
    }

    public void setVolatileMass(ServerPlayer player, int mass) {
        volatileMass.put(player.getUUID().toString(), mass);
        setDirty();
    }

    public VesselState getVessel(ServerPlayer player) {
        return vessel.get(player.getUUID().toString());
    }

    public void putVessel(ServerPlayer player, VesselState state) {
        vessel.put(player.getUUID().toString(), state);
        setDirty();
    }

    public void removeVessel(ServerPlayer player) {
        if (vessel.remove(player.getUUID().toString()) != null) setDirty();
    }

    /**
     * Takes a bare UUID, so no ServerPlayer object is needed to look up a restore entry.
     */
    public VesselRestoreState getVesselRestore(UUID victimId) {
        return vesselRestores.get(victimId.toString());
    }

    public void putVesselRestore(UUID victimId, VesselRestoreState state) {
        vesselRestores.put(victimId.toString(), state);
        setDirty();
    }

    public void removeVesselRestore(UUID victimId) {
        if (vesselRestores.remove(victimId.toString()) != null) setDirty();
    }

    /**
     * When decoding, a missing field takes the default written in CODEC; note that smoke defaults
     * to 40, while every other field defaults to 0 or false.
     */
    public record ConduitState(int karma, int karmaProcess, int smoke, int hostileKills,
                               boolean chainEquipped, boolean videoUnlocked,
                               int activeMode, int video) {
        public static final Codec<ConduitState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.optionalFieldOf("karma", 0).forGetter(ConduitState::karma),
                Codec.INT.optionalFieldOf("karma_process", 0).forGetter(ConduitState::karmaProcess),
                Codec.INT.optionalFieldOf("smoke", 40).forGetter(ConduitState::smoke),
                Codec.INT.optionalFieldOf("hostile_kills", 0).forGetter(ConduitState::hostileKills),
                Codec.BOOL.optionalFieldOf("chain_equipped", false).forGetter(ConduitState::chainEquipped),
                Codec.BOOL.optionalFieldOf("video_unlocked", false).forGetter(ConduitState::videoUnlocked),
                Codec.INT.optionalFieldOf("active_mode", 0).forGetter(ConduitState::activeMode),
                Codec.INT.optionalFieldOf("video", 0).forGetter(ConduitState::video)
        ).apply(instance, ConduitState::new));
    }

    public record ProgressionState(int xp, int shards, List<String> unlockedNodes) {
        public static final Codec<ProgressionState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.optionalFieldOf("xp", 0).forGetter(ProgressionState::xp),
                Codec.INT.optionalFieldOf("shards", 0).forGetter(ProgressionState::shards),
                Codec.STRING.listOf().optionalFieldOf("unlocked_nodes", List.of()).forGetter(ProgressionState::unlockedNodes)
        ).apply(instance, ProgressionState::new));
    }

    /**
     * Every instance, whether decoded or built by a `with*` copy, passes through the compact
     * constructor below, so its normalization always holds.
     */
    public record VesselState(int schemaVersion, String wornPower, int wornTicksRemaining,
                              int strain, List<String> traces,
                              int cracks, int recoveryTicks) {
        public static final int CURRENT_SCHEMA = 2;
        public static final Codec<VesselState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.optionalFieldOf("schema_version", CURRENT_SCHEMA).forGetter(VesselState::schemaVersion),
                Codec.STRING.optionalFieldOf("worn_power", "").forGetter(VesselState::wornPower),
                Codec.INT.optionalFieldOf("worn_ticks", 0).forGetter(VesselState::wornTicksRemaining),
                Codec.INT.optionalFieldOf("strain", 0).forGetter(VesselState::strain),
                Codec.STRING.listOf().optionalFieldOf("traces", List.of()).forGetter(VesselState::traces),
                Codec.INT.optionalFieldOf("cracks", 0).forGetter(VesselState::cracks),
                Codec.INT.optionalFieldOf("recovery_ticks", 0).forGetter(VesselState::recoveryTicks)
        ).apply(instance, VesselState::new));

        /**
         * The constructor forces schemaVersion to CURRENT_SCHEMA whatever value was passed or
         * decoded. It clamps negative counters to 0 and removes duplicate traces while keeping
         * first-seen order; for example, ["a","b","a"] becomes ["a","b"], stored as an immutable
         * list. An empty wornPower zeroes the ticks, so ("", 100) ends up as ("", 0).
         */
        public VesselState {
            schemaVersion = CURRENT_SCHEMA;
            wornPower = wornPower == null ? "" : wornPower;
            wornTicksRemaining = Math.max(0, wornTicksRemaining);
            strain = Math.max(0, strain);
            traces = traces == null ? List.of() : List.copyOf(new LinkedHashSet<>(traces));
            cracks = Math.max(0, cracks);
            recoveryTicks = Math.max(0, recoveryTicks);
            if (wornPower.isEmpty()) wornTicksRemaining = 0;
        }

        public boolean recovering() { return recoveryTicks > 0; }
        /**
         * Both parts must hold, which rules out a power with no time left.
         */
        public boolean hasWorn() { return !wornPower.isEmpty() && wornTicksRemaining > 0; }
        /**
         * Because this goes through the constructor, the arguments are normalized. For example,
         * `withWorn("x", -5)` gives ticks 0, and `withWorn(null, 20)` gives an empty power with 0
         * ticks.
         */
        public VesselState withWorn(String power, int ticks) {
            return new VesselState(CURRENT_SCHEMA, power, ticks, strain, traces, cracks, recoveryTicks);
        }
        public VesselState withoutWorn() { return new VesselState(CURRENT_SCHEMA, "", 0, strain, traces, cracks, recoveryTicks); }
        public VesselState withStrain(int value) {
            return new VesselState(CURRENT_SCHEMA, wornPower, wornTicksRemaining, value, traces, cracks, recoveryTicks);
        }
        public VesselState withCracks(int value) {
            return new VesselState(CURRENT_SCHEMA, wornPower, wornTicksRemaining, strain, traces, value, recoveryTicks);
        }
        public VesselState withRecovery(int ticks) {
            return new VesselState(CURRENT_SCHEMA, wornPower, wornTicksRemaining, strain, traces, cracks, ticks);
        }
        /**
         * Returns this same instance when the power is null, empty or already listed, so repeated
         * calls add nothing.
         */
        public VesselState withTrace(String power) {
            if (power == null || power.isEmpty() || traces.contains(power)) return this;
            List<String> merged = new ArrayList<>(traces);
            merged.add(power);
            return new VesselState(CURRENT_SCHEMA, wornPower, wornTicksRemaining, strain, merged, cracks, recoveryTicks);
        }
    }

    /** Compact durable copy of a victim's vessel power, with the thief and the original duration. */
    public record VesselRestoreState(String thiefId, String power, boolean permanent,
                                     int originalDuration, int amplifier) {
        /**
         * A missing thief or power decodes to an empty string, and a missing duration or amplifier
         * decodes to 0.
         */
        public static final Codec<VesselRestoreState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.optionalFieldOf("thief", "").forGetter(VesselRestoreState::thiefId),
                Codec.STRING.optionalFieldOf("power", "").forGetter(VesselRestoreState::power),
                Codec.BOOL.optionalFieldOf("permanent", false).forGetter(VesselRestoreState::permanent),
                Codec.INT.optionalFieldOf("duration", 0).forGetter(VesselRestoreState::originalDuration),
                Codec.INT.optionalFieldOf("amplifier", 0).forGetter(VesselRestoreState::amplifier)
        ).apply(instance, VesselRestoreState::new));

        /**
         * Replaces null strings with empty strings and clamps duration and amplifier to 0 or more;
         * the permanent flag is kept as given.
         */
        public VesselRestoreState {
            thiefId = thiefId == null ? "" : thiefId;
            power = power == null ? "" : power;
            originalDuration = Math.max(0, originalDuration);
            amplifier = Math.max(0, amplifier);
        }
    }
}
