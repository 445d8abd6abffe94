// Stand-in for Minecraft's ToolMaterial: plain values that set durability and repair items on item properties.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public record ToolMaterial(TagKey<Block> incorrectBlocksForDrops, int durability, float speed, float attackDamageBonus, int enchantmentValue, TagKey<Item> repairItems) {
    /**
     * Both methods ignore damage, speed and mineable blocks here, unlike Minecraft.
     */
    public Item.Properties applySwordProperties(Item.Properties properties, float attackDamage, float attackSpeed) {
        return properties.durability(durability).repairable(repairItems);
    }

    public Item.Properties applyToolProperties(Item.Properties properties, TagKey<Block> mineable, float attackDamage, float attackSpeed, float disableBlockingSeconds) {
        return properties.durability(durability).repairable(repairItems);
    }
}
