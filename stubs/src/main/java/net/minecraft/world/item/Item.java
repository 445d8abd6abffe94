// Stand-in for Minecraft's Item: its id, default components and the use / finish-use / name hooks the mod overrides;
// using a consumable starts consuming it, using an equippable (armour) swaps it with its slot.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.Level;

public class Item {
    private final ResourceKey<Item> id;
    final Map<DataComponentType<?>, Object> components;
    private final String descriptionId;

    /**
     * The map holds only components set in Properties; vanilla items also carry defaults such as a
     * stack size of 64, which ItemStack here supplies as a fallback.
     */
    public Item(Properties properties) {
        this.id = properties.id;
        this.components = new HashMap<>(properties.components);
        this.descriptionId = id == null ? "item.unknown"
                : (this instanceof BlockItem ? "block." : "item.") + id.identifier().getNamespace() + "." + id.identifier().getPath();
    }

    ResourceKey<Item> id() {
        return id;
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(descriptionId);
    }

    /**
     * Always false; vanilla gives the foil glint to any enchanted stack.
     */
    public boolean isFoil(ItemStack stack) {
        return false;
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        if (consumable != null) {
            return consumable.startConsuming(player, stack, hand);
        }
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        return equippable != null ? equippable.swapWithEquipmentSlot(stack, player, hand) : InteractionResult.PASS;
    }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        return consumable != null ? consumable.onConsume(level, entity, stack) : stack;
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        return consumable != null ? consumable.consumeTicks() : 0;
    }

    @Override
    public String toString() {
        return id == null ? "item" : id.identifier().toString();
    }

    public static class Properties {
        ResourceKey<Item> id;
        final Map<DataComponentType<?>, Object> components = new HashMap<>();

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties stacksTo(int size) {
            return component(DataComponents.MAX_STACK_SIZE, size);
        }

        public Properties durability(int damage) {
            component(DataComponents.MAX_DAMAGE, damage);
            component(DataComponents.DAMAGE, 0);
            return stacksTo(1);
        }

        /**
         * Ignores the tag; vanilla stores it as the stack's repairable component.
         */
        public Properties repairable(TagKey<Item> items) {
            return this;
        }

        /**
         * Sets only durability and the equippable slot; vanilla armour also gets armour attribute
         * modifiers and an enchantable value.
         */
        public Properties humanoidArmor(ArmorMaterial material, ArmorType type) {
            return durability(type.getDurability(material.durability())).repairable(material.repairIngredient())
                    .component(DataComponents.EQUIPPABLE, new Equippable(type.getSlot()));
        }

        public Properties spawnEgg(EntityType<?> type) {
            return this;
        }
    }
}
