package net.lorvaren.compoundvmod.item;

import net.lorvaren.compoundvmod.power.ZincEquipmentHandler;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/// Zinc cuffs: used on a weakened V-powered player, they suppress the target's powers for a while.
public final class ContainmentCuffsItem extends Item {
	public ContainmentCuffsItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult interactLivingEntity(ItemStack stack, Player user, LivingEntity target, InteractionHand hand) {
		// Only the server decides; the checks and messages live in ZincEquipmentHandler.
		if (user instanceof ServerPlayer serverUser && target instanceof ServerPlayer serverTarget) {
			// The handler's result is returned unchanged, so it decides whether the click was
			// consumed.
			return ZincEquipmentHandler.tryApplyCuffs(serverUser, serverTarget, stack, hand);
		}
		return InteractionResult.PASS;
	}
}
