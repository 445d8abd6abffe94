// Stand-in for Minecraft's LootItemFunction: a change applied to a dropped stack.
package net.minecraft.world.level.storage.loot.functions;

public interface LootItemFunction {
    @FunctionalInterface
    interface Builder {
        LootItemFunction build();
    }
}
