/*
 * Sorts living entities into wounded, wounded hostile and wounded villager, using one shared
 * health threshold plus an immunity tag for hostiles.
 */
package net.lorvaren.compoundvmod.power;

import net.lorvaren.compoundvmod.entity.VideoSummonEntity;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.AbstractVillager;

public final class KarmaForkRules {
	public static final float WOUNDED_FRACTION = 0.35F;
	public static final float WOUNDED_FLOOR = 4.0F;
	public static final int EVIL_HOLD_TICKS = 14;
	public static final double EVIL_REACH = 4.5D;
	/**
	 * Entity types in this data-driven tag never count as wounded hostiles.
	 */
	public static final TagKey<EntityType<?>> IMMUNE = TagKey.create(
		Registries.ENTITY_TYPE,
		Identifier.fromNamespaceAndPath("compoundvmod", "video_takedown_immune")
	);

	private KarmaForkRules() {
	}

	/**
	 * Absorption counts as health, and the threshold is the larger of 4 and 35% of max health; for
	 * example, max 20 needs 7 or less, and max 10 needs 4 or less. Null or dead entities never
	 * count as wounded.
	 */
	public static boolean wounded(LivingEntity entity) {
		return entity != null
			&& entity.isAlive()
			&& entity.getHealth() + entity.getAbsorptionAmount() <= Math.max(WOUNDED_FLOOR, entity.getMaxHealth() * WOUNDED_FRACTION);
	}

	/**
	 * VideoSummonEntity instances are excluded even when they implement Enemy.
	 */
	public static boolean woundedHostile(LivingEntity entity) {
		return entity instanceof Enemy
			&& !(entity instanceof VideoSummonEntity)
			&& !BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(entity.getType()).is(IMMUNE)
			&& wounded(entity);
	}

	public static boolean woundedInnocent(LivingEntity entity) {
		return entity instanceof AbstractVillager && wounded(entity);
	}
}
