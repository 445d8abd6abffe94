// Stand-in for Minecraft's Level: plain state (times, dimension, entities, a block map defaulting to air, attachments); sounds and particles are inert.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor, AttachmentTarget {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    /** The clock the overworld's days follow; the server's clock manager keeps its total. */
    protected static final Holder<WorldClock> OVERWORLD_CLOCK = Holder.direct(new WorldClock());
    private static final Holder<Biome> PLAINS = Registry.registerForHolder(
            MappedRegistry.byName(Identifier.withDefaultNamespace("worldgen/biome")), Biomes.PLAINS, new Biome());
    /** Where an empty column's surface is taken to be. */
    private static final int EMPTY_SURFACE_Y = 64;

    private final boolean clientSide;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RandomSource random = RandomSource.create();
    private final DamageSources damageSources = new DamageSources();
    private final WorldBorder worldBorder = new WorldBorder();
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    private long gameTime;
    private long dayTime;

    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    /** Per column (x, z), the heights that hold a non-air block. */
    private final Map<Long, TreeSet<Integer>> columns = new HashMap<>();
    /** Positions of blocks that give light, with their light level. */
    private final Map<BlockPos, Integer> lights = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final List<RecordedExplosion> explosions = new ArrayList<>();

    /** An explosion that was asked for; nothing is broken or hurt by it. */
    public record RecordedExplosion(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
    }

    protected Level(boolean clientSide, ResourceKey<Level> dimension) {
        this.clientSide = clientSide;
        this.dimension = dimension;
        boolean overworld = dimension.equals(OVERWORLD);
        // Every dimension but the nether gets sky light here, the End included, which has none in
        // Minecraft.
        this.dimensionType = new DimensionType(!dimension.equals(NETHER), overworld ? Optional.of(OVERWORLD_CLOCK) : Optional.empty());
    }

    @Override
    public Map<AttachmentType<?>, Object> attachmentMap() {
        return attachments;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public Holder<DimensionType> dimensionTypeRegistration() {
        return Holder.direct(dimensionType);
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public MinecraftServer getServer() {
        // Always null here, so this level never reaches a server; a Minecraft level on the server
        // side answers its server.
        return null;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    // --- time ---------------------------------------------------------------------------------

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** The overworld's day time; a level on its own answers its own. */
    public long getOverworldClockTime() {
        MinecraftServer server = getServer();
        Level overworld = server == null ? null : server.overworld();
        return overworld == null || overworld == this ? getDayTime() : overworld.getDayTime();
    }

    /** One tick: game and day time advance, then every entity still in this level ticks; removed ones are dropped. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (isHere(entity)) {
                entity.tick();
            }
        }
        entities.values().removeIf(entity -> {
            if (isHere(entity)) return false;
            entityLeft(entity);
            return true;
        });
    }

    /** Called when a removed entity is dropped from this level. */
    protected void entityLeft(Entity entity) {
    }

    public boolean isBrightOutside() {
        long time = Math.floorMod(getDayTime(), 24_000L);
        return dimensionType.hasSkyLight() && !dimension.equals(END) && (time < 13_000L || time >= 23_000L);
    }

    public boolean isDarkOutside() {
        return !isBrightOutside();
    }

    @Override
    public int getSkyDarken() {
        // Only 0 or 11 here; in Minecraft the darkening rises and falls gradually with the time of
        // day and with rain and thunder.
        return isBrightOutside() ? 0 : 11;
    }

    public boolean isRaining() {
        // Always false here; in Minecraft this follows the level's rain level.
        return false;
    }

    public boolean isRainingAt(BlockPos pos) {
        return false;
    }

    // --- blocks -------------------------------------------------------------------------------

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Puts the state into the block map (air clears the cell); answers whether anything changed. Neighbours are not updated. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Positions outside getMinY to getMaxY are stored too, whereas Minecraft refuses a block
        // outside the build height and answers false.
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) {
            return false;
        }
        long column = columnKey(key.getX(), key.getZ());
        if (state.isAir()) {
            blocks.remove(key);
            TreeSet<Integer> heights = columns.get(column);
            if (heights != null) {
                heights.remove(key.getY());
                if (heights.isEmpty()) {
                    columns.remove(column);
                }
            }
        } else {
            blocks.put(key, state);
            columns.computeIfAbsent(column, c -> new TreeSet<>()).add(key.getY());
        }
        int light = state.getLightEmission();
        if (light > 0) {
            lights.put(key, light);
        } else {
            lights.remove(key);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    /** Replaces the block by the fluid it held (a waterlogged block leaves water), else air. */
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, leftBehind(getBlockState(pos)), 3);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null, 512);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        return destroyBlock(pos, dropBlock, breaker, 512);
    }

    /** Clears the block like removeBlock; no drops are made. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        return setBlock(pos, leftBehind(state), 3);
    }

    private static BlockState leftBehind(BlockState state) {
        FluidState fluid = state.getFluidState();
        // A water or lava block itself becomes air here; Minecraft puts back the fluid's own
        // block, so a water source left behind stays water.
        if (fluid.isEmpty() || state.is(Blocks.WATER) || state.is(Blocks.LAVA)) {
            return Blocks.AIR.defaultBlockState();
        }
        return (fluid.getType() == net.minecraft.world.level.material.Fluids.LAVA ? Blocks.LAVA : Blocks.WATER).defaultBlockState();
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    public void scheduleTick(BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {
    }

    public boolean isLoaded(BlockPos pos) {
        return pos.getY() >= getMinY() && pos.getY() <= getMaxY();
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        // Every chunk counts as present here, so only the height range limits isLoaded.
        return true;
    }

    public boolean hasChunksAt(int minX, int minZ, int maxX, int maxZ) {
        return true;
    }

    @Override
    public int getMinY() {
        // These are the overworld's limits, applied to every dimension here; in Minecraft the
        // nether and the End run from y 0 to 255.
        return -64;
    }

    @Override
    public int getMaxY() {
        return 319;
    }

    @Override
    public int getSeaLevel() {
        // Also fixed for every dimension here; the nether's sea level is 32 in Minecraft.
        return 63;
    }

    /** One above the highest block in the column, or 64 when the column is empty. */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored: every non-air block counts, whereas Minecraft's types
        // skip some blocks, such as leaves for MOTION_BLOCKING_NO_LEAVES.
        TreeSet<Integer> heights = columns.get(columnKey(x, z));
        return heights == null ? EMPTY_SURFACE_Y : heights.last() + 1;
    }

    /** Above y 62 with no block overhead (in a dimension with sky light). */
    @Override
    public boolean canSeeSky(BlockPos pos) {
        if (!dimensionType.hasSkyLight() || pos.getY() <= 62) {
            return false;
        }
        TreeSet<Integer> heights = columns.get(columnKey(pos.getX(), pos.getZ()));
        return heights == null || heights.last() < pos.getY();
    }

    /** Sky light is 15 where the sky is visible, else 0; block light falls off by one per block from each light source in the map. */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // Unlike Minecraft, sky light does not spread or dim under an overhang; a covered cell is
        // simply dark.
        if (layer == LightLayer.SKY) {
            return canSeeSky(pos) ? 15 : 0;
        }
        int best = 0;
        for (Map.Entry<BlockPos, Integer> light : lights.entrySet()) {
            BlockPos source = light.getKey();
            // Distance is counted in steps along the axes, and solid blocks in between do not stop
            // the light, unlike Minecraft's light, which opaque blocks stop.
            int distance = Math.abs(source.getX() - pos.getX()) + Math.abs(source.getY() - pos.getY()) + Math.abs(source.getZ() - pos.getZ());
            best = Math.max(best, light.getValue() - distance);
        }
        return best;
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        // The same plains biome at every position, unlike Minecraft.
        return PLAINS;
    }

    /** No cell the box touches holds a block with collision. */
    @Override
    public boolean noCollision(Entity entity, AABB box) {
        // Cells with collision count as full cubes here, and neither other entities nor the world
        // border are checked, as they are in Minecraft.
        return noBlockCollision(entity, box);
    }

    public boolean noCollision(AABB box) {
        return noBlockCollision(null, box);
    }

    public boolean noBlockCollision(Entity entity, AABB box) {
        int minX = (int) Math.floor(box.minX);
        int minY = (int) Math.floor(box.minY);
        int minZ = (int) Math.floor(box.minZ);
        int maxX = (int) Math.ceil(box.maxX) - 1;
        int maxY = (int) Math.ceil(box.maxY) - 1;
        int maxZ = (int) Math.ceil(box.maxZ) - 1;
        long cells = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        if (cells <= blocks.size()) {
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        if (getBlockState(new BlockPos(x, y, z)).hasCollision()) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            BlockPos pos = entry.getKey();
            if (pos.getX() >= minX && pos.getX() <= maxX && pos.getY() >= minY && pos.getY() <= maxY
                    && pos.getZ() >= minZ && pos.getZ() <= maxZ && entry.getValue().hasCollision()) {
                return false;
            }
        }
        return true;
    }

    /** A snapshot of the block map, for walking it while it changes. */
    protected List<Map.Entry<BlockPos, BlockState>> blockEntries() {
        return blocks.entrySet().stream().map(e -> Map.entry(e.getKey(), e.getValue())).toList();
    }

    private static long columnKey(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    // --- entities -----------------------------------------------------------------------------

    private boolean isHere(Entity entity) {
        return !entity.isRemoved() && entity.level() == this;
    }

    /** Adds the entity to this level (it must already have this level as its own). */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) {
            return false;
        }
        // Stored by id, so an entity with the same id replaces the old one; no UUID check is made,
        // while Minecraft's server level refuses an entity whose UUID is already present.
        entities.put(entity.getId(), entity);
        return true;
    }

    public Entity getEntity(int id) {
        Entity entity = entities.get(id);
        return entity != null && isHere(entity) ? entity : null;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : entities.values()) {
            if (isHere(entity) && entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    public Iterable<Entity> getAllEntities() {
        return entities.values().stream().filter(this::isHere).toList();
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity != except && isHere(entity) && entity.getBoundingBox().intersects(box) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            T cast = isHere(entity) && entity.getBoundingBox().intersects(box) ? test.tryCast(entity) : null;
            if (cast != null && predicate.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }

    /** Every entity of the tested kind in this level that passes the predicate, wherever it is. */
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            T cast = isHere(entity) ? test.tryCast(entity) : null;
            if (cast != null && predicate.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && isHere(entity) && entity.getBoundingBox().intersects(box)) {
                T cast = type.cast(entity);
                if (predicate.test(cast)) {
                    found.add(cast);
                }
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public List<? extends Player> players() {
        return playersOf(Player.class);
    }

    protected <P extends Player> List<P> playersOf(Class<P> type) {
        List<P> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && isHere(entity)) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    /** The closest non-spectator player within the distance (a negative distance means any). */
    public Player getNearestPlayer(Entity entity, double distance) {
        Player nearest = null;
        double best = distance < 0.0 ? Double.MAX_VALUE : distance * distance;
        for (Player player : players()) {
            double d = player.distanceToSqr(entity.getX(), entity.getY(), entity.getZ());
            if (!player.isSpectator() && d <= best) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    // --- effects: explosions are recorded, sounds and particles do nothing --------------------

    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        explosions.add(new RecordedExplosion(source, x, y, z, radius, interaction));
    }

    public List<RecordedExplosion> explosions() {
        return explosions;
    }

    public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {
    }

    public void playSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category, float volume, float pitch) {
    }

    public void playSound(Entity source, double x, double y, double z, Holder<SoundEvent> sound, SoundSource category, float volume, float pitch) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource category, float volume, float pitch, boolean distanceDelay) {
    }

    public void playLocalSound(Entity source, SoundEvent sound, SoundSource category, float volume, float pitch) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }
}
