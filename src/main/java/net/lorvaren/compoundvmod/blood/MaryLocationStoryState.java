/*
 * Brings the whole location storyline together: the current session, a bounded history of resolved
 * episodes, a first-in first-out queue of dialogue ids awaiting delivery, and the consecration
 * state. Every update returns a new instance. The compact constructor filters history to valid
 * identities and pending ids to two accepted prefixes, so decoded data is cleaned the same way.
 * resolve() moves an active session into history, queue() appends at the tail, and acknowledge()
 * removes only the head.
 */
package net.lorvaren.compoundvmod.blood;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

public record MaryLocationStoryState(MaryLocationSession session, List<MaryLocationHistory> history,
		List<String> pendingDialogues, MaryConsecrationState consecration) {
	public static final int MAX_HISTORY = 96;
	public static final int MAX_PENDING = 128;

	public static final MaryLocationStoryState EMPTY =
			new MaryLocationStoryState(MaryLocationSession.NONE, List.of(), List.of(),
					MaryConsecrationState.NONE);

	public static final Codec<MaryLocationStoryState> CODEC =
			RecordCodecBuilder.create(instance -> instance.group(
					MaryLocationSession.CODEC.optionalFieldOf("session", MaryLocationSession.NONE)
							.forGetter(MaryLocationStoryState::session),
					MaryLocationHistory.CODEC.listOf().optionalFieldOf("history", List.of())
							.forGetter(MaryLocationStoryState::history),
					Codec.STRING.listOf().optionalFieldOf("pending_dialogues", List.of())
							.forGetter(MaryLocationStoryState::pendingDialogues),
					MaryConsecrationState.CODEC.optionalFieldOf("consecration",
							MaryConsecrationState.NONE)
							.forGetter(MaryLocationStoryState::consecration)
			).apply(instance, MaryLocationStoryState::new));

	public MaryLocationStoryState {
		session = session == null ? MaryLocationSession.NONE : session;
		// Keeps at most MAX_HISTORY records. This also applies to the list built by resolve(), so
		// growth past 96 triggers compaction.
		history = sanitizeHistory(history);
		pendingDialogues = sanitizePending(pendingDialogues);
		consecration = consecration == null ? MaryConsecrationState.NONE : consecration;
	}

	public MaryLocationHistory latest(MaryLocationIdentity identity) {
		// Scans from the end because records are appended, so the first match is the most recent
		// one.
		for (int index = history.size() - 1; index >= 0; index--) {
			MaryLocationHistory candidate = history.get(index);
			if (candidate.identity().matches(identity)) {
				return candidate;
			}
		}
		return null;
	}

	public MaryLocationHistory latest(MaryLocationType type) {
		for (int index = history.size() - 1; index >= 0; index--) {
			MaryLocationHistory candidate = history.get(index);
			if (candidate.identity().type() == type) {
				return candidate;
			}
		}
		return null;
	}

	public int outcomeCount(MaryLocationType type, MaryLocationOutcome outcome) {
		int count = 0;
		for (MaryLocationHistory record : history) {
			if (record.identity().type() == type && record.outcome() == outcome) {
				count++;
			}
		}
		return count;
	}

	public int resolvedCount(MaryLocationType type) {
		int count = 0;
		for (MaryLocationHistory record : history) {
			if (record.identity().type() == type) count++;
		}
		return count;
	}

	public MaryLocationStoryState withSession(MaryLocationSession next) {
		return new MaryLocationStoryState(next, history, pendingDialogues, consecration);
	}

	public MaryLocationStoryState resolve(MaryLocationOutcome outcome, long now) {
		// An inactive session leaves the state unchanged, so repeating the call adds no second
		// record.
		if (!session.active()) return this;
		ArrayList<MaryLocationHistory> updated = new ArrayList<>(history);
		updated.add(session.history(outcome, now));
		return new MaryLocationStoryState(MaryLocationSession.NONE, updated, pendingDialogues,
				consecration);
	}

	public MaryLocationStoryState queue(String canonicalId) {
		// Ids without an accepted prefix, or any id offered when the queue is full, are dropped
		// without notice.
		if (!isLocationResponse(canonicalId) || pendingDialogues.size() >= MAX_PENDING) return this;
		ArrayList<String> updated = new ArrayList<>(pendingDialogues);
		updated.add(canonicalId);
		return new MaryLocationStoryState(session, history, updated, consecration);
	}

	public boolean hasDialogueCapacity(int requiredSlots) {
		// True when requiredSlots more entries still fit; for example, 126 queued with 2 required
		// gives 126 <= 126. A negative request reports false.
		return requiredSlots >= 0 && pendingDialogues.size() <= MAX_PENDING - requiredSlots;
	}

	public MaryLocationStoryState acknowledge(String dialogueId) {
		// Only the head can be acknowledged, which keeps delivery in queue order. A mismatched id
		// leaves the queue untouched.
		if (!pendingDialogues.isEmpty() && pendingDialogues.getFirst().equals(dialogueId)) {
			return new MaryLocationStoryState(session, history, List.copyOf(
					pendingDialogues.subList(1, pendingDialogues.size())), consecration);
		}
		return this;
	}

	public MaryLocationStoryState acknowledgeResolvedHead(String dialogueId) {
		// Acknowledgement is refused while a session is active.
		if (session.active()) return this;
		return acknowledge(dialogueId);
	}

	public MaryLocationStoryState retainMostRecentPending(int maximum) {
		// Keeps the newest entries at the tail; for example, five pending with maximum 2 keeps the
		// last two. A negative maximum empties the queue.
		int limit = Math.max(0, maximum);
		if (pendingDialogues.size() <= limit) return this;
		return new MaryLocationStoryState(session, history, List.copyOf(pendingDialogues.subList(
				pendingDialogues.size() - limit, pendingDialogues.size())), consecration);
	}

	public MaryLocationStoryState withoutPending(String invalidatedDialogue) {
		if (invalidatedDialogue == null || !pendingDialogues.contains(invalidatedDialogue)) return this;
		ArrayList<String> updated = new ArrayList<>(pendingDialogues);
		// Removes every occurrence, not only the first.
		updated.removeIf(invalidatedDialogue::equals);
		return new MaryLocationStoryState(session, history, updated, consecration);
	}

	public MaryLocationStoryState withConsecration(MaryConsecrationState next) {
		return new MaryLocationStoryState(session, history, pendingDialogues, next);
	}

	private static List<MaryLocationHistory> sanitizeHistory(List<MaryLocationHistory> input) {
		if (input == null || input.isEmpty()) return List.of();
		ArrayList<MaryLocationHistory> values = new ArrayList<>();
		for (MaryLocationHistory record : input) {
			if (record != null && record.identity().valid()) {
				values.add(record);
			}
		}
		// Over the cap, earlier records for places that appear again later are dropped first, and
		// only then are the oldest remaining records cut. For example, 100 records naming 90
		// distinct places compact to 90 and need no cut.
		if (values.size() > MAX_HISTORY) {
			values = compactHistory(values);
			if (values.size() > MAX_HISTORY) {
				values = new ArrayList<>(values.subList(values.size() - MAX_HISTORY, values.size()));
			}
		}
		return List.copyOf(values);
	}

	private static ArrayList<MaryLocationHistory> compactHistory(
			List<MaryLocationHistory> input) {
		ArrayList<MaryLocationHistory> compact = new ArrayList<>();
		for (MaryLocationHistory record : input) {
			// Looks backward for an earlier record of the same place and removes it. compact never
			// holds two records for one place, so each place keeps only its latest record, at its
			// latest position.
			for (int index = compact.size() - 1; index >= 0; index--) {
				if (compact.get(index).identity().matches(record.identity())) {
					compact.remove(index);
					break;
				}
			}
			compact.add(record);
		}
		return compact;
	}

	private static List<String> sanitizePending(List<String> input) {
		if (input == null || input.isEmpty()) return List.of();
		ArrayList<String> values = new ArrayList<>();
		for (String value : input) {
			if (isLocationResponse(value)) values.add(value);
			// Caps the queue at MAX_PENDING, counting only entries that passed the prefix check.
			if (values.size() >= MAX_PENDING) break;
		}
		return List.copyOf(values);
	}

	private static boolean isLocationResponse(String canonicalId) {
		// The same prefix test guards queue() and decoding, so both accept exactly the same ids.
		return canonicalId != null && (canonicalId.startsWith("mary.story.locations.")
				|| canonicalId.startsWith("mary.generic."));
	}
}
