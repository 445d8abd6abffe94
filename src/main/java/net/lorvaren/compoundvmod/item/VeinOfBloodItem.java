/*
 * Gates use of a consumable that always shows the enchantment glint and a gold name. Both use and
 * finishUsingItem ask rejectionReason on the server, which refuses players with any active V
 * power, Compound V power or mutation, and players in a sky-lit dimension during the first quarter
 * of the day. A refused start fails the interaction with an action-bar message. A refusal or a
 * false BloodPathHandler.awaken at the end of use returns VVialUse.keep instead of the superclass
 * result, and client-side calls go straight to the superclass.
 */
package net.lorvaren.compoundvmod.item;

import net.lorvaren.compoundvmod.blood.BloodPathHandler;
import net.lorvaren.compoundvmod.power.ModPowers;
import net.lorvaren.compoundvmod.v.CompoundVData;
import net.lorvaren.compoundvmod.v.UniversalVSystem;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/// Consumable that awakens the blood path, refused to Compound V users and during the morning.
public final class VeinOfBloodItem extends Item {
	public VeinOfBloodItem(Properties properties) {
		super(properties);
	}

	@Override
	public boolean isFoil(ItemStack itemStack) {
		return true;
	}

	@Override
	public Component getName(ItemStack itemStack) {
		return super.getName(itemStack).copy().withStyle(ChatFormatting.GOLD);
	}

	@Override
	public InteractionResult use(Level level, Player user, InteractionHand hand) {
		// Checking here stops a rejected player from starting the use at all; the true argument
		// puts the message on the action bar.
		if (!level.isClientSide() && user instanceof ServerPlayer serverPlayer) {
			Component rejection = rejectionReason(serverPlayer);
			if (rejection != null) {
				serverPlayer.sendSystemMessage(rejection, true);
				return InteractionResult.FAIL;
			}
		}

		return super.use(level, user, hand);
	}

	@Override
	public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
		// Checked again because powers and the clock can change while the item is being used.
		if (!level.isClientSide() && user instanceof ServerPlayer serverPlayer) {
			Component rejection = rejectionReason(serverPlayer);
			if (rejection != null) {
				serverPlayer.sendSystemMessage(rejection, true);
				return VVialUse.keep(stack, serverPlayer);
			}

			if (!BloodPathHandler.awaken(serverPlayer)) {
				return VVialUse.keep(stack, serverPlayer);
			}
		}

		return super.finishUsingItem(stack, level, user);
	}

	private static Component rejectionReason(ServerPlayer player) {
		if (hasCompoundVExpression(player)) {
			return Component.translatable("item.compoundvmod.vein_of_blood.reject_v_power")
					.withStyle(ChatFormatting.DARK_PURPLE);
		}
		if (isMorning(player.level())) {
			return Component.translatable("item.compoundvmod.vein_of_blood.reject_morning")
					.withStyle(ChatFormatting.DARK_RED);
		}
		return null;
	}

	private static boolean hasCompoundVExpression(ServerPlayer player) {
		if (!ModPowers.activeVPowers(player).isEmpty()) {
			return true;
		}

		CompoundVData data = UniversalVSystem.data(player).orElse(null);
		return data != null && (data.hasPower() || data.hasMutation());
	}

	private static boolean isMorning(Level level) {
		if (!level.dimensionType().hasSkyLight()) {
			return false;
		}

		// Dimensions without sky light never count as morning. floorMod keeps the tick in
		// 0..23,999 even for a negative clock, so 30,500 maps to 6,500, which is not morning.
		long dayTime = Math.floorMod(level.getOverworldClockTime(), 24_000L);
		return dayTime < 6_000L;
	}
}
