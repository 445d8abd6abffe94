/*
 * Holds a bond's state as an immutable record: favor, rite and offering bit sets, a cult stage
 * ordinal, a completed-task count, one active task with its progress and nonce, and whether the
 * final ritual was claimed. Each transition method returns a new instance through copy, so the
 * compact constructor re-clamps every field on each change and on each codec decode. Tasks move
 * through assignTask, then advanceTask or resetTaskProgress, then completeTask or clearActiveTask.
 * claimFinalRitual needs the CONSECRATED stage and no active task.
 */
package net.lorvaren.compoundvmod.entity.witness;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.Mth;

public record VeiledWitnessBond(
        int favor,
        int receivedRites,
        int offeringMask,
        int cultStage,
        int completedTasks,
        String activeTaskId,
        int taskProgress,
        long taskNonce,
        boolean finalRitualClaimed) {
    public static final int SAMPLE_RITE = 1;
    public static final int COMPOUND_V_RITE = 2;
    public static final int VEIL_BOUND_RITE = 4;
    /**
     * Zero for every number and flag, with the HEARD ordinal as the stage and no active task.
     */
    public static final VeiledWitnessBond EMPTY = new VeiledWitnessBond(0, 0, 0, CultStage.HEARD.ordinal(), 0, "", 0, 0L, false);
    /**
     * Each optionalFieldOf default matches EMPTY, so a save with missing keys decodes to the empty
     * bond. Decoded values pass through the compact constructor, so out-of-range saved numbers are
     * clamped on load.
     */
    public static final Codec<VeiledWitnessBond> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                            Codec.INT.optionalFieldOf("favor", 0).forGetter(VeiledWitnessBond::favor),
                            Codec.INT.optionalFieldOf("received_rites", 0).forGetter(VeiledWitnessBond::receivedRites),
                            Codec.INT.optionalFieldOf("offering_mask", 0).forGetter(VeiledWitnessBond::offeringMask),
                            Codec.INT.optionalFieldOf("cult_stage", CultStage.HEARD.ordinal()).forGetter(VeiledWitnessBond::cultStage),
                            Codec.INT.optionalFieldOf("completed_tasks", 0).forGetter(VeiledWitnessBond::completedTasks),
                            Codec.STRING.optionalFieldOf("active_task", "").forGetter(VeiledWitnessBond::activeTaskId),
                            Codec.INT.optionalFieldOf("task_progress", 0).forGetter(VeiledWitnessBond::taskProgress),
                            Codec.LONG.optionalFieldOf("task_nonce", 0L).forGetter(VeiledWitnessBond::taskNonce),
                            Codec.BOOL.optionalFieldOf("final_ritual_claimed", false).forGetter(VeiledWitnessBond::finalRitualClaimed))
                    .apply(instance, VeiledWitnessBond::new));

    /**
     * Normalizes every field: favor 130 becomes 100, receivedRites 13 (8+4+1) keeps only the three
     * rite bits and becomes 5, and offeringMask keeps its low five bits. A blank task id such as "
     * " becomes "", and its progress and nonce are zeroed, so an empty slot always reads as ("",
     * 0, 0).
     */
    public VeiledWitnessBond {
        favor = Mth.clamp(favor, 0, 100);
        receivedRites &= SAMPLE_RITE | COMPOUND_V_RITE | VEIL_BOUND_RITE;
        offeringMask &= 0x1f;
        cultStage = Mth.clamp(cultStage, CultStage.HEARD.ordinal(), CultStage.CONSECRATED.ordinal());
        completedTasks = Mth.clamp(completedTasks, 0, 10000);
        activeTaskId = activeTaskId == null ? "" : activeTaskId;
        taskProgress = Mth.clamp(taskProgress, 0, 10000);
        if (activeTaskId.isBlank()) {
            activeTaskId = "";
            taskProgress = 0;
            taskNonce = 0L;
        }
    }

    /**
     * Favor can pass 100 here, and the constructor caps it. Offering bits are ORed in, so offering
     * the same thing twice leaves the mask unchanged.
     */
    public VeiledWitnessBond offer(VeiledOffering offering) {
        return copy(favor + offering.favor(), receivedRites, offeringMask | offering.mask(), cultStage, completedTasks, activeTaskId, taskProgress, taskNonce, finalRitualClaimed);
    }

    public boolean hasReceived(int rite) {
        return (receivedRites & rite) != 0;
    }

    /**
     * Bits outside the three rite constants are dropped by the constructor.
     */
    public VeiledWitnessBond receive(int rite) {
        return copy(favor, receivedRites | rite, offeringMask, cultStage, completedTasks, activeTaskId, taskProgress, taskNonce, finalRitualClaimed);
    }

    public boolean hasOffered(VeiledOffering offering) {
        return (offeringMask & offering.mask()) != 0;
    }

    /**
     * Reuses the three rite constants as the low offering bits and counts the ones that are set,
     * ignoring bits 8 and 16. Example: offeringMask 22 (0b10110) & 7 = 6, which gives 2.
     */
    public int foundationVariety() {
        int foundations = SAMPLE_RITE | COMPOUND_V_RITE | VEIL_BOUND_RITE;
        return Integer.bitCount(offeringMask & foundations);
    }

    public boolean knowsThreeVerses() {
        return foundationVariety() == 3;
    }

    public CultStage stage() {
        return CultStage.byOrdinal(cultStage);
    }

    public boolean hasActiveTask() {
        return !activeTaskId.isEmpty();
    }

    /**
     * Returns this unchanged while a task is active or the final ritual is claimed. A nonce of 0
     * is replaced with 1, so an assigned task never carries the 0 that marks an empty slot. A task
     * with a blank id is wiped back to an empty slot by the constructor.
     */
    public VeiledWitnessBond assignTask(CultTaskDefinition task, long nonce) {
        if (hasActiveTask() || finalRitualClaimed) return this;
        long safeNonce = nonce == 0L ? 1L : nonce;
        return copy(favor, receivedRites, offeringMask, cultStage, completedTasks, task.id(), 0, safeNonce, finalRitualClaimed);
    }

    /**
     * Progress stops at required. Example: progress 3, amount 4 and required 5 give 5, not 7. Zero
     * or negative amounts are ignored.
     */
    public VeiledWitnessBond advanceTask(int amount, int required) {
        if (!hasActiveTask() || amount <= 0) return this;
        return copy(favor, receivedRites, offeringMask, cultStage, completedTasks, activeTaskId, Math.min(required, taskProgress + amount), taskNonce, finalRitualClaimed);
    }

    public VeiledWitnessBond clearActiveTask() {
        if (!hasActiveTask()) return this;
        return copy(favor, receivedRites, offeringMask, cultStage, completedTasks, "", 0, 0L, finalRitualClaimed);
    }

    /**
     * Keeps the task id and nonce and zeroes only the progress.
     */
    public VeiledWitnessBond resetTaskProgress() {
        if (!hasActiveTask() || taskProgress == 0) return this;
        return copy(favor, receivedRites, offeringMask, cultStage, completedTasks, activeTaskId, 0, taskNonce, finalRitualClaimed);
    }

    /**
     * Once completedTasks reaches the progression size, forces the CONSECRATED stage, raises favor
     * to at least that stage's minimum, and clears any active task. The claim flag is kept.
     */
    public VeiledWitnessBond reconcileCompletedPath() {
        if (completedTasks < CultTaskDefinition.PROGRESSION.size()) return this;

        int repairedFavor = Math.max(favor, CultStage.CONSECRATED.minimumFavor());
        return copy(repairedFavor, receivedRites, offeringMask, CultStage.CONSECRATED.ordinal(), completedTasks, "", 0, 0L, finalRitualClaimed);
    }

    /**
     * The given task must be the active one, and its progress must meet its requirement. Favor is
     * clamped before the stage is resolved, so the resolver sees the value that will be stored.
     * Completing SURRENDERED_VOW also grants the VEIL_BOUND_RITE bit.
     */
    public VeiledWitnessBond completeTask(CultTaskDefinition task) {
        if (!task.id().equals(activeTaskId) || taskProgress < task.required()) return this;
        int nextCompleted = completedTasks + 1;
        int nextFavor = Mth.clamp(favor + task.favorReward(), 0, 100);
        CultStage nextStage = CultStage.resolve(stage(), nextFavor, nextCompleted);
        int nextRites = task == CultTaskDefinition.SURRENDERED_VOW ? receivedRites | VEIL_BOUND_RITE : receivedRites;
        return copy(nextFavor, nextRites, offeringMask, nextStage.ordinal(), nextCompleted, "", 0, 0L, finalRitualClaimed);
    }

    /**
     * Succeeds only once, and only at the CONSECRATED stage with no active task.
     */
    public VeiledWitnessBond claimFinalRitual() {
        if (finalRitualClaimed || stage() != CultStage.CONSECRATED || hasActiveTask()) return this;
        return copy(favor, receivedRites, offeringMask, cultStage, completedTasks, "", 0, 0L, true);
    }

    /**
     * Uses the canonical constructor, so every transition gets the same clamping and blank-task
     * reset.
     */
    private static VeiledWitnessBond copy(
            int favor,
            int receivedRites,
            int offeringMask,
            int cultStage,
            int completedTasks,
            String activeTaskId,
            int taskProgress,
            long taskNonce,
            boolean finalRitualClaimed) {
        return new VeiledWitnessBond(
                favor,
                receivedRites,
                offeringMask,
                cultStage,
                completedTasks,
                activeTaskId,
                taskProgress,
                taskNonce,
                finalRitualClaimed);
    }
}
