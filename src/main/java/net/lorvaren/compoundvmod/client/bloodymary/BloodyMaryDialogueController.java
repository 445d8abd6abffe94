/*
 * Plays dialogue requested by the server, one at a time. play either starts a request or queues
 * it, and start launches the sound and resets the clock. sample runs from each client tick and
 * each HUD frame call: it advances elapsed time, drops a sound that never starts or ends early,
 * and on completion acknowledges the server and starts the best queued request. All state is
 * static and shared between these paths, so a HUD frame call can itself finish one dialogue and
 * start the next.
 */
package net.lorvaren.compoundvmod.client.bloodymary;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.lorvaren.compoundvmod.CompoundvMod;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.lorvaren.compoundvmod.mary.MaryDialogueCatalog;
import net.lorvaren.compoundvmod.network.MaryDialogueCompletePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

public final class BloodyMaryDialogueController {
	public static final long SUBTITLE_FADE_OUT_MICROS = 170_000L;
	public static final int MAX_QUEUED_DIALOGUES = 8;
	/**
	 * The sound manager gets five seconds to report the sound active before the dialogue is
	 * abandoned.
	 */
	private static final long SOUND_START_TIMEOUT_NANOS = 5_000_000_000L;
	/**
	 * A sound that goes inactive within 250 ms of the dialogue's duration counts as a natural end,
	 * not an early stop.
	 */
	private static final long NATURAL_SOUND_END_TOLERANCE_MICROS = 250_000L;
	/**
	 * Pending requests in arrival order, capped at MAX_QUEUED_DIALOGUES by enqueue; pollNext picks
	 * by priority rank, then by sequence.
	 */
	private static final List<PlaybackRequest> QUEUE = new ArrayList<>();

	private static BloodyMaryDialogueRegistry.Dialogue activeDialogue;
	private static String activeAcknowledgementId;
	private static long activeSessionToken;
	private static BloodyMaryBond activeBond = BloodyMaryBond.MID;
	private static SoundInstance activeSound;
	private static long elapsedNanos;
	private static long lastSampleNanos;
	private static long soundStartRequestedNanos;
	/**
	 * Increments on each request, so among equal priorities the arrival order decides.
	 */
	private static long requestSequence;
	private static boolean awaitingSoundStart;

	private BloodyMaryDialogueController() {
	}

	public static void play(
		Minecraft client,
		String requestedDialogueId,
		int networkBondLevel,
		long sessionToken,
		boolean interrupting
	) {
		var dialogue = BloodyMaryDialogueRegistry.get(requestedDialogueId);
		if (dialogue == null) {
			CompoundvMod.LOGGER.warn("Ignoring unknown Bloody Mary dialogue id: {}", requestedDialogueId);
			return;
		}
		// The acknowledgement echoes the id as the server sent it, trimmed; a null id falls back
		// to the resolved dialogue's id.
		String acknowledgementId = requestedDialogueId == null ? dialogue.id() : requestedDialogueId.trim();
		var request = new PlaybackRequest(
			dialogue,
			BloodyMaryBond.fromNetwork(networkBondLevel),
			acknowledgementId,
			sessionToken,
			requestSequence++
		);

		// An interrupting request silences the active dialogue and drops the whole queue without
		// acknowledging anything, then starts at once below.
		if (interrupting && activeDialogue != null) {
			stopSound(client);
			QUEUE.clear();
			finishActive();
		}

		if (activeDialogue == null) {
			start(client, request);
		} else {
			enqueue(request);
		}
	}

