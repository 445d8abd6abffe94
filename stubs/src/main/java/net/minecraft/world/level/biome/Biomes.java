// Stand-in for Minecraft's Biomes: keys of the vanilla biomes the mod names (plains is what every level answers).
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public abstract class Biomes {
    private static final ResourceKey<Registry<Biome>> REGISTRY = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/biome"));
    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> DEEP_DARK = key("deep_dark");

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace(name));
    }
}
