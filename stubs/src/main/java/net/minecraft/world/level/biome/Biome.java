// Stand-in for Minecraft's Biome: a biome value behind a Holder; it carries no climate or features here.
package net.minecraft.world.level.biome;

public final class Biome {
}
