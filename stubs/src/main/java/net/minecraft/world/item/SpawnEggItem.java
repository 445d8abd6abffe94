// Stand-in for Minecraft's SpawnEggItem: an item whose properties name the entity it would spawn; nothing spawns from it here.
package net.minecraft.world.item;

public class SpawnEggItem extends Item {
    public SpawnEggItem(Properties properties) {
        super(properties);
    }
}
