/*
 * On the server only, using this item hands the player and the stack in the hand they used to
 * ZincEquipmentHandler's V signature scan.
 */
package net.lorvaren.compoundvmod.item;

import net.lorvaren.compoundvmod.power.ZincEquipmentHandler;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/// Compass that points its user at the nearest V signature in range.
public final class InterferenceCompassItem extends Item {
	public InterferenceCompassItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(Level level, Player user, InteractionHand hand) {
		if (!level.isClientSide() && user instanceof ServerPlayer serverPlayer) {
			ZincEquipmentHandler.scanForVSignature(serverPlayer, serverPlayer.getItemInHand(hand));
		}
		// SUCCESS is returned on both sides, so the client reports the use as handled even though
		// the scan ran only on the server.
		return InteractionResult.SUCCESS;
	}
}
