/*
 * Immutable record of which Blood Path veins a player has made ready and which are opened, kept as
 * lists of vein names. The compact constructor normalizes both lists on every creation and decode:
 * it maps legacy aliases, trims and lowercases, and drops unknown or repeated ids. As a result,
 * instances hold only ids from ORDERED. Transitions return new instances, with makeReady preceding
 * open, and the masks pack the lists into bits by ORDERED index.
 */
package net.lorvaren.compoundvmod.blood;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Server-authoritative investment state for the Blood Path.
 *
 * <p>{@code ready} veins may be opened; {@code opened} veins are in use. Persistent storage
 * keeps vein names, while the masks pack them by their index in {@link #ORDERED}.
 */
public record BloodProgressionState(List<String> readyVeins, List<String> openedVeins) {
    public static final String BITE = "hunger.bite";
    public static final String FEAST = "hunger.feast";
    public static final String DEVOUR = "hunger.devour";
    public static final String SANGUINE_SWARM = "hunger.sanguine_swarm";
    public static final String CURSE_ECHO = "crimson.curse_echo";
    /**
     * Retired ids are absent from ORDERED, so sanitize strips them from any loaded state.
     */
    @Deprecated public static final String BLOOD_GRIP = "retired.blood_grip";
    @Deprecated public static final String ARTERIAL_PULL = "retired.arterial_pull";
    @Deprecated public static final String BLOOD_RECALL = "retired.blood_recall";
    @Deprecated public static final String BLOOD_CROWN = "retired.blood_crown";
    public static final String BLOOD_FERVOR = "crimson.blood_fervor";
    public static final String THE_CHASE = "predator.the_chase";
    public static final String RELENTLESS = "predator.relentless";
    public static final String RED_THREAD = "crimson.red_thread";
    public static final String SPREADING = "crimson.spreading";
    /** Former name of {@link #RED_THREAD}. */
    @Deprecated public static final String CRIMSON_CONSECRATION = RED_THREAD;
    public static final String HEARTSIGHT = "heart.heartsight";
    public static final String PREDATORS_SCENT = "heart.predators_scent";
    public static final String SHARED_FORM = "heart.shared_form";

    /** Defines the bit order of the packed masks. */
    public static final List<String> ORDERED = List.of(
            BITE, FEAST, DEVOUR, SANGUINE_SWARM, CURSE_ECHO, THE_CHASE, RED_THREAD,
            SPREADING, BLOOD_FERVOR, HEARTSIGHT, PREDATORS_SCENT, SHARED_FORM, RELENTLESS);
    /**
     * An id must be in ORDERED to survive sanitize or makeReady. Reordering ORDERED changes every
     * mask bit while saved names stay valid, and the int masks limit it to 32 entries.
     */
    private static final Set<String> KNOWN = Set.copyOf(ORDERED);
    public static final BloodProgressionState EMPTY = new BloodProgressionState(List.of(), List.of());

    /**
     * Both lists are optional and default to empty, so data missing either field still decodes.
     */
    public static final Codec<BloodProgressionState> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.STRING.listOf().optionalFieldOf("ready", List.of()).forGetter(BloodProgressionState::readyVeins),
                    Codec.STRING.listOf().optionalFieldOf("opened", List.of()).forGetter(BloodProgressionState::openedVeins))
            .apply(instance, BloodProgressionState::new));

    public BloodProgressionState {
        readyVeins = sanitize(readyVeins); openedVeins = sanitize(openedVeins);
    }

    /**
     * An opened vein counts as ready even when a decoded state lists it only under opened.
     */
    public boolean isReady(String id) { return readyVeins.contains(id) || openedVeins.contains(id); }
    public boolean isOpened(String id) { return openedVeins.contains(id); }
    /**
     * Bit i is set when ORDERED.get(i) is present. For example, Bite plus The Chase gives 1 | 1<<5
     * = 33.
     */
    public int readyMask() { return mask(readyVeins); }
    public int openedMask() { return mask(openedVeins); }
    /**
     * Inverse of the mask bit index; an index outside ORDERED yields null.
     */
    public static String idAt(int index) {
        return index >= 0 && index < ORDERED.size() ? ORDERED.get(index) : null;
    }
    /**
     * Unknown or already ready ids return this unchanged; new ids are appended after the existing
     * ones.
     */
    public BloodProgressionState makeReady(String id) {
        if (!KNOWN.contains(id) || isReady(id)) { return this; }
        LinkedHashSet<String> next = new LinkedHashSet<>(readyVeins); next.add(id);
        return new BloodProgressionState(List.copyOf(next), openedVeins);
    }
    /**
     * Only a ready, not yet opened vein can be opened, and the id also stays in the ready list.
     */
    public BloodProgressionState open(String id) {
        if (!isReady(id) || isOpened(id)) { return this; }
        LinkedHashSet<String> next = new LinkedHashSet<>(openedVeins); next.add(id);
        return new BloodProgressionState(readyVeins, List.copyOf(next));
    }

    /** Derives a progression from the older introduction flag and mastery value. */
    public static BloodProgressionState legacyBaseline(boolean contractAccepted, int mastery) {
        // Example: contract not accepted and mastery 60 gives Feast and Devour ready with nothing
        // opened. With the contract accepted, Bite is also ready and opened.
        BloodProgressionState next = EMPTY;
        if (contractAccepted) {
            next = next.makeReady(BITE).open(BITE);
        }
        if (mastery >= 25) { next = next.makeReady(FEAST); }
        if (mastery >= 50) { next = next.makeReady(DEVOUR); }
        return next;
    }

    private static List<String> sanitize(List<String> input) {
        if (input == null || input.isEmpty()) { return List.of(); }
        LinkedHashSet<String> values = new LinkedHashSet<>();
        // Each entry is migrated before the KNOWN check, so an alias such as "claws" is kept as
        // Curse Echo. The set keeps first-seen order and drops repeats.
        for (String raw : input) { String id = migrateId(raw); if (KNOWN.contains(id)) { values.add(id); } }
        return List.copyOf(values);
    }
    private static String migrateId(String raw) {
        // A null entry maps to a value outside KNOWN, so sanitize drops it.
        if (raw == null) { return ""; }
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "talons", "crimson.talon", "crimson.talons", "claws", "crimson.claw", "crimson.claws" -> CURSE_ECHO;
            // Former consecration ids now map to Red Thread.
            case "crimson_consecration", "crimson.consecration", "consecration" -> RED_THREAD;
            default -> raw.trim().toLowerCase(Locale.ROOT);
        };
    }
    private static int mask(List<String> ids) {
        int mask = 0; for (int i = 0; i < ORDERED.size(); i++) { if (ids.contains(ORDERED.get(i))) { mask |= 1 << i; } }
        return mask;
    }
}
