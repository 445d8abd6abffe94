/*
 * Structure piece that hands the grove building to the shared feature's placeAt, running it when
 * the chunk holding its center is post-processed. Its bounding box spans the footprint, from two
 * below the given center to the clearance above it. The center and a placed flag are saved to NBT,
 * so a finished grove is not rebuilt after reloading.
 */
package net.lorvaren.compoundvmod.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

final class WhispersGroveStructurePiece extends StructurePiece {
	private static final int FOOTPRINT_RADIUS = 5;
	private static final int CLEARANCE = 4;

	private final BlockPos center;
	private boolean placed;

	WhispersGroveStructurePiece(BlockPos center) {
		super(ModWorldGeneration.WHISPERS_GROVE_PIECE_TYPE, 0, new BoundingBox(
				center.getX() - FOOTPRINT_RADIUS,
				center.getY() - 2,
				center.getZ() - FOOTPRINT_RADIUS,
				center.getX() + FOOTPRINT_RADIUS,
				center.getY() + CLEARANCE,
				center.getZ() + FOOTPRINT_RADIUS));
		this.center = center.immutable();
	}

	WhispersGroveStructurePiece(CompoundTag tag) {
		super(ModWorldGeneration.WHISPERS_GROVE_PIECE_TYPE, tag);
		// Falls back to values taken from the saved box: its middle column, and minY+2, which
		// undoes the center.getY()-2 used to build it.
		this.center = new BlockPos(
				tag.getIntOr("CenterX", boundingBox.getCenter().getX()),
				tag.getIntOr("CenterY", boundingBox.minY() + 2),
				tag.getIntOr("CenterZ", boundingBox.getCenter().getZ()));
		this.placed = tag.getBooleanOr("Placed", false);
	}

	@Override
	protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
		tag.putInt("CenterX", center.getX());
		tag.putInt("CenterY", center.getY());
		tag.putInt("CenterZ", center.getZ());
		tag.putBoolean("Placed", placed);
	}

	@Override
	public void postProcess(
			WorldGenLevel level,
			StructureManager structureManager,
			ChunkGenerator chunkGenerator,
			RandomSource random,
			BoundingBox chunkBounds,
			ChunkPos chunkPos,
			BlockPos piecePos
	) {
		if (placed || !chunkBounds.isInside(center)) {
			return;
		}
		// placed takes placeAt's result, so a rejected survey leaves it false and a later pass
		// over the center can try again.
		placed = ModWorldGeneration.VEILED_CHORUS_GROVE_FEATURE.placeAt(level, random, center);
	}
}
