// Stand-in for Fabric's BiomeSelectionContext: the biome a selector is asked about; no world is generated, so it only tells the dimension.
package net.fabricmc.fabric.api.biome.v1;

public interface BiomeSelectionContext {
    boolean inOverworld();
}
