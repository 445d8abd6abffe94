package net.lorvaren.compoundvmod.item;

import net.lorvaren.compoundvmod.config.ModConfig;
import net.lorvaren.compoundvmod.power.ModPowers;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/// Drinkable Pure V: starts the legendary roll with the configured chance, else the Pure V choice.
public final class PureVItem extends Item {
	public PureVItem(Properties properties) {
		super(properties);
	}

	@Override
	public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
		// A refused dose keeps the vial; the refusal message comes from the power system.
		if (!level.isClientSide() && user instanceof ServerPlayer serverPlayer && !drink(serverPlayer)) {
			return VVialUse.keep(stack, serverPlayer);
		}

		return super.finishUsingItem(stack, level, user);
	}

	/**
	 * Returns false when the power system refuses the dose, and the caller then keeps the vial.
	 * One nextFloat roll picks the branch, so a chance of 0.1 starts the legendary roll on about
	 * one drink in ten, and 0 never does.
	 */
	private static boolean drink(ServerPlayer player) {
		return player.getRandom().nextFloat() < ModConfig.get().pureVLegendaryChance()
				? ModPowers.startPureVLegendaryRoll(player)
				: ModPowers.startPureVChoice(player);
	}
}
