/*
 * Lets a note stack carry a fragment number from 1 to 8 in a data component. The first server-side
 * use rolls the number and stores it on the stack, and every use then sends that fragment's header
 * and text to the player and plays a page-turn sound. The item name shows the fragment once one is
 * assigned.
 */
package net.lorvaren.compoundvmod.item;

import net.lorvaren.compoundvmod.component.ModComponents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ResearchNoteItem extends Item {
    public static final int FRAGMENT_COUNT = 8;

    public ResearchNoteItem(Properties properties) {
        super(properties);
    }

    /**
     * Returns 0 when the component is missing or outside 1..FRAGMENT_COUNT, so 0 means no fragment
     * is assigned yet.
     */
    public static int getFragment(ItemStack stack) {
        Integer fragment = stack.get(ModComponents.RESEARCH_FRAGMENT);
        return fragment != null && fragment >= 1 && fragment <= FRAGMENT_COUNT ? fragment : 0;
    }

    @Override
    public Component getName(ItemStack stack) {
        // An unassigned note keeps the default item name.
        int fragment = getFragment(stack);
        if (fragment > 0) {
            return Component.translatable("item.compoundvmod.vought_research_note.fragment", fragment);
        }
        return super.getName(stack);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Runs only on the server. The client still returns SUCCESS so the use goes through.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            ItemStack stack = serverPlayer.getItemInHand(hand);
            int fragment = getFragment(stack);
            if (fragment <= 0) {
                // nextInt(8) yields 0..7, so the fragment is 1..8. It is stored on the stack, so
                // later uses repeat the same fragment.
                fragment = 1 + serverPlayer.getRandom().nextInt(FRAGMENT_COUNT);
                stack.set(ModComponents.RESEARCH_FRAGMENT, fragment);
            }

            serverPlayer.sendSystemMessage(Component.translatable("compoundvmod.research.note.header", fragment)
                    .withStyle(ChatFormatting.GOLD));
            // The text key is built from the number; fragment 3, for example, reads key
            // "compoundvmod.research.note.fragment.3".
            serverPlayer.sendSystemMessage(Component.translatable("compoundvmod.research.note.fragment." + fragment)
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            // With a null player the sound goes to everyone nearby, including the user.
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.9F, 1.0F);
        }
        return InteractionResult.SUCCESS;
    }
}
