// Stand-in for Minecraft's ChunkSource (the server chunk cache): only the structure placement state is asked for.
package net.minecraft.world.level.chunk;

public class ChunkSource {
    private final ChunkGeneratorStructureState generatorState = new ChunkGeneratorStructureState();

    public ChunkGeneratorStructureState getGeneratorState() {
        return generatorState;
    }
}
