// Stand-in for Minecraft's DamageTypeTags: the damage type tags the mod checks, each with a few vanilla members.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageType;

/**
 * Each tag holds only the listed damage types plus matching class-path tag files, while Minecraft
 * fills its tags from the loaded data packs.
 */
public class DamageTypeTags {
    public static final TagKey<DamageType> IS_FALL = TagKey.vanilla(Registries.DAMAGE_TYPE, "is_fall", "fall", "ender_pearl", "stalagmite");
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = TagKey.vanilla(Registries.DAMAGE_TYPE, "bypasses_invulnerability", "out_of_world", "generic_kill");
    public static final TagKey<DamageType> IS_PROJECTILE = TagKey.vanilla(Registries.DAMAGE_TYPE, "is_projectile", "arrow", "trident", "mob_projectile", "fireball", "wither_skull", "thrown", "spit", "wind_charge");
    public static final TagKey<DamageType> IS_FIRE = TagKey.vanilla(Registries.DAMAGE_TYPE, "is_fire", "in_fire", "campfire", "on_fire", "lava", "hot_floor", "fireball", "unattributed_fireball");
    public static final TagKey<DamageType> WITCH_RESISTANT_TO = TagKey.vanilla(Registries.DAMAGE_TYPE, "witch_resistant_to", "magic", "indirect_magic", "sonic_boom", "thorns");
    public static final TagKey<DamageType> IS_LIGHTNING = TagKey.vanilla(Registries.DAMAGE_TYPE, "is_lightning", "lightning_bolt");
    public static final TagKey<DamageType> IS_FREEZING = TagKey.vanilla(Registries.DAMAGE_TYPE, "is_freezing", "freeze");
    public static final TagKey<DamageType> IS_EXPLOSION = TagKey.vanilla(Registries.DAMAGE_TYPE, "is_explosion", "explosion", "player_explosion", "fireworks", "bad_respawn_point");
    public static final TagKey<DamageType> IS_DROWNING = TagKey.vanilla(Registries.DAMAGE_TYPE, "is_drowning", "drown");
}
