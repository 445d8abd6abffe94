/*
 * Immutable per-region damage plus disabled and detached bit masks, persisted through CODEC. add
 * returns a new state rather than changing this one. The constructor normalizes the masks so that
 * only arm and leg bits survive.
 */
package net.lorvaren.compoundvmod.limb;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

/// Versioned damage state; detachment implies disablement in every constructor.
public record LimbState(
		int version,
		List<Float> damage,
		int disabledMask,
		int detachedMask
) {
	public enum Condition { NORMAL, DISABLED, DETACHED }

	public static final LimbState INTACT = new LimbState(
			1,
			List.of(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F),
			0,
			0
	);

	/**
	 * Decoding accepts only version 1, exactly six damage values in 0..1,000,000 and masks in
	 * 0..0x3F; missing fields fall back to the intact defaults.
	 */
	public static final Codec<LimbState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.intRange(1, 1).optionalFieldOf("version", 1).forGetter(LimbState::version),
			Codec.floatRange(0.0F, 1_000_000.0F).listOf().validate(values -> values.size() == LimbRegion.values().length
					? DataResult.success(values)
					: DataResult.error(() -> "Expected six limb regions"))
					.optionalFieldOf("damage", INTACT.damage()).forGetter(LimbState::damage),
			Codec.intRange(0, 0x3F).optionalFieldOf("disabled", 0).forGetter(LimbState::disabledMask),
			Codec.intRange(0, 0x3F).optionalFieldOf("detached", 0).forGetter(LimbState::detachedMask)
	).apply(instance, LimbState::new));

	public LimbState {
		// List.copyOf gives an immutable copy and throws on null elements.
		damage = List.copyOf(damage);
		if (version != 1 || damage.size() != LimbRegion.values().length
				|| damage.stream().anyMatch(value -> !Float.isFinite(value) || value < 0.0F)) {
			throw new IllegalArgumentException("Invalid limb state");
		}
		// Head and torso bits are dropped and detached bits are forced into disabled: disabled
		// 0x03 with detached 0x3F becomes detached 0x3C and disabled 0x3C.
		detachedMask &= LimbRegion.DETACHABLE_MASK;
		disabledMask = (disabledMask | detachedMask) & LimbRegion.DETACHABLE_MASK;
	}

	public float damage(LimbRegion region) {
		return damage.get(region.ordinal());
	}

	public Condition condition(LimbRegion region) {
		if ((detachedMask & region.bit()) != 0) {
			return Condition.DETACHED;
		}
		if ((disabledMask & region.bit()) != 0) {
			return Condition.DISABLED;
		}
		return Condition.NORMAL;
	}

	/**
	 * Non-finite or non-positive amounts and detached regions return this. Damage is capped at
	 * detachedAt, and only detachable regions gain bits: damage 3 plus 5, with disabledAt 6 and
	 * detachedAt 10, gives 8, which is disabled but not detached.
	 */
	public LimbState add(LimbRegion region, float amount, float disabledAt, float detachedAt) {
		if (!Float.isFinite(amount) || amount <= 0.0F || condition(region) == Condition.DETACHED) {
			return this;
		}
		float next = Math.min(detachedAt, damage(region) + amount);
		ArrayList<Float> values = new ArrayList<>(damage);
		values.set(region.ordinal(), next);

		int disabled = disabledMask;
		int detached = detachedMask;
		if (region.detachable()) {
			if (next >= disabledAt) {
				disabled |= region.bit();
			}
			if (next >= detachedAt) {
				detached |= region.bit();
			}
		}
		return new LimbState(version, values, disabled, detached);
	}

	/// Returns whether both states have the same disabled and detached masks.
	public boolean samePresentation(LimbState other) {
		return disabledMask == other.disabledMask && detachedMask == other.detachedMask;
	}
}