	private static void enqueue(PlaybackRequest request) {
		var dialogue = request.dialogue();
		// A request whose id matches the active or any queued dialogue is dropped, and this check
		// runs before the queue policy is consulted.
		if (dialogue.id().equals(activeDialogue.id()) || QUEUE.stream().anyMatch(queued -> queued.dialogue().id().equals(dialogue.id()))) {
			return;
		}
		if (dialogue.queuePolicy() == MaryDialogueCatalog.QueuePolicy.DROP_IF_BUSY) {
			return;
		}

		// Clearing trivial entries first can free room under the cap for this request.
		if (dialogue.priority().suppressesTrivialQueue()) {
			QUEUE.removeIf(queued -> queued.dialogue().priority().isTrivial());
		}

		if (QUEUE.size() < MAX_QUEUED_DIALOGUES) {
			QUEUE.add(request);
			return;
		}

		// The queue is full, so only QUEUE_IMPORTANT requests may displace an entry.
		if (dialogue.queuePolicy() != MaryDialogueCatalog.QueuePolicy.QUEUE_IMPORTANT) {
			return;
		}

		// This finds the weakest entry: the lowest rank, and among equal priorities the newest. It
		// is replaced only when the new request strictly outranks it; a rank-3 request evicts a
		// rank-2 entry but never another rank-3.
		int lowestIndex = 0;
		for (int index = 1; index < QUEUE.size(); index++) {
			var candidate = QUEUE.get(index);
			var lowest = QUEUE.get(lowestIndex);
			if (candidate.dialogue().priority().rank() < lowest.dialogue().priority().rank()
				|| (candidate.dialogue().priority() == lowest.dialogue().priority() && candidate.sequence() > lowest.sequence())) {
				lowestIndex = index;
			}
		}
		if (dialogue.priority().rank() > QUEUE.get(lowestIndex).dialogue().priority().rank()) {
			QUEUE.set(lowestIndex, request);
		}
	}

	private static void start(Minecraft client, PlaybackRequest request) {
		var dialogue = request.dialogue();
		activeDialogue = dialogue;
		activeAcknowledgementId = request.acknowledgementId();
		activeSessionToken = request.sessionToken();
		activeBond = request.bond();
		elapsedNanos = 0L;
		// The clock starts now, but elapsed time stays at zero until sample sees the sound active.
		lastSampleNanos = System.nanoTime();
		soundStartRequestedNanos = lastSampleNanos;
		awaitingSoundStart = true;
		activeSound = SimpleSoundInstance.forUI(
			dialogue.sound(),
			1.0F,
			ClientPresentationConfig.get().voiceVolume()
		);
		client.getSoundManager().play(activeSound);
	}

	public static void clientTick(Minecraft client) {
		sample(client);
	}

	public static Frame frame(Minecraft client) {
		// Returns null while nothing plays or while the sound is not yet confirmed playing, so the
		// HUD draws nothing before the audio starts.
		if (!sample(client) || awaitingSoundStart) return null;
		long elapsedMicros = elapsedNanos / 1_000L;
		var cue = activeDialogue.subtitleCueAt(elapsedMicros, SUBTITLE_FADE_OUT_MICROS);
		return new Frame(activeDialogue, cue, activeBond, elapsedMicros);
	}

	public static void clear(Minecraft client) {
		stopSound(client);
		QUEUE.clear();
		finishActive();
	}

