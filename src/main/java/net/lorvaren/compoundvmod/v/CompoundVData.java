/*
 * Immutable Compound V exposure state, serialized through a codec in which every field is optional
 * with a default. Both decoded and directly constructed values pass through the compact
 * constructor, so out-of-range or missing data is normalized before use. validateCodec checks that
 * encoding to NBT and decoding again reproduces an equal record.
 */
package net.lorvaren.compoundvmod.v;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;

public record CompoundVData(
		int schemaVersion,
		boolean vExposed,
		float vDose,
		float vSaturation,
		float vCompatibility,
		float vStability,
		String power,
		String mutation,
		int mutationLevel,
		float powerControl,
		VOutcome outcome,
		long injectedAtGameTime
) {
	public static final int CURRENT_SCHEMA = 1;
	public static final String NONE = "none";

	/**
	 * Missing keys decode to these defaults; for example, an empty compound yields exposed true,
	 * dose 1.0 and outcome REJECTION. The decoded values then go through the constructor's clamps.
	 */
	public static final Codec<CompoundVData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.INT.optionalFieldOf("schema_version", CURRENT_SCHEMA).forGetter(CompoundVData::schemaVersion),
			Codec.BOOL.optionalFieldOf("v_exposed", true).forGetter(CompoundVData::vExposed),
			Codec.FLOAT.optionalFieldOf("v_dose", 1.0F).forGetter(CompoundVData::vDose),
			Codec.FLOAT.optionalFieldOf("v_saturation", 0.25F).forGetter(CompoundVData::vSaturation),
			Codec.FLOAT.optionalFieldOf("v_compatibility", 0.50F).forGetter(CompoundVData::vCompatibility),
			Codec.FLOAT.optionalFieldOf("v_stability", 0.50F).forGetter(CompoundVData::vStability),
			Codec.STRING.optionalFieldOf("power", NONE).forGetter(CompoundVData::power),
			Codec.STRING.optionalFieldOf("mutation", NONE).forGetter(CompoundVData::mutation),
			Codec.INT.optionalFieldOf("mutation_level", 0).forGetter(CompoundVData::mutationLevel),
			Codec.FLOAT.optionalFieldOf("power_control", 0.0F).forGetter(CompoundVData::powerControl),
			VOutcome.CODEC.optionalFieldOf("outcome", VOutcome.REJECTION).forGetter(CompoundVData::outcome),
			Codec.LONG.optionalFieldOf("injected_at", 0L).forGetter(CompoundVData::injectedAtGameTime)
	).apply(instance, CompoundVData::new));

	/**
	 * Non-finite floats become the range minimum, so a NaN dose loads as 0.0. A null outcome
	 * becomes REJECTION, and schema versions below 1 are raised to 1.
	 */
	public CompoundVData {
		schemaVersion = Math.max(1, schemaVersion);
		vDose = finiteClamp(vDose, 0.0F, 16.0F);
		vSaturation = finiteClamp(vSaturation, 0.0F, 1.0F);
		vCompatibility = finiteClamp(vCompatibility, 0.0F, 1.0F);
		vStability = finiteClamp(vStability, 0.0F, 1.0F);
		power = normalizedId(power);
		mutation = normalizedId(mutation);
		mutationLevel = Mth.clamp(mutationLevel, 0, 8);
		powerControl = finiteClamp(powerControl, 0.0F, 1.0F);
		outcome = outcome == null ? VOutcome.REJECTION : outcome;
		injectedAtGameTime = Math.max(0L, injectedAtGameTime);
	}

	/**
	 * Because ids are normalized, an input of " None " is stored as "none" and reports no power.
	 */
	public boolean hasPower() {
		return !NONE.equals(power);
	}

	public boolean hasMutation() {
		return !NONE.equals(mutation);
	}

	/**
	 * Every probe value lies inside its clamped range and the ids are already lowercase, so a
	 * mismatch after the round trip comes from the codec, not the constructor. A failure at the
	 * encode step, the decode step or the comparison throws IllegalStateException.
	 */
	public static void validateCodec() {
		CompoundVData sample = new CompoundVData(CURRENT_SCHEMA, true, 1.75F, 0.4375F, 0.82F, 0.31F,
				"electricity", "unstable_growth", 2, 0.48F, VOutcome.POWER_AND_MUTATION, 12345L);
		Tag encoded = CODEC.encodeStart(NbtOps.INSTANCE, sample)
				.result()
				.orElseThrow(() -> new IllegalStateException("Compound V data codec could not encode its schema probe"));
		CompoundVData decoded = CODEC.parse(NbtOps.INSTANCE, encoded)
				.result()
				.orElseThrow(() -> new IllegalStateException("Compound V data codec could not decode its schema probe"));
		if (!sample.equals(decoded)) {
			throw new IllegalStateException("Compound V data codec changed values during NBT round-trip");
		}
	}

	private static float finiteClamp(float value, float minimum, float maximum) {
		return Float.isFinite(value) ? Mth.clamp(value, minimum, maximum) : minimum;
	}

	/**
	 * Null or blank ids map to NONE. Other ids are trimmed, lowercased with the root locale so the
	 * result does not depend on the system language, and cut to 96 characters.
	 */
	private static String normalizedId(String id) {
		if (id == null || id.isBlank()) {
			return NONE;
		}
		String normalized = id.trim().toLowerCase(Locale.ROOT);
		return normalized.length() <= 96 ? normalized : normalized.substring(0, 96);
	}
}
