/*
 * Immutable village quest state, rebuilt on each transition. beginNext starts a village and queues
 * the ask dialogue, recordVictim counts kills while active, resolve ends the village and queues an
 * outcome, and acknowledgeDialogue pops the queue head. Visited villages are remembered by
 * proximity, so anchors near each other count as one. The compact constructor clamps counts, caps
 * both lists and clears active-only fields on every decode and transition.
 */
package net.lorvaren.compoundvmod.blood;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

/**
 * Server-authoritative village goal state: the active village and its victim count, the
 * villages already visited and the village dialogues still waiting to be shown.
 */
public record BloodVillageState(boolean active, long anchor, String dimension, int victimGoal,
                                int victims, List<BloodVillageIdentity> visitedVillages,
                                List<String> pendingDialogues) {
    public static final int MAX_VISITED_VILLAGES = 64;
    public static final int MAX_PENDING_DIALOGUES = 3;
    /**
     * Anchors within 96 blocks horizontally in the same dimension count as the same village.
     */
    public static final double IDENTITY_MATCH_RADIUS = 96.0D;
    public static final BloodVillageState NONE = new BloodVillageState(
            false, 0L, "", 0, 0, List.of(), List.of());

    public static final Codec<BloodVillageState> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.BOOL.optionalFieldOf("active", false).forGetter(BloodVillageState::active),
                    Codec.LONG.optionalFieldOf("anchor", 0L).forGetter(BloodVillageState::anchor),
                    Codec.STRING.optionalFieldOf("dimension", "").forGetter(BloodVillageState::dimension),
                    Codec.INT.optionalFieldOf("victim_goal", 0).forGetter(BloodVillageState::victimGoal),
                    Codec.INT.optionalFieldOf("victims", 0).forGetter(BloodVillageState::victims),
                    BloodVillageIdentity.CODEC.listOf().optionalFieldOf("visited_villages", List.of())
                            .forGetter(BloodVillageState::visitedVillages),
                    Codec.STRING.listOf().optionalFieldOf("pending_dialogues", List.of())
                            .forGetter(BloodVillageState::pendingDialogues))
            .apply(instance, BloodVillageState::new));

    /**
     * Counts are clamped to 0–64. An inactive state always ends up with a zero anchor, empty
     * dimension and zero counts, whatever was passed in.
     */
    public BloodVillageState {
        victimGoal = Mth.clamp(victimGoal, 0, 64);
        victims = Mth.clamp(victims, 0, 64);
        dimension = dimension == null ? "" : dimension.trim();
        visitedVillages = sanitizeVisits(visitedVillages);
        pendingDialogues = sanitizePending(pendingDialogues);
        if (!active) {
            anchor = 0L; dimension = ""; victimGoal = 0; victims = 0;
        }
    }

    public static BloodVillageState begin(BlockPos anchor, String dimension, int victimGoal) {
        return NONE.beginNext(anchor, dimension, victimGoal);
    }

    /**
     * Adds the anchor to the visits unless one within 96 blocks is known, resets victims to 0 and
     * forces a goal of at least 1. A previous active village is replaced, not resolved.
     */
    public BloodVillageState beginNext(BlockPos nextAnchor, String nextDimension, int nextVictimGoal) {
        List<BloodVillageIdentity> visits = remember(nextDimension, nextAnchor);
        return new BloodVillageState(true, nextAnchor.asLong(), nextDimension,
                Mth.clamp(nextVictimGoal, 1, 64), 0,
                visits, appendPending(pendingDialogues, "village_ask"));
    }

    public BlockPos anchorPos() { return BlockPos.of(anchor); }

    /**
     * Does nothing when inactive; the constructor's clamp keeps the count from passing 64.
     */
    public BloodVillageState recordVictim() {
        return active ? new BloodVillageState(true, anchor, dimension, victimGoal, victims + 1,
                visitedVillages, pendingDialogues) : this;
    }

    public boolean hasVisited(String candidateDimension, BlockPos candidateAnchor) {
        return visitedVillages.stream()
                .anyMatch(identity -> identity.matches(candidateDimension, candidateAnchor, IDENTITY_MATCH_RADIUS));
    }

    public boolean hasPendingDialogue(String dialogueId) { return pendingDialogues.contains(dialogueId); }

    /**
     * Remembers the current anchor if no nearby visit exists, clears the active fields and queues
     * the outcome. An outcome other than the three accepted dialogue ids is discarded by the
     * constructor.
     */
    public BloodVillageState resolve(String outcomeDialogue) {
        if (!active) { return this; }
        List<BloodVillageIdentity> visits = remember(dimension, anchorPos());
        return new BloodVillageState(false, 0L, "", 0, 0, visits,
                appendPending(pendingDialogues, outcomeDialogue));
    }

    /**
     * Dialogues are consumed strictly in order. Only the head can be acknowledged, and any other
     * id leaves the state unchanged.
     */
    public BloodVillageState acknowledgeDialogue(String dialogueId) {
        if (pendingDialogues.isEmpty() || !pendingDialogues.getFirst().equals(dialogueId)) {
            return this;
        }
        return new BloodVillageState(active, anchor, dimension, victimGoal, victims, visitedVillages,
                List.copyOf(pendingDialogues.subList(1, pendingDialogues.size())));
    }

    /**
     * Returns the existing list when a nearby visit exists; otherwise appends the visit and keeps
     * the newest 64 entries.
     */
    private List<BloodVillageIdentity> remember(String candidateDimension, BlockPos candidateAnchor) {
        if (hasVisited(candidateDimension, candidateAnchor)) { return visitedVillages; }
        ArrayList<BloodVillageIdentity> visits = new ArrayList<>(visitedVillages);
        visits.add(BloodVillageIdentity.of(candidateDimension, candidateAnchor));
        if (visits.size() > MAX_VISITED_VILLAGES) {
            visits = new ArrayList<>(visits.subList(visits.size() - MAX_VISITED_VILLAGES, visits.size()));
        }
        return List.copyOf(visits);
    }

    private static List<BloodVillageIdentity> sanitizeVisits(List<BloodVillageIdentity> visits) {
        if (visits == null || visits.isEmpty()) { return List.of(); }
        ArrayList<BloodVillageIdentity> sanitized = new ArrayList<>();
        for (BloodVillageIdentity identity : visits) {
            // Null entries and identities with a blank dimension are dropped before the cap is
            // applied.
            if (identity != null && !identity.dimension().isBlank()) {
                sanitized.add(identity);
            }
        }
        // Preserve the most recent records if an older/malformed state exceeds the cap.
        if (sanitized.size() > MAX_VISITED_VILLAGES) {
            sanitized = new ArrayList<>(sanitized.subList(sanitized.size() - MAX_VISITED_VILLAGES, sanitized.size()));
        }
        return List.copyOf(sanitized);
    }

    private static List<String> sanitizePending(List<String> pending) {
        if (pending == null || pending.isEmpty()) { return List.of(); }
        LinkedHashSet<String> sanitized = new LinkedHashSet<>();
        for (String dialogueId : pending) {
            // Only the three known dialogue ids are kept, repeats are dropped and reading stops
            // once three are held.
            if ("village_ask".equals(dialogueId) || "village_leave".equals(dialogueId)
                    || "village_finish".equals(dialogueId)) {
                sanitized.add(dialogueId);
            }
            if (sanitized.size() >= MAX_PENDING_DIALOGUES) { break; }
        }
        return List.copyOf(sanitized);
    }

    private static List<String> appendPending(List<String> pending, String dialogueId) {
        ArrayList<String> next = new ArrayList<>(pending);
        // A full queue or an already queued id leaves the list unchanged, so a new dialogue is
        // lost rather than displacing an older one.
        if (!next.contains(dialogueId) && next.size() < MAX_PENDING_DIALOGUES) {
            next.add(dialogueId);
        }
        return List.copyOf(next);
    }
}
