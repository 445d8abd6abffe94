// Stand-in for Minecraft's HoeItem: a tool item built from its material's properties.
package net.minecraft.world.item;

public class HoeItem extends Item {
    public HoeItem(ToolMaterial material, float attackDamage, float attackSpeed, Properties properties) {
        // Minecraft passes the hoe-mineable block tag here.
        super(material.applyToolProperties(properties, material.incorrectBlocksForDrops(), attackDamage, attackSpeed, 0.0F));
    }
}
