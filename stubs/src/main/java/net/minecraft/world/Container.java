// Stand-in for Minecraft's Container: numbered item slots.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    /**
     * Does nothing by default; Minecraft's Container leaves it abstract, so each container marks
     * itself changed.
     */
    default void setChanged() {
    }
}
