/*
 * Builds a small tuff ritual grove on a circular patch of ground eleven blocks across, then fills
 * it with witness mobs. placeAt runs survey first. Survey returns null, and nothing is built, when
 * any column is unwritable, wet, lacks a sturdy top, or the patch is too uneven or obstructed.
 * Once a site is accepted, three steps run in order: the floor and path, then the bowl, candles
 * and markers on top, then the mobs, whose space check relies on the floor already laid. The
 * Site's center sits at the highest surveyed surface, and its height array is shared by survey and
 * the floor step.
 */
package net.lorvaren.compoundvmod.worldgen;

import com.mojang.serialization.Codec;

import net.lorvaren.compoundvmod.block.ModBlocks;
import net.lorvaren.compoundvmod.config.ModConfig;
import net.lorvaren.compoundvmod.entity.ModEntities;
import net.lorvaren.compoundvmod.entity.witness.VeiledWitnessEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class VeiledChorusGroveFeature extends Feature<NoneFeatureConfiguration> {
	private static final int FOOTPRINT_RADIUS = 5;
	/**
	 * Largest allowed gap between the highest and lowest surface Y: surfaces 64 to 66 pass, 64 to
	 * 67 fail.
	 */
	private static final int MAX_TERRAIN_STEP = 2;
	/**
	 * Height of open space kept above the top surface, checked in survey and cleared in
	 * clearColumn.
	 */
	private static final int CLEARANCE = 4;

	public VeiledChorusGroveFeature(Codec<NoneFeatureConfiguration> codec) {
		super(codec);
	}

	@Override
	public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
		// With the config switch off, nothing is placed and placement reports failure.
		if (!ModConfig.get().cultGrovesEnabled()) {
			return false;
		}
		ChunkPos chunkPos = ChunkPos.containing(context.origin());
		// The grove is centred on the chunk's middle column wherever the origin fell; the Y of 0
		// does not matter because survey reads heights from the heightmap.
		return placeAt(context.level(), context.random(), chunkPos.getMiddleBlockPosition(0));
	}

	boolean placeAt(WorldGenLevel level, RandomSource random, BlockPos horizontalCenter) {
		Site site = survey(level, horizontalCenter);
		if (site == null) {
			return false;
		}
		buildFoundationAndPath(level, random, site);
		placeFocalRite(level, random, site);
		spawnChorus(level, random, site);
		return true;
	}

	private static Site survey(WorldGenLevel level, BlockPos horizontalCenter) {
		// Indexed through index(dx) and index(dz); cells outside the circle stay 0 and are never
		// read, since every ritual cell has dx²+dz² no more than 25.
		int[][] surface = new int[11][11];
		int minimum = Integer.MAX_VALUE;
		int maximum = Integer.MIN_VALUE;
		for (int dx = -FOOTPRINT_RADIUS; dx <= FOOTPRINT_RADIUS; dx++) {
			for (int dz = -FOOTPRINT_RADIUS; dz <= FOOTPRINT_RADIUS; dz++) {
				if (!insideFootprint(dx, dz)) {
					continue;
				}
				int x = horizontalCenter.getX() + dx;
				int z = horizontalCenter.getZ() + dz;
				// The heightmap gives the first Y above the top motion-blocking, non-leaf block,
				// so the ground block is one below it.
				int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
				BlockPos groundPos = new BlockPos(x, surfaceY - 1, z);
				BlockState ground = level.getBlockState(groundPos);
				// Each column must be writable in this generation step, dry, and have a sturdy top
				// face to build on.
				if (!level.ensureCanWrite(groundPos)
						|| !ground.getFluidState().isEmpty()
						|| !ground.isFaceSturdy(level, groundPos, net.minecraft.core.Direction.UP)) {
					return null;
				}
				surface[index(dx)][index(dz)] = surfaceY;
				minimum = Math.min(minimum, surfaceY);
				maximum = Math.max(maximum, surfaceY);
			}
		}
		// Rejects uneven ground, sites too near the bottom of the world, and sites whose clearance
		// would reach the build limit.
		if (maximum - minimum > MAX_TERRAIN_STEP
				|| maximum < level.getMinY() + 2
				|| maximum + CLEARANCE >= level.getMaxY()) {
			return null;
		}
		for (int dx = -FOOTPRINT_RADIUS; dx <= FOOTPRINT_RADIUS; dx++) {
			for (int dz = -FOOTPRINT_RADIUS; dz <= FOOTPRINT_RADIUS; dz++) {
				if (!insideFootprint(dx, dz)) {
					continue;
				}
				int localSurface = surface[index(dx)][index(dz)];
				// Every block from the local surface up to maximum+3 must be dry and air or
				// replaceable, so lower columns are checked over a taller span; with maximum 66
				// and local 64 this is y 64 to 69.
				for (int y = localSurface; y <= maximum + CLEARANCE - 1; y++) {
					BlockPos space = new BlockPos(horizontalCenter.getX() + dx, y, horizontalCenter.getZ() + dz);
					BlockState state = level.getBlockState(space);
					if (!state.getFluidState().isEmpty() || (!state.isAir() && !state.canBeReplaced())) {
						return null;
					}
				}
			}
		}
		// The center's Y is the highest surface, so the floor sits at maximum-1 and the bowl at
		// maximum.
		return new Site(new BlockPos(horizontalCenter.getX(), maximum, horizontalCenter.getZ()), surface);
	}

	private void buildFoundationAndPath(WorldGenLevel level, RandomSource random, Site site) {
		BlockPos center = site.center();
		for (int dx = -FOOTPRINT_RADIUS; dx <= FOOTPRINT_RADIUS; dx++) {
			for (int dz = -FOOTPRINT_RADIUS; dz <= FOOTPRINT_RADIUS; dz++) {
				if (!isRitualSurface(dx, dz)) {
					continue;
				}
				BlockPos floor = center.offset(dx, -1, dz);
				// Clears the four blocks from center level upward so nothing replaceable stays
				// standing on the new floor.
				clearColumn(level, floor.above());
				int localSurface = site.surfaceY(dx, dz);
				// Fills with tuff up to just under the floor: with maximum 66 and local surface
				// 64, tuff goes at 64 and the floor at 65. Where the local surface equals the
				// maximum the loop is empty and the floor replaces the ground block.
				for (int y = center.getY() - 2; y >= localSurface; y--) {
					setBlock(level, new BlockPos(floor.getX(), y, floor.getZ()), Blocks.TUFF.defaultBlockState());
				}
				setBlock(level, floor, ancientSurface(random, dx, dz));
			}
		}
		// Runs after the loop so the dais center ends up chiseled tuff whatever ancientSurface
		// chose there.
		setBlock(level, center.below(), Blocks.CHISELED_TUFF.defaultBlockState());
	}

	private void placeFocalRite(WorldGenLevel level, RandomSource random, Site site) {
		BlockPos center = site.center();
		setBlock(level, center, ModBlocks.VEILED_OFFERING_BOWL.defaultBlockState());
		// Candles stand on the diagonal plinth cells at (±3, ±3), each with 1 to 3 lit red
		// candles.
		for (int[] offset : CANDLE_OFFSETS) {
			BlockPos candlePos = center.offset(offset[0], 0, offset[1]);
			BlockState candle = Blocks.DYED_CANDLE.red().defaultBlockState()
					.setValue(CandleBlock.CANDLES, 1 + random.nextInt(3))
					.setValue(CandleBlock.LIT, true);
			setBlock(level, candlePos, candle);
		}
		for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.Plane.HORIZONTAL) {
			// Markers stand at the four path ends, five blocks out along each axis, on floor laid
			// by the previous step.
			BlockPos marker = center.relative(direction, FOOTPRINT_RADIUS);
			setBlock(level, marker, Blocks.TUFF_BRICK_WALL.defaultBlockState());
			setBlock(level, marker.above(), Blocks.IRON_CHAIN.defaultBlockState());
		}
	}

	private static final int[][] CANDLE_OFFSETS = {{3, 3}, {-3, 3}, {-3, -3}, {3, -3}};

	private static BlockState ancientSurface(RandomSource random, int dx, int dz) {
		// Axis cells form the cross-shaped path: 1 in 7 is tuff bricks, the rest polished tuff.
		if (dx == 0 || dz == 0) {
			return random.nextInt(7) == 0 ? Blocks.TUFF_BRICKS.defaultBlockState() : Blocks.POLISHED_TUFF.defaultBlockState();
		}
		// Off the axes: mud bricks 2 in 10, mossy cobblestone 1, tuff bricks 3, polished tuff 4.
		return switch (random.nextInt(10)) {
			case 0, 1 -> Blocks.MUD_BRICKS.defaultBlockState();
			case 2 -> Blocks.MOSSY_COBBLESTONE.defaultBlockState();
			case 3, 4, 5 -> Blocks.TUFF_BRICKS.defaultBlockState();
			default -> Blocks.POLISHED_TUFF.defaultBlockState();
		};
	}

	private void clearColumn(WorldGenLevel level, BlockPos base) {
		for (int y = 0; y < CLEARANCE; y++) {
			BlockPos pos = base.above(y);
			BlockState state = level.getBlockState(pos);
			if (!state.isAir()) {
				setBlock(level, pos, Blocks.AIR.defaultBlockState());
			}
		}
	}

	private static boolean isRitualSurface(int dx, int dz) {
		// Floor cells are the 3x3 dais, a ring where dx²+dz² runs from 19 to 25 ((4, 2) gives 20),
		// both axes, and the four candle plinths at (±3, ±3), which give 18 and so sit just inside
		// the ring.
		int radiusSqr = dx * dx + dz * dz;
		boolean dais = Math.abs(dx) <= 1 && Math.abs(dz) <= 1;
		boolean ring = radiusSqr >= 19 && radiusSqr <= 25;
		boolean path = (dx == 0 && Math.abs(dz) <= FOOTPRINT_RADIUS) || (dz == 0 && Math.abs(dx) <= FOOTPRINT_RADIUS);
		boolean candlePlinth = Math.abs(dx) == 3 && Math.abs(dz) == 3;
		return dais || ring || path || candlePlinth;
	}

	private static boolean insideFootprint(int dx, int dz) {
		return dx * dx + dz * dz <= FOOTPRINT_RADIUS * FOOTPRINT_RADIUS;
	}

	private static int index(int coordinate) {
		return coordinate + FOOTPRINT_RADIUS;
	}

	private static void spawnChorus(WorldGenLevel level, RandomSource random, Site site) {
		BlockPos center = site.center();
		// Spawns 2 to 4 witnesses, starting at a random cardinal slot and walking round the four
		// slots, so no slot is used twice.
		int witnesses = 2 + random.nextInt(3);
		int first = random.nextInt(WITNESS_OFFSETS.length);
		for (int i = 0; i < witnesses; i++) {
			int[] offset = WITNESS_OFFSETS[(first + i) % WITNESS_OFFSETS.length];
			BlockPos spawnPos = center.offset(offset[0], 0, offset[1]);
			// A slot without room is skipped without retrying, so fewer witnesses may appear.
			if (!hasWitnessSpace(level, spawnPos)) {
				continue;
			}
			VeiledWitnessEntity witness = ModEntities.VEILED_WITNESS.create(level.getLevel(), EntitySpawnReason.STRUCTURE);
			if (witness == null) {
				continue;
			}
			witness.snapTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, 0.0f, 0.0f);
			witness.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos), EntitySpawnReason.STRUCTURE, null);
			// Kept from despawning and tied to the center with a range of 9.
			witness.setPersistenceRequired();
			witness.setHomeTo(center, 9);
			double lookX = center.getX() + 0.5 - witness.getX();
			double lookZ = center.getZ() + 0.5 - witness.getZ();
			// Yaw 0 faces +Z. A witness at offset (3, 0) gets lookX -3 and lookZ 0, so atan2(3, 0)
			// gives 90 degrees, facing -X toward the center.
			float yaw = (float) Math.toDegrees(Math.atan2(-lookX, lookZ));
			witness.setYRot(yaw);
			witness.yBodyRot = yaw;
			witness.yHeadRot = yaw;
			level.addFreshEntityWithPassengers(witness);
		}
	}

	private static boolean hasWitnessSpace(WorldGenLevel level, BlockPos pos) {
		// Needs a sturdy top face beneath, which the path floor provides, and air from pos up
		// through pos+3.
		if (!level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), net.minecraft.core.Direction.UP)) {
			return false;
		}
		for (int y = 0; y <= 3; y++) {
			if (!level.getBlockState(pos.above(y)).isAir()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Path cells three blocks out along each axis, between the dais and the ring.
	 */
	private static final int[][] WITNESS_OFFSETS = {{3, 0}, {0, 3}, {-3, 0}, {0, -3}};

	/**
	 * Pairs the chosen center with the surveyed heights, read back by offset through the same
	 * index mapping.
	 */
	private record Site(BlockPos center, int[][] surface) {
		private int surfaceY(int dx, int dz) {
			return surface[index(dx)][index(dz)];
		}
	}
}
