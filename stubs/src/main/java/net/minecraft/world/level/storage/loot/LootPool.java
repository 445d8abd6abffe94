// Stand-in for Minecraft's LootPool: rolls, conditions and entries, held as built (nothing is rolled here).
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public record LootPool(NumberProvider rolls, List<LootItemCondition> conditions, List<LootItem> entries) {
    public static Builder lootPool() {
        return new Builder();
    }

    public static class Builder {
        private final List<LootItemCondition> conditions = new ArrayList<>();
        private final List<LootItem> entries = new ArrayList<>();
        private NumberProvider rolls = ConstantValue.exactly(1.0F);

        public Builder setRolls(NumberProvider rolls) {
            this.rolls = rolls;
            return this;
        }

        public Builder when(LootItemCondition.Builder condition) {
            conditions.add(condition.build());
            return this;
        }

        public Builder add(LootItem.Builder entry) {
            entries.add(entry.build());
            return this;
        }

        public LootPool build() {
            return new LootPool(rolls, List.copyOf(conditions), List.copyOf(entries));
        }
    }
}
