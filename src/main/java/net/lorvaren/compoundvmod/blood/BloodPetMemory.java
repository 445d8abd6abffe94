/*
 * Records when a pet was first and last seen and whether its tame dialogue has run; each update
 * returns a new value.
 */
package net.lorvaren.compoundvmod.blood;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/** One remembered pet, keyed by its UUID. */
public record BloodPetMemory(UUID petId, long firstObservedAt, long lastObservedAt, boolean tameDialogueResolved) {
    /**
     * Only id is required, and missing times default to 0.
     */
    public static final Codec<BloodPetMemory> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(BloodPetMemory::petId),
            Codec.LONG.optionalFieldOf("first_observed_at", 0L).forGetter(BloodPetMemory::firstObservedAt),
            Codec.LONG.optionalFieldOf("last_observed_at", 0L).forGetter(BloodPetMemory::lastObservedAt),
            Codec.BOOL.optionalFieldOf("tame_dialogue_resolved", false).forGetter(BloodPetMemory::tameDialogueResolved)
    ).apply(instance, BloodPetMemory::new));

    public BloodPetMemory {
        petId = petId == null ? new UUID(0L, 0L) : petId;
        firstObservedAt = Math.max(0L, firstObservedAt);
        // Keeps lastObservedAt from preceding firstObservedAt, so first 500 with last 200 stores
        // 500 for both.
        lastObservedAt = Math.max(firstObservedAt, lastObservedAt);
    }

    public BloodPetMemory observed(long now) {
        // An older or negative time leaves lastObservedAt as it is, so last 900 observed at 600
        // stays 900.
        return new BloodPetMemory(petId, firstObservedAt, Math.max(lastObservedAt, Math.max(0L, now)), tameDialogueResolved);
    }

    public BloodPetMemory resolveTameDialogue() {
        // An entry that is already resolved returns the same instance.
        return tameDialogueResolved ? this : new BloodPetMemory(petId, firstObservedAt, lastObservedAt, true);
    }
}
