/*
 * Holds the tag key for the mod's is_v_power damage type tag, so damage sources can be tested
 * against it with is().
 */
package net.lorvaren.compoundvmod.power;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;

public final class ModDamageTypeTags {
    public static final TagKey<DamageType> IS_V_POWER = TagKey.create(
            Registries.DAMAGE_TYPE,
            Identifier.fromNamespaceAndPath("compoundvmod", "is_v_power")
    );

    private ModDamageTypeTags() {
    }
}
