// Stand-in for Minecraft's GoalSelector: prioritised goals; each tick stops, starts and ticks them by priority and flags.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();
    private final Map<Goal.Flag, Entry> lockedFlags = new EnumMap<>(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        this.goals.add(new Entry(priority, goal));
        // Goals are kept sorted by priority here, so starts happen in priority order; Minecraft
        // keeps goals in insertion order and compares priorities only where flags clash.
        this.goals.sort(Comparator.comparingInt(e -> e.priority));
    }


    public void tick() {
        for (Entry entry : this.goals) {
            if (entry.running && !entry.goal.canContinueToUse()) {
                this.stop(entry);
            }
        }
        for (Entry entry : this.goals) {
            if (!entry.running && this.flagsFreeFor(entry) && entry.goal.canUse()) {
                for (Goal.Flag flag : entry.goal.getFlags()) {
                    Entry holder = this.lockedFlags.get(flag);
                    if (holder != null && holder.running) {
                        this.stop(holder);
                    }
                    this.lockedFlags.put(flag, entry);
                }
                entry.running = true;
                entry.goal.start();
            }
        }
        for (Entry entry : this.goals) {
            if (entry.running) {
                entry.goal.tick();
            }
        }
    }

    /** A goal may start when each of its flags is free or held by an interruptable goal of lower priority (higher number). */
    private boolean flagsFreeFor(Entry entry) {
        for (Goal.Flag flag : entry.goal.getFlags()) {
            Entry holder = this.lockedFlags.get(flag);
            if (holder != null && holder.running && (!holder.goal.isInterruptable() || holder.priority <= entry.priority)) {
                return false;
            }
        }
        return true;
    }

    private void stop(Entry entry) {
        entry.running = false;
        entry.goal.stop();
        this.lockedFlags.values().removeIf(holder -> holder == entry);
    }

    private static final class Entry {
        private final int priority;
        private final Goal goal;
        private boolean running;

        private Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
