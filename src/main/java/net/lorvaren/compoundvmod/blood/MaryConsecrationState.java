/*
 * Holds the consecration tied to one location as an immutable, codec-serializable record: whether
 * it is active, when it started, when its reveal is due and whether the reveal went out. The
 * compact constructor normalizes every input. Any value whose identity is invalid, whether decoded
 * or built by hand, collapses to the same all-default shape as NONE.
 */
package net.lorvaren.compoundvmod.blood;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record MaryConsecrationState(boolean active, MaryLocationIdentity identity, long startedAt,
		long revealDueAt, boolean revealSent) {
	public static final MaryConsecrationState NONE =
			new MaryConsecrationState(false, MaryLocationIdentity.NONE, 0, 0, false);

	public static final Codec<MaryConsecrationState> CODEC = RecordCodecBuilder.create(instance ->
			instance.group(
					Codec.BOOL.optionalFieldOf("active", false).forGetter(MaryConsecrationState::active),
					MaryLocationIdentity.CODEC.optionalFieldOf("identity", MaryLocationIdentity.NONE)
							.forGetter(MaryConsecrationState::identity),
					Codec.LONG.optionalFieldOf("started_at", 0L).forGetter(MaryConsecrationState::startedAt),
					Codec.LONG.optionalFieldOf("reveal_due_at", 0L).forGetter(MaryConsecrationState::revealDueAt),
					Codec.BOOL.optionalFieldOf("reveal_sent", false).forGetter(MaryConsecrationState::revealSent)
			).apply(instance, MaryConsecrationState::new));

	public MaryConsecrationState {
		identity = identity == null ? MaryLocationIdentity.NONE : identity;
		startedAt = Math.max(0, startedAt);
		// A due time earlier than the start is raised to the start, so started 100 and due 40
		// becomes due 100.
		revealDueAt = Math.max(startedAt, revealDueAt);
		if (!identity.valid()) {
			active = false;
			identity = MaryLocationIdentity.NONE;
			revealDueAt = 0;
			startedAt = 0;
			revealSent = false;
		}
	}

	/**
	 * Ends the consecration and marks the reveal sent, keeping the identity and both times.
	 */
	public MaryConsecrationState revealed() {
		return new MaryConsecrationState(false, identity, startedAt, revealDueAt, true);
	}
}
