// Stand-in for Minecraft's Consumable component: the consume time; eating feeds the player, the stack shrinks by one.
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public record Consumable(float consumeSeconds) {
    public int consumeTicks() {
        return (int) (consumeSeconds * 20.0F);
    }

    public boolean canConsume(LivingEntity entity, ItemStack stack) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        return food == null || !(entity instanceof Player player) || player.canEat(food.canAlwaysEat());
    }

    public InteractionResult startConsuming(Player player, ItemStack stack, InteractionHand hand) {
        if (!canConsume(player, stack)) {
            return InteractionResult.FAIL;
        }
        if (consumeTicks() > 0) {
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        // An instant consumable is not eaten here, while Minecraft consumes it at once.
        return InteractionResult.SUCCESS;
    }

    /**
     * Only the food, the use stat and the shrink happen here; Minecraft also plays sounds and
     * applies the item's consume effects.
     */
    public ItemStack onConsume(Level level, LivingEntity entity, ItemStack stack) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null && entity instanceof Player player) {
            player.getFoodData().eat(food);
        }
        if (entity instanceof ServerPlayer player) {
            player.getStats().increment(Stats.ITEM_USED.get(stack.getItem()), 1);
        }
        stack.consume(1, entity);
        return stack;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private float consumeSeconds = 1.6F;

        public Builder consumeSeconds(float seconds) {
            this.consumeSeconds = seconds;
            return this;
        }

        public Consumable build() {
            return new Consumable(consumeSeconds);
        }
    }
}
