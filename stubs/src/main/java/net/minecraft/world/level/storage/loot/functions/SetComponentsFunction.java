// Stand-in for Minecraft's SetComponentsFunction: sets one data component on the dropped stack.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.core.component.DataComponentType;

public record SetComponentsFunction(DataComponentType<?> type, Object value) implements LootItemFunction {
    public static <T> LootItemFunction.Builder setComponent(DataComponentType<T> type, T value) {
        return () -> new SetComponentsFunction(type, value);
    }
}
