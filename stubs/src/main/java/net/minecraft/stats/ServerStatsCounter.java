// Stand-in for Minecraft's ServerStatsCounter: a player's statistic values; nothing counts them unless the host does.
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new ConcurrentHashMap<>();

    public int getValue(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    /** For the host: adds to a statistic (e.g. an item used). */
    public void increment(Stat<?> stat, int amount) {
        values.merge(stat, amount, Integer::sum);
    }
}
