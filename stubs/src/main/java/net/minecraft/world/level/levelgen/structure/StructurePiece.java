// Stand-in for Minecraft's StructurePiece: one part of a structure with its type and box; it saves extra data into a tag.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public abstract class StructurePiece {
    protected final StructurePieceType type;
    protected int genDepth;
    protected BoundingBox boundingBox;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox boundingBox) {
        this.type = type;
        this.genDepth = genDepth;
        this.boundingBox = boundingBox;
    }

    /** Loads the depth and the box (keys GD and BB) written for this piece. */
    protected StructurePiece(StructurePieceType type, CompoundTag tag) {
        // Box keys are read one per int, 0 when absent; Minecraft keeps the box as one BB array.
        this(type, tag.getIntOr("GD", 0), new BoundingBox(
                tag.getIntOr("BBMinX", 0), tag.getIntOr("BBMinY", 0), tag.getIntOr("BBMinZ", 0),
                tag.getIntOr("BBMaxX", 0), tag.getIntOr("BBMaxY", 0), tag.getIntOr("BBMaxZ", 0)));
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    protected abstract void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag);

    public abstract void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator chunkGenerator,
                                     RandomSource random, BoundingBox chunkBounds, ChunkPos chunkPos, BlockPos piecePos);
}
