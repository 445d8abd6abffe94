// Stand-in for Minecraft's Structure: a data-driven structure kind that finds where it would start; no world is generated here.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

public abstract class Structure {
    protected Structure(StructureSettings settings) {
    }

    public static <S extends Structure> MapCodec<S> simpleCodec(Function<StructureSettings, S> factory) {
        return MapCodec.unit(() -> factory.apply(new StructureSettings()));
    }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    /** A start on the surface at the middle of the context's chunk. */
    protected static Optional<GenerationStub> onTopOfChunkCenter(GenerationContext context, Heightmap.Types heightmap,
                                                                 Consumer<StructurePiecesBuilder> generator) {
        // Height comes from the level here; Minecraft asks the chunk generator for the first
        // occupied height, since the chunk is not yet built.
        BlockPos middle = context.chunkPos().getMiddleBlockPosition(0);
        int y = context.level().getHeight(heightmap, middle.getX(), middle.getZ());
        return Optional.of(new GenerationStub(new BlockPos(middle.getX(), y, middle.getZ()), generator));
    }

    public record StructureSettings() {
    }

    public record GenerationContext(LevelReader level, ChunkPos chunkPos) {
    }

    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
    }
}
