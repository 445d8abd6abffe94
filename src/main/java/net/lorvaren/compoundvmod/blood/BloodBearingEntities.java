/*
 * Decides whether a living entity has blood by checking its type against two mod entity-type tags,
 * and whether a player may feed from it. The blood-bearing tag takes priority over the bloodless
 * tag, and types in neither tag count as having blood.
 */
package net.lorvaren.compoundvmod.blood;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

public final class BloodBearingEntities {
    public static final TagKey<EntityType<?>> BLOODLESS = tag("bloodless");
    public static final TagKey<EntityType<?>> BLOOD_BEARING = tag("blood_bearing");

    private BloodBearingEntities() {
    }

    public static boolean canFeedFrom(LivingEntity entity) {
        // Players are always refused as a feeding source, even when their type would pass the
        // blood check.
        return !(entity instanceof Player) && hasCirculatingBlood(entity);
    }

    public static boolean hasCirculatingBlood(LivingEntity entity) {
        // Null and armor stands return false before any tag lookup, whatever their tags say.
        if (entity == null || entity instanceof ArmorStand) return false;
        Holder<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(entity.getType());
        // Checked first so a type listed in both tags still counts as blood-bearing.
        if (type.is(BLOOD_BEARING)) return true;
        return !type.is(BLOODLESS);
    }

    private static TagKey<EntityType<?>> tag(String path) {
        return TagKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("compoundvmod", path));
    }
}
