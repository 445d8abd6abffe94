package net.lorvaren.compoundvmod.client.neon;

import java.util.ArrayDeque;

/**
 * Bounded history of recent poses keyed by tick, newest first.
 */
public final class NeonPoseHistory<T> {
    /**
     * At most 26 entries are kept, so a lookup older than about 25 ticks finds nothing.
     */
    private static final int DEPTH = 26;

    private record Entry<T>(long tick, T value) {
    }

    private final ArrayDeque<Entry<T>> history = new ArrayDeque<>();

    public void capture(long tick, T value) {
        // Entries stay newest first with distinct ticks, because only the head is compared against
        // the incoming tick.
        if (!this.history.isEmpty() && this.history.getFirst().tick == tick) {
            this.history.removeFirst(); // a repeated tick replaces the earlier capture
        }
        this.history.addFirst(new Entry<>(tick, value));
        // Older entries are trimmed from the tail, so the newest capture is always kept.
        while (this.history.size() > DEPTH) {
            this.history.removeLast();
        }
    }

    /**
     * The pose {@code age} ticks behind {@code now}: the newest entry at or before that
     * tick, or nothing if it lies more than one tick earlier or was never recorded.
     */
    public T at(long now, int age) {
        long target = now - age;
        for (Entry<T> entry : this.history) {
            if (entry.tick <= target) {
                // A gap of one tick is tolerated: with now 100 and age 3, an entry at tick 96 is
                // returned but one at 95 gives null.
                return target - entry.tick <= 1 ? entry.value : null;
            }
        }
        return null;
    }

    /**
     * Drops the oldest pose, shrinking the history from its tail.
     */
    public void decay() {
        if (!this.history.isEmpty()) {
            // Calling decay on an empty history does nothing.
            this.history.removeLast();
        }
    }

    public boolean isEmpty() {
        return this.history.isEmpty();
    }

    public void clear() {
        this.history.clear();
    }
}
