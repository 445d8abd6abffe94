// Stand-in for Minecraft's BiomeTags: the biome tags the mod checks, each with a few vanilla members.
package net.minecraft.tags;

import net.minecraft.world.level.biome.Biome;

public class BiomeTags {
    public static final TagKey<Biome> IS_OCEAN = TagKey.vanilla(TagKey.registryKey("worldgen/biome"), "is_ocean", "ocean", "deep_ocean", "cold_ocean", "warm_ocean", "lukewarm_ocean", "frozen_ocean");
}
