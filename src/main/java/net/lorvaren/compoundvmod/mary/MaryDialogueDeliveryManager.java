/*
 * Tracks, per player, one active dialogue line plus a bounded queue of waiting lines, and sends
 * each started line to the client with a fresh random session token. The request entry points
 * resolve and bond-check a line, then start it at once if the player is idle, or queue it by
 * priority and queue policy; the critical interrupt pushes the active line back into the queue. A
 * line is released by a matching acknowledgement inside its nanosecond lease window, or when tick
 * finds the window expired and pumps the next queued line. All state sits in one static,
 * unsynchronized map keyed by player UUID, and an accepted acknowledgement frees the slot without
 * starting anything until pump runs.
 */
package net.lorvaren.compoundvmod.mary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.CompoundvMod;
import net.lorvaren.compoundvmod.network.MaryDialoguePayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Authoritative queue and acknowledgement gate for Bloody Mary voice delivery.
 *
 * <p>Keeps at most one active line per player, delivers queued lines by explicit priority, and
 * accepts only a matching, unexpired acknowledgement token.</p>
 */
public final class MaryDialogueDeliveryManager {
    /**
     * Counts waiting lines only, not the active one; once the queue is full, a request gets in
     * only if it is QUEUE_IMPORTANT and strictly outranks the lowest queued entry.
     */
    public static final int MAX_QUEUED_DIALOGUES = 8;

    /**
     * Subtracted from a line's duration to get the earliest accepted acknowledgement, so a client
     * that finishes slightly ahead of the server still passes; a 3,000,000 µs line accepts its ACK
     * from 2.8 s after start.
     */
    private static final long ACK_EARLY_TOLERANCE_NANOS = TimeUnit.MILLISECONDS.toNanos(200L);
    /**
     * Added after a line's nominal end before it is treated as timed out, so a 3 s line expires 48
     * s after it started.
     */
    private static final long ACTIVE_EXPIRY_GRACE_NANOS = TimeUnit.SECONDS.toNanos(45L);
    /**
     * Game ticks after which pollNext drops a queued request ranked below LOCATION_STORY; at 20
     * ticks per second that is 18 seconds.
     */
    private static final long TRANSIENT_STALE_TICKS = 360L;

    /**
     * Entries are created lazily by the request methods and removed by cleanupIfEmpty, clearPlayer
     * or clearAll.
     */
    private static final Map<UUID, PlayerDelivery> DELIVERIES = new HashMap<>();
    /**
     * Shared across all players; each new Request takes the next value, and the queue scans use it
     * to prefer the older of two equal-priority requests.
     */
    private static long requestSequence;

    private MaryDialogueDeliveryManager() {
    }

    public static boolean request(ServerPlayer player, String idOrAlias, int bondLevel) {
        return request(player, idOrAlias, bondLevel, false, null, null, AcknowledgementSource.DEFAULT);
    }

    /**
     * LOCATION_STORY is the rank below which isStale prunes, so these requests never go stale, and
     * QUEUE_IMPORTANT lets them displace a lower-ranked entry when the queue is full.
     */
    public static boolean requestPersistentLocation(ServerPlayer player, String idOrAlias, int bondLevel) {
        return request(player, idOrAlias, bondLevel, false, MaryDialogueCatalog.Priority.LOCATION_STORY,
                MaryDialogueCatalog.QueuePolicy.QUEUE_IMPORTANT, AcknowledgementSource.LOCATION);
    }

    /**
     * Forces a line, bypassing its bond selector but still using the same single-line queue and
     * exact-token acknowledgement path.
     */
    public static boolean requestForced(ServerPlayer player, String idOrAlias, int bondLevel) {
        // Priority and queue policy still come from the definition; the FORCED source keeps its
        // duplicate check apart from the same line requested through request.
        return request(player, idOrAlias, bondLevel, true, null, null, AcknowledgementSource.FORCED);
    }

