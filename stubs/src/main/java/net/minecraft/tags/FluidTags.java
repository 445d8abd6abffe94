// Stand-in for Minecraft's FluidTags: the fluid tags the mod checks, each with its vanilla members.
package net.minecraft.tags;

import net.minecraft.world.level.material.Fluid;

public class FluidTags {
    public static final TagKey<Fluid> WATER = TagKey.vanilla(TagKey.registryKey("fluid"), "water", "water", "flowing_water");
}
