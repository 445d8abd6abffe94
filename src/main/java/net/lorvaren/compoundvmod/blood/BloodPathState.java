/*
 * Holds one player's saved blood-path progress as an immutable record: blood, bond and mastery
 * meters, clocks for feeding, hunger drain and cooldowns, a bitmask of story and pending-dialogue
 * flags, and nested village, memory and progression states. Every change builds a new value
 * through the compact constructor, which re-clamps the meters, drops unknown flag bits and
 * upgrades older schemas. It also enforces two phase gates: a dormant state carries no blood,
 * mastery or village, and an awakened state whose first encounter is unacknowledged keeps only
 * that encounter's pending bit and empty nested state. Dialogue moves in two steps, with
 * markDialoguePending setting a shifted bit and acknowledgeDialogue swapping it for the story
 * flag. CODEC reads and writes NBT with defaults for absent fields, and validateCodec exercises
 * these rules through round-trips.
 */
package net.lorvaren.compoundvmod.blood;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;

/**
 * Only awaken, rebindBody and the constructor itself decide schemaVersion, awakened and
 * awakenedAt, because copy passes those three through unchanged.
 */
public record BloodPathState(int schemaVersion, boolean awakened, int blood, int bond, int mastery, long awakenedAt,
        long maryDueAt, long lastFeedAt, long lastHungerDrainAt, long gripCooldownUntil, long shadowStepCooldownUntil,
        int storyFlags, int lastTotemUses, BloodVillageState village, BloodMemoryState memory,
        BloodProgressionState progression) {

    /**
     * Decoded data with a lower schema_version takes the legacy progression path in the
     * constructor, and every built instance is stamped with this value.
     */
    public static final int CURRENT_SCHEMA = 3;
    /**
     * Upper clamp for blood, and the scale that hungerStage divides into stages.
     */
    public static final int MAX_BLOOD = 100;
    /**
     * Each story flag is a distinct bit below bit 16, so its pending twin from pendingDialogueFlag
     * lands in bits 16 to 28 without a collision; validateCodec checks this by counting bits.
     */
    public static final int FIRST_ENCOUNTER = 1 << 0;
    public static final int FIRST_SUNBURN = 1 << 1;
    public static final int FIRST_BITE = 1 << 2;
    public static final int TOTEM_USE = 1 << 3;
    public static final int VILLAGE_ASK = 1 << 4;
    public static final int VILLAGE_LEAVE = 1 << 5;
    public static final int VILLAGE_FINISH = 1 << 6;
    public static final int BITE_REQUEST = 1 << 7;
    public static final int BITE_REQUEST_2 = 1 << 8;
    public static final int LET_GO = 1 << 9;
    public static final int KNEEL = 1 << 10;
    public static final int SCULK_HIGH = 1 << 11;
    public static final int SCULK_LOW = 1 << 12;

    // Low thirteen bits are typed dialogue acknowledgements. The same thirteen bits shifted up by sixteen
    // mark those dialogues as fired but not yet acknowledged.
    private static final int DIALOGUE_FLAGS = FIRST_ENCOUNTER | FIRST_SUNBURN | FIRST_BITE | TOTEM_USE
            | VILLAGE_ASK | VILLAGE_LEAVE | VILLAGE_FINISH | BITE_REQUEST | BITE_REQUEST_2 | LET_GO
            | KNEEL | SCULK_HIGH | SCULK_LOW;
    private static final int DIALOGUE_PENDING_SHIFT = 16;
    private static final int DIALOGUE_PENDING_FLAGS = DIALOGUE_FLAGS << DIALOGUE_PENDING_SHIFT;
    private static final int FIRST_ENCOUNTER_PENDING = FIRST_ENCOUNTER << DIALOGUE_PENDING_SHIFT;
    /**
     * The constructor masks storyFlags with this, so any bit outside the two thirteen-bit bands,
     * such as bits 13 to 15 or 29 to 31, is dropped on construction and on decode.
     */
    private static final int KNOWN_FLAGS = DIALOGUE_FLAGS | DIALOGUE_PENDING_FLAGS;
    /**
     * Not awakened, so the constructor would zero blood and mastery even if they were given.
     */
    public static final BloodPathState DORMANT = new BloodPathState(CURRENT_SCHEMA, false, 0, 0, 0, 0L, 0L, 0L, 0L,
            0L, 0L, 0, 0, BloodVillageState.NONE, BloodMemoryState.EMPTY, BloodProgressionState.EMPTY);

    /**
     * Every field is optional with a default, so partial or older NBT still decodes;
     * schema_version defaults to 1, which marks a missing version as legacy. Decoded values pass
     * through the constructor, so out-of-range numbers are clamped rather than rejected.
     */
    public static final Codec<BloodPathState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("schema_version", 1).forGetter(BloodPathState::schemaVersion),
            Codec.BOOL.optionalFieldOf("awakened", false).forGetter(BloodPathState::awakened),
            Codec.INT.optionalFieldOf("blood", 0).forGetter(BloodPathState::blood),
            Codec.INT.optionalFieldOf("bond", 0).forGetter(BloodPathState::bond),
            Codec.INT.optionalFieldOf("mastery", 0).forGetter(BloodPathState::mastery),
            Codec.LONG.optionalFieldOf("awakened_at", 0L).forGetter(BloodPathState::awakenedAt),
            Codec.LONG.optionalFieldOf("mary_due_at", 0L).forGetter(BloodPathState::maryDueAt),
            Codec.LONG.optionalFieldOf("last_feed_at", 0L).forGetter(BloodPathState::lastFeedAt),
            Codec.LONG.optionalFieldOf("last_hunger_drain_at", 0L).forGetter(BloodPathState::lastHungerDrainAt),
            Codec.LONG.optionalFieldOf("grip_cooldown_until", 0L).forGetter(BloodPathState::gripCooldownUntil),
            Codec.LONG.optionalFieldOf("shadow_step_cooldown_until", 0L)
                    .forGetter(BloodPathState::shadowStepCooldownUntil),
            Codec.INT.optionalFieldOf("story_flags", 0).forGetter(BloodPathState::storyFlags),
            Codec.INT.optionalFieldOf("last_totem_uses", 0).forGetter(BloodPathState::lastTotemUses),
            BloodVillageState.CODEC.optionalFieldOf("village", BloodVillageState.NONE)
                    .forGetter(BloodPathState::village),
            BloodMemoryState.CODEC.optionalFieldOf("memory", BloodMemoryState.EMPTY)
                    .forGetter(BloodPathState::memory),
            BloodProgressionState.CODEC.optionalFieldOf("progression", BloodProgressionState.EMPTY)
                    .forGetter(BloodPathState::progression)
    ).apply(instance, BloodPathState::new));

    public BloodPathState {
        // Must be read before the next line overwrites schemaVersion with the current value.
        boolean legacySchema = schemaVersion < CURRENT_SCHEMA;
        schemaVersion = CURRENT_SCHEMA;
        // Example: a decoded blood of 140 becomes 100 and -5 becomes 0, while bond may go as low
        // as -100.
        blood = Mth.clamp(blood, 0, MAX_BLOOD);
        bond = Mth.clamp(bond, -100, 100);
        mastery = Mth.clamp(mastery, 0, 100);
        // Negative timestamps floor to 0, which rebindBody treats as an unset awakenedAt.
        awakenedAt = Math.max(0L, awakenedAt);
        maryDueAt = Math.max(0L, maryDueAt);
        lastFeedAt = Math.max(0L, lastFeedAt);
        lastHungerDrainAt = Math.max(0L, lastHungerDrainAt);
        gripCooldownUntil = Math.max(0L, gripCooldownUntil);
        shadowStepCooldownUntil = Math.max(0L, shadowStepCooldownUntil);
        storyFlags = storyFlags & KNOWN_FLAGS;
        lastTotemUses = Math.max(0, lastTotemUses);
        // Null nested states become their empty constants, so the methods below call into them
        // without null checks.
        village = village == null ? BloodVillageState.NONE : village;
        memory = memory == null ? BloodMemoryState.EMPTY : memory;
        progression = progression == null ? BloodProgressionState.EMPTY : progression;
        // A legacy save with no stored progression gets a baseline built from whether the first
        // encounter was acknowledged and from the already clamped mastery; stored progression is
        // kept as is.
        if (progression.equals(BloodProgressionState.EMPTY) && legacySchema) {
            progression = BloodProgressionState.legacyBaseline((storyFlags & FIRST_ENCOUNTER) != 0, mastery);
        }

        // Dormant state: blood, mastery and village are cleared, but storyFlags, bond, memory and
        // progression survive.
        if (!awakened) {
            blood = 0;
            mastery = 0;
            village = BloodVillageState.NONE;
        } else if ((storyFlags & FIRST_ENCOUNTER) == 0) {
            storyFlags = storyFlags & FIRST_ENCOUNTER_PENDING;
            bond = 0;
            village = BloodVillageState.NONE;
            memory = BloodMemoryState.EMPTY;
            progression = BloodProgressionState.EMPTY;
        }
    }

    /**
     * Starts a fresh path at 70 blood, with both hunger clocks at now and the current totem count
     * as baseline. With storyFlags 0 the constructor puts it in the pre-introduction phase, so
     * bond and nested state stay empty until completeFirstEncounter.
     */
    public static BloodPathState awaken(long now, long maryDueAt, int currentTotemUses) {
        return new BloodPathState(CURRENT_SCHEMA, true, 70, 0, 0, now, maryDueAt, now, now, 0L, 0L, 0,
                currentTotemUses, BloodVillageState.NONE, BloodMemoryState.EMPTY, BloodProgressionState.EMPTY);
    }

    /**
     * Moves an introduced player onto a new body: bond, story flags and memory carry over, while
     * blood restarts at 70, mastery, maryDueAt and both cooldowns reset and the village clears. A
     * player not yet awakened or introduced gets a plain awaken instead and loses any prior bond.
     */
    public BloodPathState rebindBody(long now, long maryDueAt, int currentTotemUses) {
        if (!awakened || !maryIntroduced()) return awaken(now, maryDueAt, currentTotemUses);
        long baseline = Math.max(0L, now);
        // awakenedAt is kept unless it was never set, and the hunger.bite progression step is
        // readied and opened, as completeFirstEncounter also does.
        return new BloodPathState(CURRENT_SCHEMA, true, 70, bond, 0,
                awakenedAt == 0L ? baseline : awakenedAt, 0L, baseline, baseline, 0L, 0L,
                storyFlags, Math.max(0, currentTotemUses), BloodVillageState.NONE,
                memory.remember("curse.body.rebound"),
                progression.makeReady("hunger.bite").open("hunger.bite"));
    }

    /**
     * Empties the body: blood, mastery, maryDueAt, lastFeedAt and both cooldowns go to 0 and the
     * drain clock goes to now, while awakened, bond, flags and progression remain.
     */
    public BloodPathState loseCursedBody(long now, int currentTotemUses) {
        MaryLocationStoryState locations = memory.locations();
        // An active location session is closed as UNKNOWN at now before memory is saved, and
        // consecration is cleared in either case.
        if (locations.session().active())
            locations = locations.resolve(MaryLocationOutcome.UNKNOWN, Math.max(0L, now));
        BloodMemoryState remembered = memory.withLocations(locations.withConsecration(MaryConsecrationState.NONE))
                .remember("curse.body.lost");
        return new BloodPathState(CURRENT_SCHEMA, awakened, 0, bond, 0, awakenedAt, 0L, 0L,
                Math.max(0L, now), 0L, 0L, storyFlags, Math.max(0, currentTotemUses),
                BloodVillageState.NONE, remembered, progression);
    }

    /**
     * True if any bit of flag is set, so a mask of several flags OR'ed together asks whether at
     * least one has fired.
     */
    public boolean hasTriggered(int flag) {
        return (storyFlags & flag) != 0;
    }

    public boolean maryIntroduced() {
        return hasTriggered(FIRST_ENCOUNTER);
    }

    /**
     * Checks the shifted pending twin of a story flag, not the flag itself.
     */
    public boolean dialoguePending(int dialogueFlag) {
        return hasTriggered(pendingDialogueFlag(dialogueFlag));
    }

    /** Marks a dialogue as fired but not yet acknowledged, without setting its story flag. */
    public BloodPathState markDialoguePending(int dialogueFlag) {
        // In the pre-introduction phase the constructor drops this bit unless dialogueFlag is
        // FIRST_ENCOUNTER.
        return markTriggered(pendingDialogueFlag(dialogueFlag));
    }

    /** Promotes exactly one pending dialogue into the permanent story ledger. */
    public BloodPathState acknowledgeDialogue(int dialogueFlag) {
        // Two constructor passes run here. For FIRST_ENCOUNTER the second pass is the one that
        // leaves the pre-introduction phase, and markTriggered also zeroes maryDueAt.
        return clearTriggered(pendingDialogueFlag(dialogueFlag)).markTriggered(dialogueFlag);
    }

    /** Acknowledges the first encounter and resets the feeding, hunger and totem baselines. */
    public BloodPathState completeFirstEncounter(long now, int currentTotemUses) {
        BloodPathState introduced = acknowledgeDialogue(FIRST_ENCOUNTER);
        long baseline = Math.max(0L, now);
        // Built from the acknowledged state, so introduced.storyFlags already has FIRST_ENCOUNTER.
        // Example: now 5000 with 9 uses gives lastFeedAt 5000, lastHungerDrainAt 5000 and
        // lastTotemUses 9.
        return introduced.copy(introduced.blood, introduced.bond, introduced.mastery, 0L, baseline, baseline,
                introduced.gripCooldownUntil, introduced.shadowStepCooldownUntil, introduced.storyFlags,
                Math.max(0, currentTotemUses), introduced.village,
                introduced.memory.remember("story.mary.introduced"),
                introduced.progression.makeReady("hunger.bite").open("hunger.bite"));
    }

    public BloodPathState clearTriggered(int flag) {
        // Clearing FIRST_ENCOUNTER from an awakened state sends it back into the pre-introduction
        // phase, where the constructor wipes bond and nested state.
        return copy(blood, bond, mastery, maryDueAt, lastFeedAt, lastHungerDrainAt, gripCooldownUntil,
                shadowStepCooldownUntil, storyFlags & ~flag, lastTotemUses, village, memory, progression);
    }

    private static int pendingDialogueFlag(int dialogueFlag) {
        // Maps a story flag onto its pending bit, for example FIRST_BITE at bit 2 onto bit 18.
        return dialogueFlag << DIALOGUE_PENDING_SHIFT;
    }

    public BloodPathState markTriggered(int flag) {
        // maryDueAt is zeroed only when flag equals FIRST_ENCOUNTER exactly; a combined mask that
        // contains it keeps the due time.
        long due = flag == FIRST_ENCOUNTER ? 0L : maryDueAt;
        return copy(blood, bond, mastery, due, lastFeedAt, lastHungerDrainAt, gripCooldownUntil,
                shadowStepCooldownUntil, storyFlags | flag, lastTotemUses, village, memory, progression);
    }

    public BloodPathState drainBlood(int amount, long drainTime) {
        // A negative amount counts as 0 and the constructor floors the result, so 10 blood drained
        // by 25 ends at 0; drainTime becomes the new lastHungerDrainAt.
        return copy(blood - Math.max(0, amount), bond, mastery, maryDueAt, lastFeedAt, drainTime, gripCooldownUntil,
                shadowStepCooldownUntil, storyFlags, lastTotemUses, village, memory, progression);
    }

    public BloodPathState spendBlood(int amount) {
        // Same arithmetic as drainBlood, but lastHungerDrainAt is left unchanged.
        return copy(blood - Math.max(0, amount), bond, mastery, maryDueAt, lastFeedAt, lastHungerDrainAt,
                gripCooldownUntil, shadowStepCooldownUntil, storyFlags, lastTotemUses, village, memory, progression);
    }

    public BloodPathState feed(int bloodGain, int bondDelta, int masteryGain, long now) {
        // Negative blood and mastery gains are ignored, while bondDelta may be negative; the
        // constructor clamps all three. Example: 70 blood fed 12 gives 82, and 95 fed 12 gives
        // 100; now becomes lastFeedAt.
        return copy(blood + Math.max(0, bloodGain), bond + bondDelta, mastery + Math.max(0, masteryGain), maryDueAt, now,
                lastHungerDrainAt, gripCooldownUntil, shadowStepCooldownUntil, storyFlags, lastTotemUses, village, memory, progression);
    }

    public BloodPathState adjustBond(int bondDelta) {
        // The constructor clamps the sum to -100..100, so repeated deltas saturate at the ends of
        // the range.
        return copy(blood, bond + bondDelta, mastery, maryDueAt, lastFeedAt, lastHungerDrainAt,
                gripCooldownUntil, shadowStepCooldownUntil, storyFlags, lastTotemUses, village, memory, progression);
    }

    public BloodPathState withTotemUses(int uses) {
        // The constructor floors a negative count to 0.
        return copy(blood, bond, mastery, maryDueAt, lastFeedAt, lastHungerDrainAt, gripCooldownUntil,
                shadowStepCooldownUntil, storyFlags, uses, village, memory, progression);
    }

    public BloodPathState withGripCooldown(long until) {
        return copy(blood, bond, mastery, maryDueAt, lastFeedAt, lastHungerDrainAt, until,
                shadowStepCooldownUntil, storyFlags, lastTotemUses, village, memory, progression);
    }

    public BloodPathState withShadowStepCooldown(long until) {
        return copy(blood, bond, mastery, maryDueAt, lastFeedAt, lastHungerDrainAt, gripCooldownUntil,
                until, storyFlags, lastTotemUses, village, memory, progression);
    }

    /**
     * Before the first encounter the constructor discards any village passed here, and it turns
     * null into NONE.
     */
    public BloodPathState withVillage(BloodVillageState updatedVillage) {
        return copy(blood, bond, mastery, maryDueAt, lastFeedAt, lastHungerDrainAt, gripCooldownUntil,
                shadowStepCooldownUntil, storyFlags, lastTotemUses, updatedVillage, memory, progression);
    }

    public BloodPathState withMemory(BloodMemoryState updatedMemory) {
        return copy(blood, bond, mastery, maryDueAt, lastFeedAt, lastHungerDrainAt, gripCooldownUntil,
                shadowStepCooldownUntil, storyFlags, lastTotemUses, village,
                updatedMemory == null ? BloodMemoryState.EMPTY : updatedMemory, progression);
    }

    public BloodPathState withProgression(BloodProgressionState updatedProgression) {
        return copy(blood, bond, mastery, maryDueAt, lastFeedAt, lastHungerDrainAt, gripCooldownUntil,
                shadowStepCooldownUntil, storyFlags, lastTotemUses, village, memory,
                updatedProgression == null ? BloodProgressionState.EMPTY : updatedProgression);
    }

    /**
     * Blood 0 gives stage 3, 1 to 15 gives 2, 16 to 35 gives 1, and 36 or more gives 0; blood is
     * never negative, so the first test only matches 0.
     */
    public int hungerStage() {
        if (blood <= 0) return 3;
        if (blood <= 15) return 2;
        if (blood <= 35) return 1;
        return 0;
    }

    public int bondLevel() {
        // Bond of -25 or lower maps to 0, 25 or higher maps to 2, and anything between maps to 1.
        return bond <= -25 ? 0 : bond >= 25 ? 2 : 1;
    }

    /**
     * Self-test that throws IllegalStateException at the first rule the record or its codec
     * breaks.
     */
    public static void validateCodec() {
        // Thirteen and thirteen bits adding up to 26 in the union shows the story and pending
        // bands do not overlap.
        if (Integer.bitCount(DIALOGUE_FLAGS) != 13
                || Integer.bitCount(DIALOGUE_PENDING_FLAGS) != 13
                || Integer.bitCount(KNOWN_FLAGS) != 26
                || FIRST_ENCOUNTER_PENDING != pendingDialogueFlag(FIRST_ENCOUNTER)) {
            throw new IllegalStateException("Blood path story flag allocation overlaps or has missing bits");
        }
        // awaken leaves this probe in the pre-introduction phase, so the constructor zeroes the
        // fed bond of 4 and discards the village. The round-trip compares blood 82, mastery 7 and
        // lastFeedAt 1200 along with those reset values.
        BloodPathState sample = BloodPathState.awaken(1_000L, 4_000L, 3)
                .feed(12, 4, 7, 1_200L)
                .withVillage(BloodVillageState.begin(new BlockPos(12, 70, -8), "minecraft:overworld", 5));
        Tag encoded = CODEC.encodeStart(NbtOps.INSTANCE, sample).result()
                .orElseThrow(() -> new IllegalStateException("Blood path codec could not encode its schema probe"));
        BloodPathState decoded = CODEC.parse(NbtOps.INSTANCE, encoded).result()
                .orElseThrow(() -> new IllegalStateException("Blood path codec could not decode its schema probe"));
        if (!sample.equals(decoded))
            throw new IllegalStateException("Blood path data changed during its NBT round-trip");

        // Only FIRST_ENCOUNTER's pending bit survives the constructor here; FIRST_BITE's pending
        // bit and FIRST_SUNBURN are dropped, as the checks below assert after a second round-trip.
        BloodPathState pendingEncounter = decoded.markDialoguePending(FIRST_ENCOUNTER)
                .markDialoguePending(FIRST_BITE)
                .markTriggered(FIRST_SUNBURN);
        Tag pendingEncoded = CODEC.encodeStart(NbtOps.INSTANCE, pendingEncounter).result()
                .orElseThrow(() -> new IllegalStateException("Blood path codec could not encode pending dialogue state"));
        pendingEncounter = CODEC.parse(NbtOps.INSTANCE, pendingEncoded).result()
                .orElseThrow(() -> new IllegalStateException("Blood path codec could not decode pending dialogue state"));
        if (pendingEncounter.maryIntroduced()
                || !pendingEncounter.dialoguePending(FIRST_ENCOUNTER)
                || pendingEncounter.dialoguePending(FIRST_BITE)
                || pendingEncounter.hasTriggered(FIRST_SUNBURN)
                || pendingEncounter.storyFlags() != FIRST_ENCOUNTER_PENDING
                || pendingEncounter.bond() != 0
                || pendingEncounter.village().active()
                || !pendingEncounter.village().pendingDialogues().isEmpty()) {
            throw new IllegalStateException("Pre-introduction Mary state accepted a narrative side effect");
        }

        // 5000 and 9 are the hunger clocks and totem baseline that the next check expects.
        BloodPathState completedEncounter = pendingEncounter.completeFirstEncounter(5_000L, 9);
        if (!completedEncounter.maryIntroduced()
                || completedEncounter.dialoguePending(FIRST_ENCOUNTER)
                || completedEncounter.maryDueAt() != 0L
                || completedEncounter.lastFeedAt() != 5_000L
                || completedEncounter.lastHungerDrainAt() != 5_000L
                || completedEncounter.lastTotemUses() != 9) {
            throw new IllegalStateException("First encounter did not establish clean narrative baselines");
        }

        BloodPathState pendingTotem = completedEncounter.markDialoguePending(TOTEM_USE);
        BloodPathState completedTotem = pendingTotem.acknowledgeDialogue(TOTEM_USE);
        if (pendingTotem.hasTriggered(TOTEM_USE)
                || !pendingTotem.dialoguePending(TOTEM_USE)
                || !completedTotem.hasTriggered(TOTEM_USE)
                || completedTotem.dialoguePending(TOTEM_USE)) {
            throw new IllegalStateException("Generic Mary dialogue pending-to-ack transition is invalid");
        }

        // Touches each saved memory section, so the equality check below covers queued dialogue,
        // the pet entry, the bond tier and lastBehindYouAt.
        BloodMemoryState contextualMemory = completedEncounter.memory()
                .remember("world.first.rain_shelter")
                .queueDialogue("mary.story.world.rain_react")
                .observePet(new UUID(7L, 11L), 6_000L)
                .withBondTracking(2, 8_000L)
                .withLastBehindYouAt(9_000L);
        BloodPathState contextual = completedEncounter.withMemory(contextualMemory);
        Tag contextualEncoded = CODEC.encodeStart(NbtOps.INSTANCE, contextual).result()
                .orElseThrow(() -> new IllegalStateException("Mary context memory could not be encoded"));
        BloodPathState contextualDecoded = CODEC.parse(NbtOps.INSTANCE, contextualEncoded).result()
                .orElseThrow(() -> new IllegalStateException("Mary context memory could not be decoded"));
        if (!contextual.equals(contextualDecoded)
                || !contextualDecoded.memory().hasPendingDialogue("mary.story.world.rain_react")
                || contextualDecoded.memory().pet(new UUID(7L, 11L)) == null
                || contextualDecoded.memory().lastBondTier() != 2
                || contextualDecoded.memory().lastBehindYouAt() != 9_000L) {
            throw new IllegalStateException("Persistent Mary context memory changed during NBT round-trip");
        }

        BlockPos firstVillage = new BlockPos(100, 70, 100);
        // Begins a visit and resolves it with a leave outcome; the check expects both the ask and
        // the leave dialogue queued, in that order.
        BloodVillageState villageLedger = completedEncounter.village()
                .beginNext(firstVillage, "minecraft:overworld", 5)
                .resolve("village_leave");
        if (!villageLedger.hasVisited("minecraft:overworld", firstVillage)
                || !villageLedger.pendingDialogues().equals(List.of("village_ask", "village_leave"))) {
            throw new IllegalStateException("Village visit or queued outcome was not retained");
        }
        // After both are acknowledged and a second visit begins, the decoded ledger must list two
        // visited villages and only the new ask dialogue.
        villageLedger = villageLedger.acknowledgeDialogue("village_ask")
                .acknowledgeDialogue("village_leave")
                .beginNext(new BlockPos(400, 70, 400), "minecraft:overworld", 4);
        BloodPathState repeatableVillage = completedEncounter.withVillage(villageLedger);
        Tag villageEncoded = CODEC.encodeStart(NbtOps.INSTANCE, repeatableVillage).result()
                .orElseThrow(() -> new IllegalStateException("Repeatable village state could not be encoded"));
        BloodPathState villageDecoded = CODEC.parse(NbtOps.INSTANCE, villageEncoded).result()
                .orElseThrow(() -> new IllegalStateException("Repeatable village state could not be decoded"));
        if (!repeatableVillage.equals(villageDecoded)
                || villageDecoded.village().visitedVillages().size() != 2
                || !villageDecoded.village().pendingDialogues().equals(List.of("village_ask"))) {
            throw new IllegalStateException("Repeatable village ledger changed during its NBT round-trip");
        }
    }

    /**
     * Keeps schemaVersion, awakened and awakenedAt from this instance and reruns the constructor,
     * so each with-style method is clamped and phase-gated the same way.
     */
    private BloodPathState copy(int blood, int bond, int mastery, long maryDueAt, long lastFeedAt,
                                long lastHungerDrainAt, long gripCooldownUntil,
                                long shadowStepCooldownUntil, int storyFlags, int lastTotemUses,
                                BloodVillageState village, BloodMemoryState memory,
                                BloodProgressionState progression) {
        return new BloodPathState(schemaVersion, awakened, blood, bond, mastery, awakenedAt, maryDueAt,
                lastFeedAt, lastHungerDrainAt, gripCooldownUntil, shadowStepCooldownUntil, storyFlags,
                lastTotemUses, village, memory, progression);
    }
}
