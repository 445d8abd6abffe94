// Stand-in for Minecraft's LootItemCondition: a condition a loot pool or entry must pass.
package net.minecraft.world.level.storage.loot.predicates;

public interface LootItemCondition {
    @FunctionalInterface
    interface Builder {
        LootItemCondition build();
    }
}
