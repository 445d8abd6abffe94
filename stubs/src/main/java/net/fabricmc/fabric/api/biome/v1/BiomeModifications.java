// Stand-in for Fabric's BiomeModifications: records the features added to biomes; no world generation runs.
package net.fabricmc.fabric.api.biome.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class BiomeModifications {
    /** Every addFeature call, in order. */
    public static final List<FeatureAddition> ADDED_FEATURES = new CopyOnWriteArrayList<>();

    private BiomeModifications() {
    }

    public static void addFeature(Predicate<BiomeSelectionContext> selector, GenerationStep.Decoration step, ResourceKey<PlacedFeature> feature) {
        // The selector is never run here; Fabric tests it against each biome.
        ADDED_FEATURES.add(new FeatureAddition(selector, step, feature));
    }

    public record FeatureAddition(Predicate<BiomeSelectionContext> selector, GenerationStep.Decoration step, ResourceKey<PlacedFeature> feature) {
    }
}
