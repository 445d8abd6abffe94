package net.lorvaren.compoundvmod.worldgen;

import java.util.Optional;

import com.mojang.serialization.MapCodec;

import net.lorvaren.compoundvmod.config.ModConfig;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The Whispers Grove: one grove piece at the surface of the chunk centre, which builds the veiled
 * chorus grove there. No grove starts while cult groves are switched off.
 */
public final class WhispersGroveStructure extends Structure {
	public static final MapCodec<WhispersGroveStructure> CODEC = simpleCodec(WhispersGroveStructure::new);

	public WhispersGroveStructure(StructureSettings settings) {
		super(settings);
	}

	@Override
	protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
		// The switch is read whenever a start is sought, so turning it off stops only new grove
		// starts.
		if (!ModConfig.get().cultGrovesEnabled()) {
			return Optional.empty();
		}
		// The piece is given the chunk's middle block at height 0. The surface found with
		// WORLD_SURFACE_WG sets only the start's position.
		return onTopOfChunkCenter(context, Heightmap.Types.WORLD_SURFACE_WG,
				builder -> builder.addPiece(new WhispersGroveStructurePiece(context.chunkPos().getMiddleBlockPosition(0))));
	}

	@Override
	public StructureType<?> type() {
		return ModWorldGeneration.WHISPERS_GROVE_STRUCTURE_TYPE;
	}
}
