/*
 * Immutable counters for each kind of offering the chorus has received, plus the rules that turn
 * them into a stage from 0 to 3 and a progress/goal pair for the next stage. contribute returns a
 * new record rather than mutating this one, and CODEC stores the record as the persisted
 * attachment value.
 */
package net.lorvaren.compoundvmod.entity.witness;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.Mth;

public record VeiledChorusState(int resonance, int memories, int testimonies, int stains, int surrenderedV) {
	public static final VeiledChorusState EMPTY = new VeiledChorusState(0, 0, 0, 0, 0);

	/**
	 * Every field is optional and defaults to 0, so saved data with missing keys still loads. The
	 * stains field is stored under the key "v_stains".
	 */
	public static final Codec<VeiledChorusState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.INT.optionalFieldOf("resonance", 0).forGetter(VeiledChorusState::resonance),
			Codec.INT.optionalFieldOf("memories", 0).forGetter(VeiledChorusState::memories),
			Codec.INT.optionalFieldOf("testimonies", 0).forGetter(VeiledChorusState::testimonies),
			Codec.INT.optionalFieldOf("v_stains", 0).forGetter(VeiledChorusState::stains),
			Codec.INT.optionalFieldOf("surrendered_v", 0).forGetter(VeiledChorusState::surrenderedV)
	).apply(instance, VeiledChorusState::new));

	/**
	 * Clamping to 0..9999 also applies to decoded data, and it caps growth: a counter at 9999
	 * stays at 9999. It also keeps totalWitness far from int overflow.
	 */
	public VeiledChorusState {
		resonance = Mth.clamp(resonance, 0, 9999);
		memories = Mth.clamp(memories, 0, 9999);
		testimonies = Mth.clamp(testimonies, 0, 9999);
		stains = Mth.clamp(stains, 0, 9999);
		surrenderedV = Mth.clamp(surrenderedV, 0, 9999);
	}

	public VeiledChorusState contribute(VeiledOffering offering) {
		return switch (offering) {
			// Each counter grows by the offering's chorusValue: one amethyst offering adds 1
			// resonance, one echo offering adds 2 memories.
			case RESONANCE -> new VeiledChorusState(resonance + offering.chorusValue(), memories, testimonies, stains, surrenderedV);
			case MEMORY -> new VeiledChorusState(resonance, memories + offering.chorusValue(), testimonies, stains, surrenderedV);
			case TESTIMONY -> new VeiledChorusState(resonance, memories, testimonies + offering.chorusValue(), stains, surrenderedV);
			case V_STAIN -> new VeiledChorusState(resonance, memories, testimonies, stains + offering.chorusValue(), surrenderedV);
			// Adds 1 rather than chorusValue; the weight of 8 is applied in totalWitness instead.
			case SURRENDERED_POWER -> new VeiledChorusState(resonance, memories, testimonies, stains, surrenderedV + 1);
		};
	}

	public int totalWitness() {
		// For example, resonance 3, memories 4, testimonies 4, stains 8 and surrenderedV 2 give
		// 3+4+4+8+16 = 35.
		return resonance + memories + testimonies + stains + surrenderedV * 8;
	}

	public int stage() {
		// Checked from the highest stage down, so stage 3 needs only its own two thresholds, not
		// the foundations of stage 1.
		if (surrenderedV >= 7 && totalWitness() >= 72) {
			return 3;
		}
		if (stains >= 8 && totalWitness() >= 36) {
			return 2;
		}
		if (resonance >= 3 && memories >= 4 && testimonies >= 4) {
			return 1;
		}
		return 0;
	}

	public int nextStageProgress() {
		return switch (stage()) {
			// each foundation counts only up to its own stage-1 threshold
			case 0 -> Math.min(3, resonance) + Math.min(4, memories) + Math.min(4, testimonies);
			// Progress toward stage 2 tracks only the total. Reaching 36 does not raise the stage
			// until stains also reaches 8.
			case 1 -> Math.min(36, totalWitness());
			case 2 -> Math.min(7, surrenderedV);
			// Stage 3 has no next stage, so it reports 1 out of 1.
			default -> 1;
		};
	}

	public int nextStageGoal() {
		return switch (stage()) {
			case 0 -> 11;
			case 1 -> 36;
			case 2 -> 7;
			default -> 1;
		};
	}
}