    /**
     * Barges in with a critical line. The displaced active line is put back into the queue.
     */
    public static boolean requestCriticalInterrupt(ServerPlayer player, String idOrAlias, int bondLevel) {
        String canonicalId = MaryDialogueCatalog.resolveId(idOrAlias);
        MaryDialogueCatalog.DialogueDefinition definition = canonicalId == null
                ? null
                : MaryDialogueCatalog.get(canonicalId);
        // Unlike the shared request path there is no bond bypass and no duplicate check against
        // queued lines.
        if (definition == null || !matchesBond(definition.bondRequirement(), bondLevel)
                || !ServerPlayNetworking.canSend(player, MaryDialoguePayload.TYPE)) {
            return false;
        }

        long now = player.level().getGameTime();
        PlayerDelivery delivery = DELIVERIES.computeIfAbsent(player.getUUID(), ignored -> new PlayerDelivery());
        // Expiring first means a timed-out active line is dropped rather than requeued.
        expireActive(player, delivery);
        // The same line already playing is refused whatever its source.
        if (delivery.active != null && delivery.active.dialogueId().equals(canonicalId)) {
            return false;
        }
        if (delivery.active != null) {
            // The displaced request keeps its original tick and sequence, so it competes from its
            // old position and can still go stale.
            requeueInterrupted(delivery, delivery.active.request());
            delivery.active = null;
        }

        // Always CRITICAL_COMBAT, QUEUE_IMPORTANT and DEFAULT, whatever the definition declares.
        Request critical = new Request(definition, MaryDialogueCatalog.Priority.CRITICAL_COMBAT,
                MaryDialogueCatalog.QueuePolicy.QUEUE_IMPORTANT, bondLevel, now, requestSequence++,
                AcknowledgementSource.DEFAULT);
        start(player, delivery, critical, true);
        return true;
    }

    private static boolean request(ServerPlayer player, String idOrAlias, int bondLevel,
            boolean bypassBondRequirement, MaryDialogueCatalog.Priority priorityOverride,
            MaryDialogueCatalog.QueuePolicy queuePolicyOverride, AcknowledgementSource source) {
        String canonicalId = MaryDialogueCatalog.resolveId(idOrAlias);
        MaryDialogueCatalog.DialogueDefinition definition = canonicalId == null
                ? null
                : MaryDialogueCatalog.get(canonicalId);
        if (definition == null || !(bypassBondRequirement || matchesBond(definition.bondRequirement(), bondLevel))
                || !ServerPlayNetworking.canSend(player, MaryDialoguePayload.TYPE)) {
            return false; // unknown line, bond mismatch or client that cannot receive the payload
        }
        MaryDialogueCatalog.Priority priority = priorityOverride == null
                ? definition.priority() : priorityOverride;
        MaryDialogueCatalog.QueuePolicy queuePolicy = queuePolicyOverride == null
                ? definition.queuePolicy() : queuePolicyOverride;

        long now = player.level().getGameTime();
        PlayerDelivery delivery = DELIVERIES.computeIfAbsent(player.getUUID(), ignored -> new PlayerDelivery());
        // Expiring before the busy check lets a timed-out line give way to this request straight
        // away.
        expireActive(player, delivery);

        // An idle player starts the line directly, even one marked DROP_IF_BUSY.
        if (delivery.active == null) {
            start(player, delivery, new Request(definition, priority, queuePolicy, bondLevel, now, requestSequence++,
                    source));
            return true;
        }

        // Only one line is active at a time; a duplicate of the active or an already queued line is dropped.
        if (delivery.active.dialogueId().equals(canonicalId) && delivery.active.source() == source
                || delivery.queue.stream().anyMatch(queued -> queued.definition.id().equals(canonicalId)
                && queued.source == source)) {
            return false;
        }
        if (queuePolicy == MaryDialogueCatalog.QueuePolicy.DROP_IF_BUSY) {
            return false;
        }

        // Trivial entries are purged before the size check, so this can free room for the new
        // request.
        if (priority.suppressesTrivialQueue()) {
            delivery.queue.removeIf(queued -> queued.priority.isTrivial());
        }

        Request request = new Request(definition, priority, queuePolicy, bondLevel, now, requestSequence++, source);
        if (delivery.queue.size() < MAX_QUEUED_DIALOGUES) {
            delivery.queue.add(request);
            return true;
        }
        if (queuePolicy != MaryDialogueCatalog.QueuePolicy.QUEUE_IMPORTANT) {
            return false;
        }

        // With a full queue whose lowest entry has rank 1, a new rank-1 request is refused because
        // ties never evict, while a rank-2 request replaces that entry.
        int lowest = lowestPriorityIndex(delivery.queue);
        if (priority.rank() <= delivery.queue.get(lowest).priority.rank()) {
            return false;
        }
        // Replacing in place is enough because pollNext scans the whole list rather than relying
        // on order.
        delivery.queue.set(lowest, request);
        return true;
    }

