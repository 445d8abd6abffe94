/*
 * Identifies one location by type, dimension name and packed block anchor, plus a UUID derived
 * deterministically from those three, so the same place yields the same id each time. The
 * constructor normalizes input: type NONE wipes the other fields, and any other type with a
 * missing or nil UUID gets a derived one. of() is the entry point from a BlockPos, and matches()
 * compares type, dimension and id while ignoring the anchor.
 */
package net.lorvaren.compoundvmod.blood;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;

public record MaryLocationIdentity(MaryLocationType type, String dimension, UUID locationId,
		long anchor) {
	private static final UUID NIL_UUID = new UUID(0L, 0L);

	public static final MaryLocationIdentity NONE =
			new MaryLocationIdentity(MaryLocationType.NONE, "", NIL_UUID, 0);

	public static final Codec<MaryLocationIdentity> CODEC = RecordCodecBuilder.create(instance ->
			instance.group(
					MaryLocationType.CODEC.optionalFieldOf("type", MaryLocationType.NONE)
							.forGetter(MaryLocationIdentity::type),
					Codec.STRING.optionalFieldOf("dimension", "")
							.forGetter(MaryLocationIdentity::dimension),
					UUIDUtil.CODEC.optionalFieldOf("location_id", NIL_UUID)
							.forGetter(MaryLocationIdentity::locationId),
					Codec.LONG.optionalFieldOf("anchor", 0L).forGetter(MaryLocationIdentity::anchor)
			).apply(instance, MaryLocationIdentity::new));

	public MaryLocationIdentity {
		type = type == null ? MaryLocationType.NONE : type;
		// Trimming here and in of() gives the same derived id to dimension strings that differ
		// only in surrounding whitespace.
		dimension = dimension == null ? "" : dimension.trim();
		if (type == MaryLocationType.NONE) {
			dimension = "";
			locationId = NIL_UUID;
			anchor = 0L;
		} else if (locationId == null || NIL_UUID.equals(locationId)) {
			// A supplied non-nil id is kept as given, even if it differs from what stableId would
			// derive.
			locationId = stableId(type, dimension, anchor);
		}
	}

	public static MaryLocationIdentity of(MaryLocationType type, String dimension, BlockPos anchor) {
		long packedAnchor = anchor.asLong();
		return new MaryLocationIdentity(type, dimension,
				stableId(type, dimension == null ? "" : dimension.trim(), packedAnchor), packedAnchor);
	}

	public BlockPos anchorPos() {
		return BlockPos.of(anchor);
	}

	/**
	 * A non-NONE type with a blank dimension still counts as invalid, even though the constructor
	 * gave it a derived id.
	 */
	public boolean valid() {
		return type != MaryLocationType.NONE
				&& !dimension.isBlank()
				&& locationId != null
				&& !NIL_UUID.equals(locationId);
	}

	public boolean matches(MaryLocationIdentity other) {
		return other != null
				&& type == other.type
				&& dimension.equals(other.dimension)
				&& locationId.equals(other.locationId);
	}

	/**
	 * Builds a name-based UUID from a prefixed, pipe-separated string, writing the anchor unsigned
	 * so negative packed positions have one fixed spelling. Changing the prefix or the layout
	 * changes every derived id, so identities built through of() would no longer match stored
	 * ones.
	 */
	private static UUID stableId(MaryLocationType type, String dimension, long anchor) {
		String material = "compoundvmod:mary-location:v1|"
				+ type.id()
				+ "|"
				+ dimension
				+ "|"
				+ Long.toUnsignedString(anchor);
		return UUID.nameUUIDFromBytes(material.getBytes(StandardCharsets.UTF_8));
	}
}
