/*
 * Lists the ways a location episode can be resolved, each with a lowercase string id used by its
 * codec. Lookup trims and lowercases its input and maps null or unrecognised text to UNKNOWN, so
 * decoding never fails on a bad value.
 */
package net.lorvaren.compoundvmod.blood;

import com.mojang.serialization.Codec;

import java.util.Locale;

public enum MaryLocationOutcome {
	UNKNOWN("unknown"),
	LEGACY_VISITED("legacy_visited"),
	REFUSED("refused"),
	ABANDONED("abandoned"),
	COMPLETED("completed");

	public static final Codec<MaryLocationOutcome> CODEC =
			Codec.STRING.xmap(MaryLocationOutcome::fromId, MaryLocationOutcome::id);

	private final String id;

	MaryLocationOutcome(String id) {
		this.id = id;
	}

	public String id() {
		return id;
	}

	public static MaryLocationOutcome fromId(String value) {
		if (value != null) {
			String normalized = value.trim().toLowerCase(Locale.ROOT);
			for (MaryLocationOutcome outcome : values()) {
				if (outcome.id.equals(normalized)) {
					return outcome;
				}
			}
		}
		return UNKNOWN;
	}
}
