/*
 * Returns the stack unchanged after resending the player's open container state to the client.
 */
package net.lorvaren.compoundvmod.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

final class VVialUse {
    private VVialUse() {
    }

    static ItemStack keep(ItemStack stack, ServerPlayer player) {
        player.containerMenu.broadcastFullState();
        return stack;
    }
}
