package net.lorvaren.compoundvmod.item;

import net.minecraft.world.item.Item;

/// A zinc containment armour piece. What the pieces do together (the V damage reduction, the
/// interference strain and hiding from the compass) is counted in ZincEquipmentHandler.
public final class ZincContainmentArmorItem extends Item {
	/**
	 * There is nothing to override here; a piece acts only by being worn and counted.
	 */
	public ZincContainmentArmorItem(Properties properties) {
		super(properties);
	}
}
