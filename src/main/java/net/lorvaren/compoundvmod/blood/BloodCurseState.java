/*
 * Serialisable state machine for the blood curse, moving from dormant through bound and pending to
 * active, with a single-use second pulse while active. The constructor normalises every
 * combination of flags, so decoded or handmade values always land in a consistent state, and the
 * transition methods return shared constants or new records.
 */
package net.lorvaren.compoundvmod.blood;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record BloodCurseState(int schemaVersion, boolean initialized, boolean bound, boolean active, boolean secondPulseConsumed) {
    public static final int CURRENT_SCHEMA = 2;
    public static final BloodCurseState UNMIGRATED = new BloodCurseState(CURRENT_SCHEMA, false, false, false, false);
    public static final BloodCurseState DORMANT = new BloodCurseState(CURRENT_SCHEMA, true, false, false, false);
    public static final BloodCurseState PENDING = new BloodCurseState(CURRENT_SCHEMA, true, true, false, false);
    public static final BloodCurseState ACTIVE = new BloodCurseState(CURRENT_SCHEMA, true, true, true, false);
    /**
     * A missing initialized key decodes as true, so stored data without it is read as already
     * initialised, unlike UNMIGRATED.
     */
    public static final Codec<BloodCurseState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("schema_version", CURRENT_SCHEMA).forGetter(BloodCurseState::schemaVersion),
            Codec.BOOL.optionalFieldOf("initialized", true).forGetter(BloodCurseState::initialized),
            Codec.BOOL.optionalFieldOf("bound", false).forGetter(BloodCurseState::bound),
            Codec.BOOL.optionalFieldOf("active", false).forGetter(BloodCurseState::active),
            Codec.BOOL.optionalFieldOf("second_pulse_consumed", false).forGetter(BloodCurseState::secondPulseConsumed)
    ).apply(instance, BloodCurseState::new));

    /**
     * The schema version is always overwritten with the current one. Active forces bound, and a
     * state that is not active clears the pulse flag. For example, bound false with active true
     * and pulse true stays active and consumed but becomes bound.
     */
    public BloodCurseState {
        schemaVersion = CURRENT_SCHEMA;
        if (active) bound = true;
        if (!bound) active = false;
        if (!active) secondPulseConsumed = false;
    }

    public BloodCurseState activate() {
        // An unbound curse cannot become active and is returned unchanged.
        return bound ? ACTIVE : this;
    }

    public BloodCurseState consumeSecondPulse() {
        // Only an active curse can spend its second pulse. Calling this again returns an equal
        // state.
        return active ? new BloodCurseState(CURRENT_SCHEMA, true, true, true, true) : this;
    }

    public BloodCurseState loseBody() {
        // Always resets to dormant, dropping the bound, active and pulse flags.
        return DORMANT;
    }
}
