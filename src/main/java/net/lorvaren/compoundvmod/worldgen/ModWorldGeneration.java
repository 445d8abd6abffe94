/*
 * Registers the mod's worldgen pieces and, when the config allows, hooks them into biomes and
 * server start. The feature, structure piece type and structure type are registered by static
 * initializers, which run as soon as register() first touches the class and before the config is
 * read. The config only gates adding zinc ore to overworld biomes and the placement log at
 * startup.
 */
package net.lorvaren.compoundvmod.worldgen;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.lorvaren.compoundvmod.CompoundvMod;
import net.lorvaren.compoundvmod.config.ModConfig;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * Registers Compound V terrain, structures, and proof worldgen components.
 */
public final class ModWorldGeneration {

    /** Placed zinc ore feature added to overworld biomes. */
    public static final ResourceKey<PlacedFeature> ORE_ZINC = ResourceKey.create(
            Registries.PLACED_FEATURE, Identifier.fromNamespaceAndPath("compoundvmod", "ore_zinc")
    );

    /** Spatial proof placed feature. */
    public static final ResourceKey<PlacedFeature> VEILED_CHORUS_GROVE = ResourceKey.create(
            Registries.PLACED_FEATURE, Identifier.fromNamespaceAndPath("compoundvmod", "veiled_chorus_grove")
    );

    /** Spatial proof structure identity. */
    public static final ResourceKey<Structure> WHISPERS_GROVE = ResourceKey.create(
            Registries.STRUCTURE, Identifier.fromNamespaceAndPath("compoundvmod", "whispers_grove")
    );

    /**
     * Registered at class load under the same path as the VEILED_CHORUS_GROVE placed-feature key;
     * it takes no configuration.
     */
    public static final VeiledChorusGroveFeature VEILED_CHORUS_GROVE_FEATURE = Registry.register(
            BuiltInRegistries.FEATURE,
            Identifier.fromNamespaceAndPath("compoundvmod", "veiled_chorus_grove"),
            new VeiledChorusGroveFeature(NoneFeatureConfiguration.CODEC)
    );

    /**
     * Rebuilds a saved piece from its NBT tag alone; the context argument is ignored.
     */
    public static final StructurePieceType WHISPERS_GROVE_PIECE_TYPE = Registry.register(
            BuiltInRegistries.STRUCTURE_PIECE,
            Identifier.fromNamespaceAndPath("compoundvmod", "whispers_grove"),
            (StructurePieceType) (context, tag) -> new WhispersGroveStructurePiece(tag)
    );

    /**
     * A structure type only has to supply its codec, so this lambda returns
     * WhispersGroveStructure.CODEC on each call.
     */
    public static final StructureType<WhispersGroveStructure> WHISPERS_GROVE_STRUCTURE_TYPE = Registry.register(
            BuiltInRegistries.STRUCTURE_TYPE,
            Identifier.fromNamespaceAndPath("compoundvmod", "whispers_grove"),
            (StructureType<WhispersGroveStructure>) () -> WhispersGroveStructure.CODEC
    );

    private ModWorldGeneration() {
    }

    public static void register() {
        CompoundvMod.LOGGER.info("Registering World Generation for compoundvmod");
        ModConfig config = ModConfig.get();
        // Returning here also skips the startup log, but the static registrations above have
        // already run.
        if (!config.worldGenerationEnabled()) {
            CompoundvMod.LOGGER.info("Compound V world generation disabled by server configuration");
            return;
        }
        // Zinc ore is added at the underground-ores step to every overworld biome only when the
        // zinc_suppression module is enabled.
        if (config.isModuleEnabled("zinc_suppression")) {
            BiomeModifications.addFeature(
                    BiomeSelectors.foundInOverworld(),
                    GenerationStep.Decoration.UNDERGROUND_ORES,
                    ORE_ZINC
            );
        }
        // Logs how many overworld placements the Whispers Grove structure has once the server is up.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // getOrThrow throws when the whispers_grove key has no entry in the server's
            // registries.
            Holder.Reference<Structure> grove = server.registryAccess().getOrThrow(WHISPERS_GROVE);
            // Counts placements from the overworld generator state only; a count of 0 means the
            // structure has no placement set there.
            int placements = server.overworld().getChunkSource().getGeneratorState()
                    .getPlacementsForStructure(grove).size();
            CompoundvMod.LOGGER.info("Whispers Grove locate identity compoundvmod:whispers_grove has {} placement(s)",
                    placements);
        });
    }
}