    /**
     * Validates an acknowledgement against the active line's id and token. The active line is
     * released on an accepted acknowledgement, or when the acknowledgement arrives after expiry.
     */
    public static AcknowledgementSource acceptAcknowledgement(ServerPlayer player, String idOrAlias, long sessionToken) {
        String canonicalId = MaryDialogueCatalog.resolveId(idOrAlias);
        PlayerDelivery delivery = DELIVERIES.get(player.getUUID());
        if (canonicalId == null || delivery == null || delivery.active == null) {
            return AcknowledgementSource.REJECTED;
        }
        Active active = delivery.active;
        // Read once so the early and expiry checks judge the same instant.
        long nowNanos = monotonicNowNanos();
        // A wrong token or id is refused but leaves the active line in place.
        if (active.sessionToken() != sessionToken || !active.dialogueId().equals(canonicalId)) {
            CompoundvMod.LOGGER.warn("Rejected mismatched Bloody Mary ACK from {} for {}",
                    player.getGameProfile().name(), canonicalId);
            return AcknowledgementSource.REJECTED;
        }
        if (nowNanos - active.ackNotBeforeNanos() < 0L) {
            // An early acknowledgement never releases the active slot; the line stays active
            // until a proper ACK or the server timeout.
            long earlyByNanos = active.ackNotBeforeNanos() - nowNanos;
            // Rounds up to whole milliseconds: 1 ns early gives 1,000,000 ns, reported as 1 ms,
            // and 1.5 ms early reports 2 ms.
            long earlyByMillis = Math.max(1L, TimeUnit.NANOSECONDS.toMillis(earlyByNanos + 999_999L));
            CompoundvMod.LOGGER.warn("Rejected early Bloody Mary ACK from {} for {} ({} ms early)",
                    player.getGameProfile().name(), canonicalId, earlyByMillis);
            return AcknowledgementSource.REJECTED;
        }
        // The early case has already returned, so only an ACK past expiresAtNanos can fail here.
        if (!mayAcknowledge(active.lease(), nowNanos)) {
            CompoundvMod.LOGGER.warn("Rejected expired Bloody Mary ACK from {} for {}",
                    player.getGameProfile().name(), canonicalId);
            delivery.active = null; // an expired line releases the slot for the queue
            pump(player);
            return AcknowledgementSource.REJECTED;
        }
        // The caller learns which entry point queued the acknowledged line; the slot is now free
        // but nothing new starts until pump.
        AcknowledgementSource source = active.source();
        delivery.active = null;
        return source;
    }

    /** Prunes stale queued lines and starts the highest-priority remaining one if nothing is active. */
    public static void pump(ServerPlayer player) {
        PlayerDelivery delivery = DELIVERIES.get(player.getUUID());
        if (delivery == null || delivery.active != null) {
            return;
        }
        long now = player.level().getGameTime();
        // Stale entries are pruned before choosing, so the queue may shrink even when nothing
        // starts.
        Request next = pollNext(delivery.queue, now);
        if (next == null) {
            cleanupIfEmpty(player.getUUID(), delivery);
            return;
        }
        // A client that can no longer receive the payload loses its whole queue and its map entry.
        if (!ServerPlayNetworking.canSend(player, MaryDialoguePayload.TYPE)) {
            delivery.queue.clear();
            cleanupIfEmpty(player.getUUID(), delivery);
            return;
        }
        start(player, delivery, next);
    }

    /**
     * The game tick is unused because expiry runs on the monotonic clock.
     */
    public static void tick(ServerPlayer player, long ignoredGameTick) {
        PlayerDelivery delivery = DELIVERIES.get(player.getUUID());
        if (delivery == null) {
            return;
        }
        boolean expired = expireActive(player, delivery);
        if (expired) {
            pump(player);
        }
    }

