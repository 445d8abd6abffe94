/*
 * Tracks, by entity id, which entities are climbing and which are ceiling crawling, using two
 * independent sets. update adds or removes the id in each set from its flag, the queries test
 * membership, and clearAll empties both on disconnect.
 */
package net.lorvaren.compoundvmod.client;

import java.util.HashSet;
import java.util.Set;

public final class WeaverPoseClientState {
    private static final Set<Integer> CLIMBING = new HashSet<>();
    private static final Set<Integer> CEILING_CRAWLING = new HashSet<>();

    private WeaverPoseClientState() {}

    /**
     * Removing an absent id does nothing, so repeated false updates are harmless.
     */
    public static void update(int entityId, boolean climbing, boolean ceilingCrawling) {
        if (climbing) CLIMBING.add(entityId); else CLIMBING.remove(entityId);
        if (ceilingCrawling) CEILING_CRAWLING.add(entityId); else CEILING_CRAWLING.remove(entityId);
    }

    public static boolean climbing(int entityId) {
        return CLIMBING.contains(entityId);
    }

    public static boolean ceilingCrawling(int entityId) {
        return CEILING_CRAWLING.contains(entityId);
    }

    public static void clearAll() {
        CLIMBING.clear();
        CEILING_CRAWLING.clear();
    }
}
