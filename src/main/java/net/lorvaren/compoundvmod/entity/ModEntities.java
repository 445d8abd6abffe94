/*
 * Builds the mod's six entity types and registers them in the built-in entity registry under the
 * compoundvmod namespace as the static initializers run. Touching any member of the class, such as
 * calling either public method, therefore performs all six registrations first.
 * registerModEntities then gives the veiled witness its ground spawn placement and rule check.
 * registerEntityAttributes attaches default attribute sets to four of the types; the blade and
 * rift types get none from here. Types built with noSave are not written with the chunk, so they
 * do not survive an unload or a restart.
 */
package net.lorvaren.compoundvmod.entity;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.lorvaren.compoundvmod.CompoundvMod;
import net.lorvaren.compoundvmod.entity.witness.VeiledWitnessEntity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;

public final class ModEntities {
    /**
     * Fire immune, lootless and unsaved. Clients track it within 8 chunks and receive position
     * updates every 2 ticks.
     */
    public static final EntityType<VideoSummonEntity> VIDEO_SUMMON = register(
        "video_summon",
        EntityType.Builder.of(VideoSummonEntity::new, MobCategory.MISC)
            .sized(0.68F, 1.72F)
            .eyeHeight(1.34F)
            .fireImmune()
            .noLootTable()
            .noSave()
            .clientTrackingRange(8)
            .updateInterval(2)
    );
    /**
     * Position updates go out every tick, the shortest interval set here, so clients get its
     * position more often than for the other types.
     */
    public static final EntityType<VideoBladeProjectileEntity> VIDEO_BLADE = register(
        "video_blade",
        EntityType.Builder.of(VideoBladeProjectileEntity::new, MobCategory.MISC)
            .sized(0.3F, 0.3F)
            .fireImmune()
            .noLootTable()
            .noSave()
            .clientTrackingRange(8)
            .updateInterval(1)
    );
    /**
     * The smallest box here, with the wider 10 chunk tracking range.
     */
    public static final EntityType<VideoRiftEntity> VIDEO_RIFT = register(
        "video_rift",
        EntityType.Builder.of(VideoRiftEntity::new, MobCategory.MISC)
            .sized(0.2F, 0.2F)
            .fireImmune()
            .noLootTable()
            .noSave()
            .clientTrackingRange(10)
            .updateInterval(2)
    );
    /**
     * Player-sized box. Unlike the video types it is not fire immune, but like them it is unsaved
     * and lootless.
     */
    public static final EntityType<SplinterCloneEntity> SPLINTER_CLONE = register(
        "splinter_clone",
        EntityType.Builder.of(SplinterCloneEntity::new, MobCategory.MISC)
            .sized(0.6F, 1.8F)
            .eyeHeight(1.62F)
            .noLootTable()
            .noSave()
            .clientTrackingRange(10)
            .updateInterval(2)
    );
    /**
     * The only creature-category type. Like the thing, it is saved with the world and keeps its
     * default loot table.
     */
    public static final EntityType<VeiledWitnessEntity> VEILED_WITNESS = register(
        "veiled_witness",
        EntityType.Builder.of(VeiledWitnessEntity::new, MobCategory.CREATURE)
            .sized(0.72F, 3.10F)
            .eyeHeight(2.76F)
            .clientTrackingRange(10)
            .updateInterval(2)
    );
    /**
     * Standing size; the entity crouches to 0.6 by 0.7 where there is no headroom.
     */
    public static final EntityType<TheThingEntity> THE_THING = register(
        "the_thing",
        EntityType.Builder.of(TheThingEntity::new, MobCategory.MONSTER)
            .sized(0.6F, 2.4F)
            .eyeHeight(2.1F)
            .clientTrackingRange(10)
            .updateInterval(2)
    );

    private ModEntities() {
    }

    /**
     * Builds the type with a resource key made from the same identifier it is registered under, so
     * the type's key and its registry name match. For example, "video_blade" becomes
     * compoundvmod:video_blade.
     */
    private static <T extends Entity> EntityType<T> register(String id, EntityType.Builder<T> builder) {
        Identifier identifier = Identifier.fromNamespaceAndPath("compoundvmod", id);
        return Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            identifier,
            builder.build(ResourceKey.create(Registries.ENTITY_TYPE, identifier))
        );
    }

    public static void registerModEntities() {
        CompoundvMod.LOGGER.info("Registering Mod Entities for compoundvmod");

        // Spawn positions are taken on solid ground from the heightmap that ignores leaves, then
        // filtered by the witness's own rule method.
        SpawnPlacements.register(
            VEILED_WITNESS,
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            VeiledWitnessEntity::checkVeiledWitnessSpawnRules
        );
    }

    public static void registerEntityAttributes() {
        FabricDefaultAttributeRegistry.register(VIDEO_SUMMON, VideoSummonEntity.createAttributes());
        FabricDefaultAttributeRegistry.register(SPLINTER_CLONE, SplinterCloneEntity.createAttributes());
        FabricDefaultAttributeRegistry.register(VEILED_WITNESS, VeiledWitnessEntity.createAttributes());
        FabricDefaultAttributeRegistry.register(THE_THING, TheThingEntity.createAttributes());
    }
}
