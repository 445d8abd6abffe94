/*
 * Records how one location episode ended: its identity, outcome, target and kill counts, session
 * flags and resolution time. The codec requires identity and outcome, and every other field falls
 * back to zero or false when absent.
 */
package net.lorvaren.compoundvmod.blood;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.Mth;

public record MaryLocationHistory(MaryLocationIdentity identity, MaryLocationOutcome outcome,
		int initialTargets, int kills, boolean accepted, boolean returned, boolean firstBite,
		long resolvedAt) {
	public static final Codec<MaryLocationHistory> CODEC = RecordCodecBuilder.create(instance ->
			instance.group(
					MaryLocationIdentity.CODEC.fieldOf("identity").forGetter(MaryLocationHistory::identity),
					MaryLocationOutcome.CODEC.fieldOf("outcome").forGetter(MaryLocationHistory::outcome),
					Codec.INT.optionalFieldOf("initial_targets", 0)
							.forGetter(MaryLocationHistory::initialTargets),
					Codec.INT.optionalFieldOf("kills", 0).forGetter(MaryLocationHistory::kills),
					Codec.BOOL.optionalFieldOf("accepted", false).forGetter(MaryLocationHistory::accepted),
					Codec.BOOL.optionalFieldOf("returned", false).forGetter(MaryLocationHistory::returned),
					Codec.BOOL.optionalFieldOf("first_bite", false).forGetter(MaryLocationHistory::firstBite),
					Codec.LONG.optionalFieldOf("resolved_at", 0L).forGetter(MaryLocationHistory::resolvedAt)
			).apply(instance, MaryLocationHistory::new));

	/**
	 * Nulls become NONE or UNKNOWN rather than failing. Records with an invalid identity are kept
	 * here and are only dropped when MaryLocationStoryState sanitizes its history.
	 */
	public MaryLocationHistory {
		identity = identity == null ? MaryLocationIdentity.NONE : identity;
		outcome = outcome == null ? MaryLocationOutcome.UNKNOWN : outcome;
		// Both counts are held to 0..128, the same bounds MaryLocationSession applies, so a stored
		// kills of 500 reads back as 128.
		initialTargets = Mth.clamp(initialTargets, 0, 128);
		kills = Mth.clamp(kills, 0, 128);
		resolvedAt = Math.max(0, resolvedAt);
	}
}
