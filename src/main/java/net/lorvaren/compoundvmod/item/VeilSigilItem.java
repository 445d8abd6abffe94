/*
 * Builds an item with two fixed lore lines. When used on the server by a player whose power shows,
 * it calls the suppression handler with 200 and puts the sigil on a 600-tick cooldown. Otherwise
 * it shows the chorus status.
 */
package net.lorvaren.compoundvmod.item;

import java.util.List;

import net.lorvaren.compoundvmod.entity.witness.VeiledChorus;
import net.lorvaren.compoundvmod.entity.witness.VeiledWitnessEntity;
import net.lorvaren.compoundvmod.power.PowerSuppressionHandler;
import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;

public final class VeilSigilItem extends Item {
    public VeilSigilItem(Properties properties) {
        // The lore is set on the properties, so every stack of this item carries both lines.
        super(properties.component(DataComponents.LORE, new ItemLore(List.of(
                Component.translatable("item.compoundvmod.veil_sigil.tooltip.1").withStyle(ChatFormatting.GRAY),
                Component.translatable("item.compoundvmod.veil_sigil.tooltip.2").withStyle(ChatFormatting.DARK_AQUA)))));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            if (VeiledWitnessEntity.hasExpressedPower(serverPlayer)) {
                PowerSuppressionHandler.suppress(serverPlayer, 200);
                // 600 ticks is 30 seconds. The status branch sets no cooldown, so the status can
                // be checked repeatedly.
                serverPlayer.getCooldowns().addCooldown(stack, 600);
                // Passing true shows the message in the action bar instead of chat.
                serverPlayer.sendSystemMessage(Component.translatable("compoundvmod.witness.sigil_silenced")
                        .withStyle(ChatFormatting.GRAY), true);
            } else {
                VeiledChorus.showStatus(serverPlayer);
            }
        }
        // Returns SUCCESS on both sides, whichever branch ran.
        return InteractionResult.SUCCESS;
    }
}
