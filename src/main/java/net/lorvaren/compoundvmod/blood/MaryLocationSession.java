/*
 * Tracks the single location episode in progress: its identity, an axis-aligned block box, the
 * targets expected there, kills so far, and flags for acceptance, return and first bite. Every
 * change returns a new instance through the compact constructor. That constructor clamps counts
 * and deduplicates target ids, and it resets everything to the NONE shape when the session is
 * inactive or its identity is invalid. The kill methods maintain a ledger in which initialTargets
 * equals kills plus the remaining target ids, and history() turns the final state into a
 * MaryLocationHistory record.
 */
package net.lorvaren.compoundvmod.blood;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.util.Mth;

public record MaryLocationSession(boolean active, MaryLocationIdentity identity, int minX, int minY,
		int minZ, int maxX, int maxY, int maxZ, int initialTargets, List<UUID> targetIds, int kills,
		boolean accepted, boolean returned, boolean firstBite, long startedAt) {
	public static final MaryLocationSession NONE = new MaryLocationSession(false,
			MaryLocationIdentity.NONE, 0, 0, 0, 0, 0, 0, 0, List.of(), 0, false, false, false, 0L);

	public static final Codec<MaryLocationSession> CODEC = RecordCodecBuilder.create(instance ->
			instance.group(
					Codec.BOOL.optionalFieldOf("active", false).forGetter(MaryLocationSession::active),
					MaryLocationIdentity.CODEC.optionalFieldOf("identity", MaryLocationIdentity.NONE)
							.forGetter(MaryLocationSession::identity),
					Codec.INT.optionalFieldOf("min_x", 0).forGetter(MaryLocationSession::minX),
					Codec.INT.optionalFieldOf("min_y", 0).forGetter(MaryLocationSession::minY),
					Codec.INT.optionalFieldOf("min_z", 0).forGetter(MaryLocationSession::minZ),
					Codec.INT.optionalFieldOf("max_x", 0).forGetter(MaryLocationSession::maxX),
					Codec.INT.optionalFieldOf("max_y", 0).forGetter(MaryLocationSession::maxY),
					Codec.INT.optionalFieldOf("max_z", 0).forGetter(MaryLocationSession::maxZ),
					Codec.INT.optionalFieldOf("initial_targets", 0)
							.forGetter(MaryLocationSession::initialTargets),
					UUIDUtil.CODEC.listOf().optionalFieldOf("target_ids", List.of())
							.forGetter(MaryLocationSession::targetIds),
					Codec.INT.optionalFieldOf("kills", 0).forGetter(MaryLocationSession::kills),
					Codec.BOOL.optionalFieldOf("accepted", false)
							.forGetter(MaryLocationSession::accepted),
					Codec.BOOL.optionalFieldOf("returned", false)
							.forGetter(MaryLocationSession::returned),
					Codec.BOOL.optionalFieldOf("first_bite", false)
							.forGetter(MaryLocationSession::firstBite),
					Codec.LONG.optionalFieldOf("started_at", 0L)
							.forGetter(MaryLocationSession::startedAt)
			).apply(instance, MaryLocationSession::new));

	public MaryLocationSession {
		identity = identity == null ? MaryLocationIdentity.NONE : identity;
		initialTargets = Mth.clamp(initialTargets, 0, 128);
		targetIds = sanitizeTargets(targetIds);
		// initialTargets is raised to at least the number of listed ids, so three ids with
		// initialTargets 1 gives 3.
		if (!targetIds.isEmpty()) initialTargets = Math.max(initialTargets, targetIds.size());
		kills = Mth.clamp(kills, 0, 128);
		startedAt = Math.max(0, startedAt);
		// Reversed bounds are swapped so that each min is no greater than its max, which
		// contains() relies on.
		if (active && identity.valid()) {
			if (minX > maxX) {
				int value = minX;
				minX = maxX;
				maxX = value;
			}
			if (minY > maxY) {
				int value = minY;
				minY = maxY;
				maxY = value;
			}
			if (minZ > maxZ) {
				int value = minZ;
				minZ = maxZ;
				maxZ = value;
			}
		} else {
			active = false;
			identity = MaryLocationIdentity.NONE;
			minX = minY = minZ = maxX = maxY = maxZ = 0;
			initialTargets = kills = 0;
			targetIds = List.of();
			accepted = returned = firstBite = false;
			startedAt = 0;
		}
	}

	public boolean tracksTarget(UUID targetId) {
		return targetId != null && targetIds.contains(targetId);
	}

	public boolean hasTargetLedger() {
		// The ledger holds when every expected target is either killed or still listed, for
		// example initial 3, kills 1 and two ids left. A session with no ids and no kills has no
		// ledger.
		return initialTargets > 0 && initialTargets == kills + targetIds.size();
	}

	public MaryLocationSession recordKill(UUID targetId) {
		// With a ledger, ids that are not listed are ignored. Without one, any kill counts and the
		// id list stays as it is. Both paths set active and accepted, and the constructor caps
		// kills at 128.
		if (hasTargetLedger() && !tracksTarget(targetId)) return this;
		List<UUID> remaining = targetIds;
		if (hasTargetLedger()) {
			ArrayList<UUID> updated = new ArrayList<>(targetIds);
			// Removing the id while adding one kill keeps the ledger balanced: 3 = 1 + 2 becomes 3
			// = 2 + 1.
			updated.remove(targetId);
			remaining = List.copyOf(updated);
		}
		return new MaryLocationSession(true, identity, minX, minY, minZ, maxX, maxY, maxZ,
				initialTargets, remaining, kills + 1, true, returned, firstBite, startedAt);
	}

	private static List<UUID> sanitizeTargets(List<UUID> input) {
		if (input == null || input.isEmpty()) return List.of();
		LinkedHashSet<UUID> unique = new LinkedHashSet<>();
		for (UUID id : input) {
			// Nulls and the nil UUID are dropped. LinkedHashSet removes duplicates while keeping
			// first-seen order, and at most 128 ids are kept.
			if (id != null && !id.equals(new UUID(0L, 0L))) unique.add(id);
			if (unique.size() >= 128) break;
		}
		return List.copyOf(unique);
	}

	public boolean contains(BlockPos pos, int margin) {
		// margin widens the box equally on every side. An inactive session contains no position.
		return active && pos.getX() >= minX - margin && pos.getX() <= maxX + margin
				&& pos.getY() >= minY - margin && pos.getY() <= maxY + margin
				&& pos.getZ() >= minZ - margin && pos.getZ() <= maxZ + margin;
	}

	public MaryLocationSession recordKill() {
		// Refuses to count while a ledger exists, so sessions with a ledger advance only through
		// recordKill(UUID).
		if (hasTargetLedger()) return this;
		return new MaryLocationSession(true, identity, minX, minY, minZ, maxX, maxY, maxZ,
				initialTargets, targetIds, kills + 1, true, returned, firstBite, startedAt);
	}

	/**
	 * Also forces active on. The constructor still resets the session if its identity is invalid.
	 */
	public MaryLocationSession recordFirstBite() {
		return new MaryLocationSession(true, identity, minX, minY, minZ, maxX, maxY, maxZ,
				initialTargets, targetIds, kills, accepted, returned, true, startedAt);
	}

	/**
	 * The caller supplies the outcome and the resolution time, and the counts and flags are copied
	 * as they stand.
	 */
	public MaryLocationHistory history(MaryLocationOutcome outcome, long now) {
		return new MaryLocationHistory(identity, outcome, initialTargets, kills, accepted, returned,
				firstBite, now);
	}
}
