/*
 * Holds one immutable, persisted snapshot of remembered string keys, outcome counters, a queue of
 * dialogue ids, per-pet records and bond timing. Each update method builds a new instance through
 * copy, which runs the compact constructor. That means values are normalized, deduplicated, capped
 * and clamped on every change, just as they are when decoded through CODEC. Keys and dialogue ids
 * share one normalizer, and dialogue ids must also start with "mary.". Several outcome methods
 * raise a counter and then call remember, so the counter and its matching key change together.
 */
package net.lorvaren.compoundvmod.blood;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.util.Mth;

/** Persistent memory keys, location counters, queued Mary dialogues and up to 24 remembered pets. */
public record BloodMemoryState(
        List<String> memories,
        int villagesCompleted,
        int villagesRefused,
        int villagesAbandoned,
        int mansionsCompleted,
        int outpostsCompleted,
        int meaningfulFeeds,
        int starvationRecoveries,
        MaryLocationStoryState locations,
        List<String> pendingDialogues,
        List<BloodPetMemory> pets,
        int lastBondTier,
        long bondTransitionCooldownUntil,
        long lastBehindYouAt) {
    /**
     * Caps apply after normalization and deduplication: the sanitizers keep the first 256 keys, 16
     * dialogue ids and 24 pets in list order and drop the rest.
     */
    public static final int MAX_MEMORIES = 256;
    public static final int MAX_PENDING_DIALOGUES = 16;
    public static final int MAX_PETS = 24;
    /**
     * lastBondTier starts at 1, which matches the codec's default when last_bond_tier is missing.
     */
    public static final BloodMemoryState EMPTY = new BloodMemoryState(List.of(), 0, 0, 0, 0, 0, 0, 0,
            MaryLocationStoryState.EMPTY, List.of(), List.of(), 1, 0L, 0L);

    /**
     * Every field is optional, with a default equal to the matching EMPTY value, so a save lacking
     * some fields still decodes. Decoded values then pass through the compact constructor like any
     * others. Stored names differ from accessor names; for example, memories are written under
     * "keys".
     */
    public static final Codec<BloodMemoryState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.listOf().optionalFieldOf("keys", List.of()).forGetter(BloodMemoryState::memories),
            Codec.INT.optionalFieldOf("villages_completed", 0).forGetter(BloodMemoryState::villagesCompleted),
            Codec.INT.optionalFieldOf("villages_refused", 0).forGetter(BloodMemoryState::villagesRefused),
            Codec.INT.optionalFieldOf("villages_abandoned", 0).forGetter(BloodMemoryState::villagesAbandoned),
            Codec.INT.optionalFieldOf("mansions_completed", 0).forGetter(BloodMemoryState::mansionsCompleted),
            Codec.INT.optionalFieldOf("outposts_completed", 0).forGetter(BloodMemoryState::outpostsCompleted),
            Codec.INT.optionalFieldOf("meaningful_feeds", 0).forGetter(BloodMemoryState::meaningfulFeeds),
            Codec.INT.optionalFieldOf("starvation_recoveries", 0).forGetter(BloodMemoryState::starvationRecoveries),
            MaryLocationStoryState.CODEC.optionalFieldOf("location_stories", MaryLocationStoryState.EMPTY)
                    .forGetter(BloodMemoryState::locations),
            Codec.STRING.listOf().optionalFieldOf("pending_mary_dialogues", List.of())
                    .forGetter(BloodMemoryState::pendingDialogues),
            BloodPetMemory.CODEC.listOf().optionalFieldOf("owned_pets", List.of()).forGetter(BloodMemoryState::pets),
            Codec.INT.optionalFieldOf("last_bond_tier", 1).forGetter(BloodMemoryState::lastBondTier),
            Codec.LONG.optionalFieldOf("bond_transition_cooldown_until", 0L)
                    .forGetter(BloodMemoryState::bondTransitionCooldownUntil),
            Codec.LONG.optionalFieldOf("last_behind_you_at", 0L).forGetter(BloodMemoryState::lastBehindYouAt)
    ).apply(instance, BloodMemoryState::new));

    /**
     * Afterwards no instance holds a null list, a negative counter or time, or an out-of-range
     * tier.
     */
    public BloodMemoryState {
        memories = sanitizeMemories(memories);
        villagesCompleted = counter(villagesCompleted);
        villagesRefused = counter(villagesRefused);
        villagesAbandoned = counter(villagesAbandoned);
        mansionsCompleted = counter(mansionsCompleted);
        outpostsCompleted = counter(outpostsCompleted);
        meaningfulFeeds = counter(meaningfulFeeds);
        starvationRecoveries = counter(starvationRecoveries);
        locations = locations == null ? MaryLocationStoryState.EMPTY : locations;
        pendingDialogues = sanitizePending(pendingDialogues);
        pets = sanitizePets(pets);
        // The tier is kept in 0..2; for example, 5 is stored as 2 and -1 as 0.
        lastBondTier = Mth.clamp(lastBondTier, 0, 2);
        bondTransitionCooldownUntil = Math.max(0L, bondTransitionCooldownUntil);
        lastBehindYouAt = Math.max(0L, lastBehindYouAt);
    }

    /**
     * Compares the argument as given, without the trimming and lowercasing that remember applies.
     * So "Hunger.X" is not found even after remember("Hunger.X") stored "hunger.x".
     */
    public boolean remembers(String key) {
        return key != null && memories.contains(key);
    }

    /**
     * Appends a normalized key to the insertion-ordered list. An empty or invalid key, or one
     * already held, returns this unchanged. When 256 keys are already held, the constructor's cap
     * keeps the first 256, so the new key is not stored.
     */
    public BloodMemoryState remember(String key) {
        String normalized = normalize(key);
        if (normalized.isEmpty() || memories.contains(normalized)) return this;
        LinkedHashSet<String> updated = new LinkedHashSet<>(memories);
        updated.add(normalized);
        return copy(List.copyOf(updated), villagesCompleted, villagesRefused, villagesAbandoned, mansionsCompleted,
                outpostsCompleted, meaningfulFeeds, starvationRecoveries, locations, pendingDialogues, pets,
                lastBondTier, bondTransitionCooldownUntil, lastBehindYouAt);
    }

    /**
     * sanitizeMemories keeps keys unique, so removing the first match removes the only one.
     */
    public BloodMemoryState forget(String key) {
        String normalized = normalize(key);
        if (normalized.isEmpty() || !memories.contains(normalized)) return this;
        ArrayList<String> updated = new ArrayList<>(memories);
        updated.remove(normalized);
        return copy(List.copyOf(updated), villagesCompleted, villagesRefused, villagesAbandoned, mansionsCompleted,
                outpostsCompleted, meaningfulFeeds, starvationRecoveries, locations, pendingDialogues, pets,
                lastBondTier, bondTransitionCooldownUntil, lastBehindYouAt);
    }

    public boolean hasPendingDialogue(String canonicalId) {
        return canonicalId != null && pendingDialogues.contains(canonicalId);
    }

    /**
     * Appends to the end of a first-in, first-out queue. Ids without the prefix, duplicates, and
     * any id arriving once 16 are queued are ignored, and this is returned.
     */
    public BloodMemoryState queueDialogue(String canonicalId) {
        String normalized = normalizeDialogue(canonicalId);
        if (normalized.isEmpty() || pendingDialogues.contains(normalized)
                || pendingDialogues.size() >= MAX_PENDING_DIALOGUES) return this;
        ArrayList<String> updated = new ArrayList<>(pendingDialogues);
        updated.add(normalized);
        return copy(memories, villagesCompleted, villagesRefused, villagesAbandoned, mansionsCompleted,
                outpostsCompleted, meaningfulFeeds, starvationRecoveries, locations, List.copyOf(updated), pets,
                lastBondTier, bondTransitionCooldownUntil, lastBehindYouAt);
    }

    /**
     * Only the head of the queue can be acknowledged, and any other id changes nothing. With queue
     * [a, b], acknowledging b leaves [a, b], while acknowledging a leaves [b].
     */
    public BloodMemoryState acknowledgeDialogue(String canonicalId) {
        String normalized = normalizeDialogue(canonicalId);
        if (normalized.isEmpty() || pendingDialogues.isEmpty()
                || !pendingDialogues.getFirst().equals(normalized)) return this;
        return copy(memories, villagesCompleted, villagesRefused, villagesAbandoned, mansionsCompleted,
                outpostsCompleted, meaningfulFeeds, starvationRecoveries, locations,
                List.copyOf(pendingDialogues.subList(1, pendingDialogues.size())), pets,
                lastBondTier, bondTransitionCooldownUntil, lastBehindYouAt);
    }

    /**
     * Linear search over at most 24 records; returns null for a null id or an unknown pet.
     */
    public BloodPetMemory pet(UUID petId) {
        if (petId == null) return null;
        for (BloodPetMemory pet : pets) if (pet.petId().equals(petId)) return pet;
        return null;
    }

    /**
     * A known pet is replaced in place by the result of its observed method. An unknown pet is
     * appended, first evicting the record with the smallest lastObservedAt when 24 are already
     * held. Negative times are stored as 0.
     */
    public BloodMemoryState observePet(UUID petId, long now) {
        if (petId == null) return this;
        long observedAt = Math.max(0L, now);
        ArrayList<BloodPetMemory> updated = new ArrayList<>(pets);
        for (int i = 0; i < updated.size(); i++) {
            BloodPetMemory known = updated.get(i);
            if (!known.petId().equals(petId)) continue;
            BloodPetMemory observed = known.observed(observedAt);
            // Record equality means the observation changed nothing, so the current instance is
            // returned without a copy.
            if (observed.equals(known)) return this;
            updated.set(i, observed);
            return withPets(updated);
        }
        // On a sequential stream, min keeps the first of equal values, so ties evict the earliest
        // record in list order.
        if (updated.size() >= MAX_PETS) {
            BloodPetMemory oldest = updated.stream().min(Comparator.comparingLong(BloodPetMemory::lastObservedAt))
                    .orElse(updated.getFirst());
            updated.remove(oldest);
        }
        // New records get observedAt in both time positions and false for their flag.
        updated.add(new BloodPetMemory(petId, observedAt, observedAt, false));
        return withPets(updated);
    }

    /**
     * Calls resolveTameDialogue only for a matching pet whose tameDialogueResolved is false. An
     * unknown pet, or one already resolved, leaves the state unchanged.
     */
    public BloodMemoryState resolvePetTameDialogue(UUID petId) {
        if (petId == null) return this;
        ArrayList<BloodPetMemory> updated = new ArrayList<>(pets);
        for (int i = 0; i < updated.size(); i++) {
            BloodPetMemory known = updated.get(i);
            if (!known.petId().equals(petId) || known.tameDialogueResolved()) continue;
            updated.set(i, known.resolveTameDialogue());
            return withPets(updated);
        }
        return this;
    }

    /**
     * The lookup avoids building a copy when the id is absent.
     */
    public BloodMemoryState removePet(UUID petId) {
        if (petId == null || pet(petId) == null) return this;
        ArrayList<BloodPetMemory> updated = new ArrayList<>(pets);
        updated.removeIf(pet -> pet.petId().equals(petId));
        return withPets(updated);
    }

    /**
     * Sets tier and cooldown together, with the same clamping as the constructor; lastBehindYouAt
     * is kept.
     */
    public BloodMemoryState withBondTracking(int tier, long cooldownUntil) {
        return copy(memories, villagesCompleted, villagesRefused, villagesAbandoned, mansionsCompleted,
                outpostsCompleted, meaningfulFeeds, starvationRecoveries, locations, pendingDialogues, pets,
                Mth.clamp(tier, 0, 2), Math.max(0L, cooldownUntil), lastBehindYouAt);
    }

    public BloodMemoryState withLastBehindYouAt(long now) {
        return copy(memories, villagesCompleted, villagesRefused, villagesAbandoned, mansionsCompleted,
                outpostsCompleted, meaningfulFeeds, starvationRecoveries, locations, pendingDialogues, pets,
                lastBondTier, bondTransitionCooldownUntil, Math.max(0L, now));
    }

    /**
     * Raises the village count and records the matching key. remember leaves the key list alone
     * when the key is already there, so repeated completions only add to the count.
     */
    public BloodMemoryState completeVillage() {
        return copy(memories, villagesCompleted + 1, villagesRefused, villagesAbandoned, mansionsCompleted,
                outpostsCompleted, meaningfulFeeds, starvationRecoveries, locations, pendingDialogues, pets,
                lastBondTier, bondTransitionCooldownUntil, lastBehindYouAt)
                .remember("location.village.completed");
    }

    /**
     * A refusal always counts as refused. An abandoned one also counts as abandoned and stores the
     * abandoned key instead of the refused one; for example, two refusals with one abandoned give
     * refused 2 and abandoned 1.
     */
    public BloodMemoryState refuseVillage(boolean abandoned) {
        return copy(memories, villagesCompleted, villagesRefused + 1,
                villagesAbandoned + (abandoned ? 1 : 0), mansionsCompleted, outpostsCompleted,
                meaningfulFeeds, starvationRecoveries, locations, pendingDialogues, pets, lastBondTier,
                bondTransitionCooldownUntil, lastBehindYouAt)
                .remember(abandoned ? "location.village.abandoned" : "location.village.refused");
    }

    public BloodMemoryState completeMansion() {
        return copy(memories, villagesCompleted, villagesRefused, villagesAbandoned, mansionsCompleted + 1,
                outpostsCompleted, meaningfulFeeds, starvationRecoveries, locations, pendingDialogues, pets,
                lastBondTier, bondTransitionCooldownUntil, lastBehindYouAt)
                .remember("location.mansion.completed");
    }

    /**
     * Unlike villages, mansion refusals keep no counter and only record a key; outpost refusals
     * below follow the same rule.
     */
    public BloodMemoryState refuseMansion(boolean abandoned) {
        return remember(abandoned ? "location.mansion.abandoned" : "location.mansion.refused");
    }

    public BloodMemoryState completeOutpost() {
        return copy(memories, villagesCompleted, villagesRefused, villagesAbandoned, mansionsCompleted,
                outpostsCompleted + 1, meaningfulFeeds, starvationRecoveries, locations, pendingDialogues, pets,
                lastBondTier, bondTransitionCooldownUntil, lastBehindYouAt)
                .remember("location.outpost.completed");
    }

    public BloodMemoryState refuseOutpost(boolean abandoned) {
        return remember(abandoned ? "location.outpost.abandoned" : "location.outpost.refused");
    }

    public BloodMemoryState withLocations(MaryLocationStoryState next) {
        return copy(memories, villagesCompleted, villagesRefused, villagesAbandoned, mansionsCompleted,
                outpostsCompleted, meaningfulFeeds, starvationRecoveries, next, pendingDialogues, pets,
                lastBondTier, bondTransitionCooldownUntil, lastBehindYouAt);
    }

    public BloodMemoryState recordMeaningfulFeed() {
        return copy(memories, villagesCompleted, villagesRefused, villagesAbandoned, mansionsCompleted,
                outpostsCompleted, meaningfulFeeds + 1, starvationRecoveries, locations, pendingDialogues, pets,
                lastBondTier, bondTransitionCooldownUntil, lastBehindYouAt);
    }

    /**
     * Counted at most once while the key is remembered: the first call raises the counter and
     * stores the key, and later calls return this. After forget removes the key, the next call
     * counts again.
     */
    public BloodMemoryState recordStarvationRecovery() {
        if (remembers("hunger.survived_starvation")) return this;
        return copy(memories, villagesCompleted, villagesRefused, villagesAbandoned, mansionsCompleted,
                outpostsCompleted, meaningfulFeeds, starvationRecoveries + 1, locations, pendingDialogues, pets,
                lastBondTier, bondTransitionCooldownUntil, lastBehindYouAt)
                .remember("hunger.survived_starvation");
    }

    private BloodMemoryState withPets(List<BloodPetMemory> updated) {
        return copy(memories, villagesCompleted, villagesRefused, villagesAbandoned, mansionsCompleted,
                outpostsCompleted, meaningfulFeeds, starvationRecoveries, locations, pendingDialogues, updated,
                lastBondTier, bondTransitionCooldownUntil, lastBehindYouAt);
    }

    /**
     * Each change goes through the canonical constructor, so the sanitizing rules apply to every
     * new state.
     */
    private BloodMemoryState copy(List<String> nextMemories, int nextVillagesCompleted, int nextVillagesRefused,
                                  int nextVillagesAbandoned, int nextMansionsCompleted,
                                  int nextOutpostsCompleted, int nextMeaningfulFeeds,
                                  int nextStarvationRecoveries, MaryLocationStoryState nextLocations,
                                  List<String> nextPendingDialogues, List<BloodPetMemory> nextPets,
                                  int nextLastBondTier, long nextBondCooldown, long nextBehindYouAt) {
        return new BloodMemoryState(nextMemories, nextVillagesCompleted, nextVillagesRefused,
                nextVillagesAbandoned, nextMansionsCompleted, nextOutpostsCompleted, nextMeaningfulFeeds,
                nextStarvationRecoveries, nextLocations, nextPendingDialogues, nextPets, nextLastBondTier,
                nextBondCooldown, nextBehindYouAt);
    }

    /**
     * Keeps first-seen order and drops values that become equal after normalization, such as "
     * A.b" and "a.B".
     */
    private static List<String> sanitizeMemories(List<String> input) {
        if (input == null || input.isEmpty()) return List.of();
        Set<String> values = new LinkedHashSet<>();
        for (String raw : input) {
            String value = normalize(raw);
            if (!value.isEmpty()) values.add(value);
            // The size check runs after each add, so the loop stops at exactly MAX_MEMORIES
            // values; sanitizePending below has the same shape.
            if (values.size() >= MAX_MEMORIES) break;
        }
        return List.copyOf(values);
    }

    private static List<String> sanitizePending(List<String> input) {
        if (input == null || input.isEmpty()) return List.of();
        Set<String> values = new LinkedHashSet<>();
        for (String raw : input) {
            String value = normalizeDialogue(raw);
            if (!value.isEmpty()) values.add(value);
            if (values.size() >= MAX_PENDING_DIALOGUES) break;
        }
        return List.copyOf(values);
    }

    /**
     * Pets are unique by id, and with duplicate ids the earlier entry wins through putIfAbsent.
     * Null entries, and entries whose id equals new UUID(0L, 0L), are dropped.
     */
    private static List<BloodPetMemory> sanitizePets(List<BloodPetMemory> input) {
        if (input == null || input.isEmpty()) return List.of();
        LinkedHashMap<UUID, BloodPetMemory> values = new LinkedHashMap<>();
        for (BloodPetMemory pet : input) {
            if (pet != null && !pet.petId().equals(new UUID(0L, 0L))) {
                values.putIfAbsent(pet.petId(), pet);
            }
            if (values.size() >= MAX_PETS) break;
        }
        return List.copyOf(values.values());
    }

    /**
     * An id without the "mary." prefix becomes empty, so callers treat it as invalid and ignore
     * it.
     */
    private static String normalizeDialogue(String id) {
        String value = normalize(id);
        return value.startsWith("mary.") ? value : "";
    }

    /**
     * Returns "" for null, blank, or any value with a character outside lowercase letters, digits
     * and _ . : / -. Locale.ROOT makes lowercasing the same under every default locale. For
     * example, " Location.Village " becomes "location.village", while "a b" becomes "".
     */
    private static String normalize(String key) {
        if (key == null) return "";
        String value = key.trim().toLowerCase(Locale.ROOT);
        // Truncation happens before the pattern check, so a valid 200-character key is kept as its
        // first 128 characters rather than rejected.
        if (value.length() > 128) value = value.substring(0, 128);
        return value.matches("[a-z0-9_.:/-]+") ? value : "";
    }

    /**
     * Counters stay in 0..1,000,000, so an increment at the limit is clamped back to 1,000,000 and
     * cannot overflow int.
     */
    private static int counter(int value) {
        return Mth.clamp(value, 0, 1_000_000);
    }
}
