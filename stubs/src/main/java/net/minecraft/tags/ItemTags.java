// Stand-in for Minecraft's ItemTags: the item tags the mod checks, each with a few vanilla members.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

/**
 * Each tag holds only the listed items plus matching class-path tag files, not the contents of
 * Minecraft's data packs.
 */
public class ItemTags {
    public static final TagKey<Item> AXES = TagKey.vanilla(Registries.ITEM, "axes", "wooden_axe", "stone_axe", "iron_axe", "golden_axe", "diamond_axe", "netherite_axe");
    public static final TagKey<Item> WEAPON_ENCHANTABLE = TagKey.vanilla(Registries.ITEM, "enchantable/weapon", "wooden_sword", "stone_sword", "iron_sword", "golden_sword", "diamond_sword", "netherite_sword", "iron_axe", "diamond_axe");
    public static final TagKey<Item> BOW_ENCHANTABLE = TagKey.vanilla(Registries.ITEM, "enchantable/bow", "bow");
    public static final TagKey<Item> CROSSBOW_ENCHANTABLE = TagKey.vanilla(Registries.ITEM, "enchantable/crossbow", "crossbow");
    public static final TagKey<Item> TRIDENT_ENCHANTABLE = TagKey.vanilla(Registries.ITEM, "enchantable/trident", "trident");
    public static final TagKey<Item> MACE_ENCHANTABLE = TagKey.vanilla(Registries.ITEM, "enchantable/mace", "mace");
}
