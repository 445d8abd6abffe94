/*
 * Lists the possible outcomes and serialises each one as its lowercase name, so POWER_AND_MUTATION
 * becomes "power_and_mutation".
 */
package net.lorvaren.compoundvmod.v;

import com.mojang.serialization.Codec;

import java.util.Locale;

public enum VOutcome {
    STABLE_POWER,
    UNSTABLE_POWER,
    MUTATION,
    POWER_AND_MUTATION,
    REJECTION;

    public static final Codec<VOutcome> CODEC = Codec.STRING.xmap(VOutcome::fromSerializedName, VOutcome::serializedName);

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Unknown names decode to REJECTION instead of failing, so any unrecognised stored value reads
     * back as rejection.
     */
    private static VOutcome fromSerializedName(String name) {
        for (VOutcome outcome : values()) {
            if (outcome.serializedName().equals(name)) {
                return outcome;
            }
        }
        return REJECTION;
    }
}
