// Stand-in for Minecraft's ServerClockManager: the total ticks of each clock, plain values.
package net.minecraft.world.clock;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class ServerClockManager {
    private final Map<WorldClock, Long> totals = new HashMap<>();

    public long getTotalTicks(Holder<WorldClock> clock) {
        return totals.getOrDefault(clock.value(), 0L);
    }

    public void setTotalTicks(Holder<WorldClock> clock, long ticks) {
        totals.put(clock.value(), ticks);
    }

    /** Advances every clock by one tick; the server calls it each tick. */
    public void tick() {
        totals.replaceAll((clock, ticks) -> ticks + 1);
    }
}
