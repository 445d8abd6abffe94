/*
 * Defines the zinc armor and tool materials, which share the REPAIRS_ZINC_EQUIPMENT item tag for
 * repairs. The armor gives defense 2 for boots and helmet and 4 for leggings, chestplate and body,
 * and uses the zinc_containment equipment asset for its look. The tool material mines like iron,
 * with 210 durability, 5.5 mining speed, a 1.5 attack bonus and enchantability 16.
 */
package net.lorvaren.compoundvmod.item;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.EquipmentAssets;

/// Static armor and tool material definitions for zinc equipment.
public final class ZincEquipmentMaterials {
	/// Items that can repair zinc equipment.
	public static final TagKey<Item> REPAIRS_ZINC_EQUIPMENT = TagKey.create(
			Registries.ITEM,
			Identifier.fromNamespaceAndPath("compoundvmod", "repairs_zinc_equipment")
	);

	/**
	 * Key under the equipment asset root; its path has to match the equipment asset resource for
	 * the armor to render.
	 */
	public static final ResourceKey<EquipmentAsset> ZINC_CONTAINMENT_ASSET = ResourceKey.create(
			EquipmentAssets.ROOT_ID,
			Identifier.fromNamespaceAndPath("compoundvmod", "zinc_containment")
	);

	/// Durability 14, enchantability 10, no armor toughness or knockback resistance.
	public static final ArmorMaterial ZINC_CONTAINMENT = new ArmorMaterial(
			14,
			Map.of(
					ArmorType.BOOTS, 2,
					ArmorType.LEGGINGS, 4,
					ArmorType.CHESTPLATE, 4,
					ArmorType.HELMET, 2,
					ArmorType.BODY, 4
			),
			10,
			SoundEvents.ARMOR_EQUIP_IRON,
			0.0F,
			0.0F,
			REPAIRS_ZINC_EQUIPMENT,
			ZINC_CONTAINMENT_ASSET
	);

	/// Uses the ordinary iron-tool mining tier.
	public static final ToolMaterial ZINC = new ToolMaterial(
			BlockTags.INCORRECT_FOR_IRON_TOOL,
			210,
			5.5F,
			1.5F,
			16,
			REPAIRS_ZINC_EQUIPMENT
	);

	/**
	 * Holds only constants, so it is never instantiated.
	 */
	private ZincEquipmentMaterials() {
	}
}