    public static boolean hasOutstanding(ServerPlayer player) {
        PlayerDelivery delivery = DELIVERIES.get(player.getUUID());
        return delivery != null && (delivery.active != null || !delivery.queue.isEmpty());
    }

    /**
     * Drops the active line and queue without sending anything to the client.
     */
    public static void clearPlayer(ServerPlayer player) {
        DELIVERIES.remove(player.getUUID());
    }

    public static void clearAll() {
        DELIVERIES.clear();
    }

    private static void start(ServerPlayer player, PlayerDelivery delivery, Request request) {
        start(player, delivery, request, false);
    }

    /**
     * Overwrites delivery.active, so callers first ensure the slot is empty or its request has
     * been requeued.
     */
    private static void start(ServerPlayer player, PlayerDelivery delivery, Request request, boolean interrupting) {
        // A new token per start makes an acknowledgement for any earlier line fail the token
        // check.
        long token = nextToken();
        // The acknowledgement window is measured on the local monotonic clock, not world time.
        long nowNanos = monotonicNowNanos();
        LeaseWindow lease = leaseWindow(nowNanos, request.definition.durationMicros());
        delivery.active = new Active(request, token, lease.ackNotBeforeNanos(), lease.expiresAtNanos());
        // Active is recorded before sending, so an acknowledgement that comes back finds its
        // token.
        ServerPlayNetworking.send(player, new MaryDialoguePayload(request.definition.id(),
                request.bondLevel, token, interrupting));
    }

    private static boolean expireActive(ServerPlayer player, PlayerDelivery delivery) {
        // Subtracting before comparing keeps the test correct if System.nanoTime values wrap past
        // Long.MAX_VALUE.
        if (delivery.active != null && monotonicNowNanos() - delivery.active.expiresAtNanos() > 0L) {
            CompoundvMod.LOGGER.warn("Bloody Mary delivery timed out for {}: {}",
                    player.getGameProfile().name(), delivery.active.dialogueId());
            delivery.active = null;
            return true;
        }
        return false;
    }

    /**
     * Picks the highest rank; on an identical priority constant the lower sequence wins, and
     * distinct priorities sharing a rank keep the earlier list position.
     */
    private static Request pollNext(List<Request> queue, long now) {
        queue.removeIf(request -> isStale(request, now));
        if (queue.isEmpty()) {
            return null;
        }
        int best = 0;
        for (int index = 1; index < queue.size(); index++) {
            Request candidate = queue.get(index);
            Request current = queue.get(best);
            if (candidate.priority.rank() > current.priority.rank()
                    || candidate.priority == current.priority && candidate.sequence < current.sequence) {
                best = index;
            }
        }
        return queue.remove(best);
    }

    /**
     * For a request made at tick 1000 and never started, tick 1360 keeps it and tick 1361 prunes
     * it.
     */
    private static boolean isStale(Request request, long now) {
        return request.priority.rank() < MaryDialogueCatalog.Priority.LOCATION_STORY.rank()
                && now - request.requestedAtTick > TRANSIENT_STALE_TICKS;
    }

    /**
     * Mirror of pollNext: lowest rank, and on equal priority the newest request; returns 0 for an
     * empty list, and callers only use it on a full queue.
     */
    private static int lowestPriorityIndex(List<Request> queue) {
        int lowest = 0;
        for (int index = 1; index < queue.size(); index++) {
            Request candidate = queue.get(index);
            Request current = queue.get(lowest);
            if (candidate.priority.rank() < current.priority.rank()
                    || candidate.priority == current.priority && candidate.sequence > current.sequence) {
                lowest = index;
            }
        }
        return lowest;
    }

