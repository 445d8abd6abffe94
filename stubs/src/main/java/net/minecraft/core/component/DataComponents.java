// Stand-in for Minecraft's DataComponents: the vanilla component types the mod names.
package net.minecraft.core.component;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.item.equipment.Equippable;

/**
 * Each is built with neither codec, where the game's types carry codecs for saving and syncing.
 */
public class DataComponents {
    public static final DataComponentType<Consumable> CONSUMABLE = DataComponentType.<Consumable>builder().build();
    public static final DataComponentType<FoodProperties> FOOD = DataComponentType.<FoodProperties>builder().build();
    public static final DataComponentType<Weapon> WEAPON = DataComponentType.<Weapon>builder().build();
    public static final DataComponentType<ItemLore> LORE = DataComponentType.<ItemLore>builder().build();
    public static final DataComponentType<AttackRange> ATTACK_RANGE = DataComponentType.<AttackRange>builder().build();
    public static final DataComponentType<Equippable> EQUIPPABLE = DataComponentType.<Equippable>builder().build();
    public static final DataComponentType<Integer> MAX_STACK_SIZE = DataComponentType.<Integer>builder().build();
    public static final DataComponentType<Integer> MAX_DAMAGE = DataComponentType.<Integer>builder().build();
    public static final DataComponentType<Integer> DAMAGE = DataComponentType.<Integer>builder().build();
}
