package net.lorvaren.compoundvmod.item;

import net.lorvaren.compoundvmod.power.ModPowers;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/// Drinkable Temp V: grants a temporary power, with a growing chance of mutation over repeated doses.
public final class TempVItem extends Item {
	public TempVItem(Properties properties) {
		super(properties);
	}

	@Override
	public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
		// A refused dose keeps the vial; the refusal message comes from the power system.
		if (!level.isClientSide() && user instanceof ServerPlayer serverPlayer && !ModPowers.giveRandomTempPower(serverPlayer)) {
			// Only a refusal on the server returns here; the client and a granted power both go on
			// to the default finish.
			return VVialUse.keep(stack, serverPlayer);
		}

		return super.finishUsingItem(stack, level, user);
	}
}
