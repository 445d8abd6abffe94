/*
 * Lists the kinds of location the storyline tracks, with NONE as the empty value. Each has a
 * lowercase id used by the codec and in the UUID that MaryLocationIdentity derives, and null or
 * unknown ids decode to NONE.
 */
package net.lorvaren.compoundvmod.blood;

import com.mojang.serialization.Codec;

import java.util.Locale;

public enum MaryLocationType {
	NONE("none"),
	VILLAGE("village"),
	MANSION("mansion"),
	OUTPOST("outpost");

	public static final Codec<MaryLocationType> CODEC =
			Codec.STRING.xmap(MaryLocationType::fromId, MaryLocationType::id);

	private final String id;

	MaryLocationType(String id) {
		this.id = id;
	}

	public String id() {
		return id;
	}

	public static MaryLocationType fromId(String value) {
		if (value == null) return NONE;
		String normalized = value.trim().toLowerCase(Locale.ROOT);
		for (MaryLocationType type : values()) {
			if (type.id.equals(normalized)) {
				return type;
			}
		}
		return NONE;
	}
}