	/**
	 * Returns whether a dialogue is active after the call; along the way it may finish the current
	 * dialogue and start the next.
	 */
	private static boolean sample(Minecraft client) {
		if (activeDialogue == null) return false;
		long now = System.nanoTime();
		if (awaitingSoundStart) {
			boolean active = activeSound != null && client.getSoundManager().isActive(activeSound);
			// While waiting, lastSampleNanos keeps moving forward, so the wait is never counted as
			// dialogue time.
			if (!active && now - soundStartRequestedNanos < SOUND_START_TIMEOUT_NANOS) {
				lastSampleNanos = now;
				return true;
			}
			if (!active) {
				CompoundvMod.LOGGER.error("Bloody Mary audio failed to start: {}", activeDialogue.id());
				finishActive();
				return startNext(client);
			}
			awaitingSoundStart = false;
			lastSampleNanos = now;
		}

		elapsedNanos += Math.max(0L, now - lastSampleNanos);
		lastSampleNanos = now;
		if (activeSound == null || !client.getSoundManager().isActive(activeSound)) {
			long elapsedMicros = elapsedNanos / 1_000L;
			// Example: the duration is 3,000,000 µs and the sound stops at 2,800,000 µs. Since
			// 2,800,000 + 250,000 is not below 3,000,000, elapsed time snaps to the full duration
			// and the dialogue completes normally. A stop at 2,700,000 µs would instead log an
			// error and skip the acknowledgement.
			if (elapsedMicros + NATURAL_SOUND_END_TOLERANCE_MICROS < activeDialogue.durationMicros()) {
				CompoundvMod.LOGGER.error(
					"Bloody Mary audio stopped before completion: {} at {} us",
					activeDialogue.id(),
					elapsedMicros
				);
				finishActive();
				return startNext(client);
			}
			elapsedNanos = activeDialogue.durationMicros() * 1_000L;
		}

		// Completion is the only path that acknowledges to the server.
		if (elapsedNanos / 1_000L >= activeDialogue.durationMicros()) {
			acknowledgeCompletion(activeAcknowledgementId, activeSessionToken);
			stopSound(client);
			finishActive();
			return startNext(client);
		}
		return true;
	}

	private static boolean startNext(Minecraft client) {
		var next = pollNext();
		if (next == null) return false;
		start(client, next);
		return true;
	}

	/**
	 * Removes the highest-ranked request, breaking ties by the lowest sequence, so the oldest
	 * wins.
	 */
	private static PlaybackRequest pollNext() {
		if (QUEUE.isEmpty()) return null;
		int bestIndex = 0;
		for (int index = 1; index < QUEUE.size(); index++) {
			var candidate = QUEUE.get(index);
			var best = QUEUE.get(bestIndex);
			if (candidate.dialogue().priority().rank() > best.dialogue().priority().rank()
				|| (candidate.dialogue().priority() == best.dialogue().priority() && candidate.sequence() < best.sequence())) {
				bestIndex = index;
			}
		}
		return QUEUE.remove(bestIndex);
	}

	private static void stopSound(Minecraft client) {
		if (activeSound != null) {
			client.getSoundManager().stop(activeSound);
			activeSound = null;
		}
	}

	/**
	 * This resets state without halting the sound and drops the reference to it, so stopSound must
	 * run first when the audio should stop.
	 */
	private static void finishActive() {
		activeDialogue = null;
		activeAcknowledgementId = null;
		activeSessionToken = 0L;
		activeSound = null;
		activeBond = BloodyMaryBond.MID;
		elapsedNanos = 0L;
		lastSampleNanos = 0L;
		soundStartRequestedNanos = 0L;
		awaitingSoundStart = false;
	}

	private static void acknowledgeCompletion(String dialogueId, long sessionToken) {
		// Nothing is sent for a non-positive session token or when the completion channel cannot
		// be sent on.
		if (dialogueId != null && sessionToken > 0L && ClientPlayNetworking.canSend(MaryDialogueCompletePayload.TYPE)) {
			ClientPlayNetworking.send(new MaryDialogueCompletePayload(dialogueId, sessionToken));
		}
	}

	private record PlaybackRequest(
		BloodyMaryDialogueRegistry.Dialogue dialogue,
		BloodyMaryBond bond,
		String acknowledgementId,
		long sessionToken,
		long sequence
	) {
	}

	/**
	 * A snapshot for one HUD render; the cue may be null between subtitle lines.
	 */
	public record Frame(
		BloodyMaryDialogueRegistry.Dialogue dialogue,
		BloodyMaryDialogueRegistry.Cue cue,
		BloodyMaryBond bond,
		long elapsedMicros
	) {
		public double elapsedSeconds() {
			return elapsedMicros / 1_000_000.0;
		}

		public double elapsedMillis() {
			return elapsedMicros / 1_000.0;
		}
	}
}
