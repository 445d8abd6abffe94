// Stand-in for Minecraft's ChunkGenerator: handed to structure pieces; it generates nothing here.
package net.minecraft.world.level.chunk;

public abstract class ChunkGenerator {
}
