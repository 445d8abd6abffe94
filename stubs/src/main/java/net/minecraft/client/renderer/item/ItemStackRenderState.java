// Stand-in for Minecraft's ItemStackRenderState: the item an item layer would draw; clear() empties it.
package net.minecraft.client.renderer.item;

import net.minecraft.world.item.ItemStack;

public class ItemStackRenderState {
    public ItemStack stack = ItemStack.EMPTY;

    public void clear() {
        stack = ItemStack.EMPTY;
    }
}
