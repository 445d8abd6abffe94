// Stand-in for Minecraft's ItemCooldowns: per-item cooldown end ticks, counted by tick().
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> endTicks = new HashMap<>();
    private int tickCount;

    public void addCooldown(ItemStack stack, int ticks) {
        // Keyed by Item; vanilla keys by cooldown group, shareable via use_cooldown.
        endTicks.put(stack.getItem(), tickCount + ticks);
    }

    public boolean isOnCooldown(ItemStack stack) {
        Integer end = endTicks.get(stack.getItem());
        return end != null && end > tickCount;
    }

    public void tick() {
        tickCount++;
        endTicks.values().removeIf(end -> end <= tickCount);
    }
}
