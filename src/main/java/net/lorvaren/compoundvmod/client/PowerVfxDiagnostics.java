/*
 * Keeps the latest submission per VFX source in a concurrent map; record replaces any earlier
 * snapshot for that source. Readers get lists sorted by source name. A snapshot counts as active
 * for half a second after submission, and only while it drew vertices.
 */
package net.lorvaren.compoundvmod.client;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-source counters of the batches and vertices each VFX source submitted.
 */
public final class PowerVfxDiagnostics {
    private static final long ACTIVE_WINDOW_NANOS = 500_000_000L;
    private static final Map<String, Snapshot> SNAPSHOTS = new ConcurrentHashMap<>();

    private PowerVfxDiagnostics() {
    }

    static void record(
            String source,
            int batches,
            int vertices,
            int invalidVertices,
            Map<PowerVfxRenderMode, Integer> verticesByMode
    ) {
        // The per-mode counts are copied into an immutable map, so later changes to the caller's
        // map do not show here. The EnumMap constructor rejects an empty map unless it is itself
        // an EnumMap.
        SNAPSHOTS.put(source, new Snapshot(
                source,
                System.nanoTime(),
                batches,
                vertices,
                invalidVertices,
                Map.copyOf(new EnumMap<>(verticesByMode))
        ));
    }

    public static Snapshot snapshot(String source) {
        return SNAPSHOTS.get(source);
    }

    public static List<Snapshot> snapshots() {
        return SNAPSHOTS.values().stream()
                .sorted((left, right) -> left.source().compareTo(right.source()))
                .toList();
    }

    public static List<Snapshot> activeSnapshots() {
        return snapshots().stream().filter(Snapshot::active).toList();
    }

    /**
     * Removes all recorded snapshots.
     */
    public static void clear() {
        SNAPSHOTS.clear();
    }

    public record Snapshot(
            String source,
            long submittedAtNanos,
            int batches,
            int vertices,
            int invalidVertices,
            Map<PowerVfxRenderMode, Integer> verticesByMode
    ) {
        public boolean active() {
            // A difference of nanoTime readings is compared rather than absolute times, so the 500
            // ms window holds even across counter wraparound.
            return vertices > 0 && System.nanoTime() - submittedAtNanos <= ACTIVE_WINDOW_NANOS;
        }
    }
}
