/*
 * Declares resource keys for the mod's custom damage types, each in the damage type registry under
 * the compoundvmod namespace. A key only names an entry; building a DamageSource from it needs a
 * matching damage type registered for the world, which vanilla loads from data files.
 */
package net.lorvaren.compoundvmod.power;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

public final class ModDamageTypes {
    public static final ResourceKey<DamageType> HEAT_VISION = create("heat_vision");
    public static final ResourceKey<DamageType> SPEEDSTER_IMPACT = create("speedster_impact");
    public static final ResourceKey<DamageType> BLOOD_CONTROL = create("blood_control");
    public static final ResourceKey<DamageType> WATER_LIFE = create("water_life");
    public static final ResourceKey<DamageType> FLIGHT_IMPACT = create("flight_impact");
    public static final ResourceKey<DamageType> TELEPORTATION = create("teleportation");
    public static final ResourceKey<DamageType> RESONANCE = create("resonance");
    public static final ResourceKey<DamageType> STORMFRONT = create("stormfront");
    public static final ResourceKey<DamageType> KINETIC = create("kinetic");
    public static final ResourceKey<DamageType> WEAVER = create("weaver");
    public static final ResourceKey<DamageType> VERDANT = create("verdant");
    public static final ResourceKey<DamageType> VIDEO_TORRENT = create("video_torrent");
    public static final ResourceKey<DamageType> NEON_BOLT = create("neon_bolt");

    private ModDamageTypes() {
    }

    /**
     * Builds a damage type key whose identifier is compoundvmod:name; for example,
     * create("kinetic") gives compoundvmod:kinetic.
     */
    private static ResourceKey<DamageType> create(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("compoundvmod", name));
    }
}
