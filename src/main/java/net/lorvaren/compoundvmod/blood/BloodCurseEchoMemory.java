/*
 * Immutable, serialisable record of tick times for the blood curse's ambient, physical and visual
 * echoes, plus a shared-form cooldown deadline and a one-way flag for the first echo kill. Each
 * change returns a new copy with one field replaced, and every time is clamped to be non-negative.
 */
package net.lorvaren.compoundvmod.blood;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record BloodCurseEchoMemory(
        long lastAmbientEchoAt,
        long lastPhysicalEchoAt,
        long lastVisualManifestAt,
        long sharedFormCooldownUntil,
        boolean firstEchoKillConsumed
) {
    public static final BloodCurseEchoMemory EMPTY = new BloodCurseEchoMemory(0, 0, 0, 0, false);
    /**
     * Each field is optional when decoding, so data missing a key loads as 0 or false, the same
     * values as EMPTY.
     */
    public static final Codec<BloodCurseEchoMemory> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.LONG.optionalFieldOf("last_ambient_echo_at", 0L).forGetter(BloodCurseEchoMemory::lastAmbientEchoAt),
            Codec.LONG.optionalFieldOf("last_physical_echo_at", 0L).forGetter(BloodCurseEchoMemory::lastPhysicalEchoAt),
            Codec.LONG.optionalFieldOf("last_visual_manifest_at", 0L).forGetter(BloodCurseEchoMemory::lastVisualManifestAt),
            Codec.LONG.optionalFieldOf("shared_form_cooldown_until", 0L).forGetter(BloodCurseEchoMemory::sharedFormCooldownUntil),
            Codec.BOOL.optionalFieldOf("first_echo_kill_consumed", false).forGetter(BloodCurseEchoMemory::firstEchoKillConsumed)
    ).apply(instance, BloodCurseEchoMemory::new));

    /**
     * Negative times from decoding or direct construction become 0, so a value of 0 means the
     * event has not been recorded.
     */
    public BloodCurseEchoMemory {
        lastAmbientEchoAt = Math.max(0L, lastAmbientEchoAt);
        lastPhysicalEchoAt = Math.max(0L, lastPhysicalEchoAt);
        lastVisualManifestAt = Math.max(0L, lastVisualManifestAt);
        sharedFormCooldownUntil = Math.max(0L, sharedFormCooldownUntil);
    }

    public BloodCurseEchoMemory ambientAt(long now) {
        return new BloodCurseEchoMemory(Math.max(0L, now), lastPhysicalEchoAt, lastVisualManifestAt, sharedFormCooldownUntil, firstEchoKillConsumed);
    }

    public BloodCurseEchoMemory physicalAt(long now) {
        return new BloodCurseEchoMemory(lastAmbientEchoAt, Math.max(0L, now), lastVisualManifestAt, sharedFormCooldownUntil, firstEchoKillConsumed);
    }

    /**
     * The first-kill flag can only move from false to true: passing false keeps whatever value is
     * already stored.
     */
    public BloodCurseEchoMemory manifestedAt(long now, boolean consumeFirstKill) {
        return new BloodCurseEchoMemory(lastAmbientEchoAt, lastPhysicalEchoAt, Math.max(0L, now), sharedFormCooldownUntil,
                firstEchoKillConsumed || consumeFirstKill);
    }

    /**
     * Stores an absolute tick deadline rather than a duration, clamped at 0.
     */
    public BloodCurseEchoMemory withSharedFormCooldown(long until) {
        return new BloodCurseEchoMemory(lastAmbientEchoAt, lastPhysicalEchoAt, lastVisualManifestAt, Math.max(0L, until), firstEchoKillConsumed);
    }
}