    private static void requeueInterrupted(PlayerDelivery delivery, Request interrupted) {
        // The same line and source already waiting means the displaced copy is discarded.
        if (interrupted == null || delivery.queue.stream().anyMatch(request ->
                request.definition.id().equals(interrupted.definition.id())
                        && request.source == interrupted.source)) {
            return;
        }
        if (interrupted.priority.suppressesTrivialQueue()) {
            delivery.queue.removeIf(request -> request.priority.isTrivial());
        }
        // Unlike request, a full queue always makes room here by evicting its lowest entry,
        // whatever its rank.
        if (delivery.queue.size() >= MAX_QUEUED_DIALOGUES) {
            delivery.queue.remove(lowestPriorityIndex(delivery.queue));
        }
        delivery.queue.add(interrupted);
    }

    private static long nextToken() {
        long token;
        do {
            // The bounds give values from 1 to Long.MAX_VALUE - 1, so tokens are positive.
            token = ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE);
        } while (token == 0L);
        return token;
    }

    private static boolean matchesBond(String requirement, int bondLevel) {
        // A null requirement counts as ANY; unknown strings never match, and bond levels outside 0
        // to 2 match only ANY.
        return switch (requirement == null ? "ANY" : requirement) {
            case "ANY" -> true;
            case "LOW" -> bondLevel == 0;
            case "MID" -> bondLevel == 1;
            case "HIGH" -> bondLevel == 2;
            default -> false;
        };
    }

    static LeaseWindow leaseWindow(long startedAtNanos, long durationMicros) {
        // Durations are clamped to at least 1 ns; any line shorter than 200 ms therefore accepts
        // its ACK 1 ns after start, and expiry lands 45 s after its end.
        long durationNanos = Math.max(1L, TimeUnit.MICROSECONDS.toNanos(durationMicros));
        return new LeaseWindow(
                saturatedAdd(startedAtNanos, Math.max(1L, durationNanos - ACK_EARLY_TOLERANCE_NANOS)),
                saturatedAdd(startedAtNanos, saturatedAdd(durationNanos, ACTIVE_EXPIRY_GRACE_NANOS)));
    }

    private static long monotonicNowNanos() {
        return System.nanoTime();
    }

    static boolean mayAcknowledge(LeaseWindow lease, long nowNanos) {
        // Both bounds are inclusive and compared by subtraction, so the test survives nanoTime
        // wraparound.
        return nowNanos - lease.ackNotBeforeNanos() >= 0L && nowNanos - lease.expiresAtNanos() <= 0L;
    }

    private static long saturatedAdd(long left, long right) {
        // Only positive overflow is clamped to Long.MAX_VALUE; every caller here adds positive
        // amounts.
        if (right > 0L && left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }

    /**
     * Dropping empty state keeps the map from holding an entry for every player who was ever
     * served.
     */
    private static void cleanupIfEmpty(UUID playerId, PlayerDelivery delivery) {
        if (delivery.active == null && delivery.queue.isEmpty()) {
            DELIVERIES.remove(playerId);
        }
    }

    /**
     * Owned by the static map; active is null whenever no line is awaiting acknowledgement.
     */
    private static final class PlayerDelivery {
        private Active active;
        private final List<Request> queue = new ArrayList<>();
    }

    /**
     * requestedAtTick is game time and drives staleness, while the lease timing in Active uses
     * nanoseconds.
     */
    private record Request(MaryDialogueCatalog.DialogueDefinition definition,
            MaryDialogueCatalog.Priority priority,
            MaryDialogueCatalog.QueuePolicy queuePolicy, int bondLevel,
            long requestedAtTick, long sequence, AcknowledgementSource source) {
    }

    /**
     * ackNotBeforeNanos and expiresAtNanos are copied from the LeaseWindow built in start.
     */
    private record Active(Request request, long sessionToken, long ackNotBeforeNanos,
            long expiresAtNanos) {
        private String dialogueId() {
            return request.definition.id();
        }

        private AcknowledgementSource source() {
            return request.source;
        }

        private LeaseWindow lease() {
            return new LeaseWindow(ackNotBeforeNanos, expiresAtNanos);
        }
    }

    record LeaseWindow(long ackNotBeforeNanos, long expiresAtNanos) {
    }

    /**
     * REJECTED is returned for every failed acknowledgement; the other values record which entry
     * point requested the line.
     */
    public enum AcknowledgementSource { REJECTED, DEFAULT, LOCATION, FORCED }
}
