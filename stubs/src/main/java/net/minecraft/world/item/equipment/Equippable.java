// Stand-in for Minecraft's Equippable component: the slot an item is worn in; using the item swaps it with that slot.
package net.minecraft.world.item.equipment;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public record Equippable(EquipmentSlot slot) {
    /** Wears the stack and puts what the slot held (or nothing) in the hand; the same piece already worn is left as it is. */
    public InteractionResult swapWithEquipmentSlot(ItemStack stack, Player player, InteractionHand hand) {
        ItemStack worn = player.getItemBySlot(slot);
        if (ItemStack.isSameItemSameComponents(stack, worn)) {
            return InteractionResult.FAIL;
        }
        player.setItemSlot(slot, stack);
        player.setItemInHand(hand, worn);
        return InteractionResult.SUCCESS;
    }
}
