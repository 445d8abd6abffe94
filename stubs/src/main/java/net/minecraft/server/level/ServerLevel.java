// Stand-in for Minecraft's ServerLevel: a Level owned by the server; its day time follows the server's clock, random ticks reach the block map.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;

/**
 * Day time and random block ticks follow the server, but particles, difficulty, the spawn point
 * and forced chunks are fixed or inert here.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    /** Each block has this chance in 4096 per tick to get a random tick (vanilla's 3 per 16x16x16 section). */
    private static final int RANDOM_TICKS_PER_4096 = 3;

    private final MinecraftServer server;
    private final ChunkSource chunkSource = new ChunkSource();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final StructureManager structureManager = new StructureManager();
    private final PoiManager poiManager = new PoiManager();
    private final Set<Long> forcedChunks = new HashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension);
        this.server = server;
        // Registers the level's clock with the server's clock manager, which then advances it each server tick.
        dimensionType().defaultClock().ifPresent(clock -> server.clockManager().setTotalTicks(clock, server.clockManager().getTotalTicks(clock)));
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // A default instance whatever the position, where Minecraft builds it from the level's
        // difficulty, day time and moon brightness.
        return new DifficultyInstance();
    }

    @Override
    public List<ServerPlayer> players() {
        return playersOf(ServerPlayer.class);
    }

    @Override
    public long getDayTime() {
        Holder<WorldClock> clock = dimensionType().defaultClock().orElse(null);
        return clock == null ? super.getDayTime() : server.clockManager().getTotalTicks(clock);
    }

    @Override
    public void setDayTime(long dayTime) {
        super.setDayTime(dayTime);
        dimensionType().defaultClock().ifPresent(clock -> server.clockManager().setTotalTicks(clock, dayTime));
    }

    /** Adds the entity as a freshly spawned one, asking ALLOW_LOAD first and firing ENTITY_LOAD after. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!ServerEntityEvents.ALLOW_LOAD.invoker().allowLoad(entity, this, null, false) || !super.addFreshEntity(entity)) {
            return false;
        }
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        // Everyone in a level of this size sees everything in it, so tracking starts at once both ways.
        for (Entity other : getAllEntities()) {
            if (other != entity && entity instanceof ServerPlayer player) EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(other, player);
            if (other != entity && other instanceof ServerPlayer player) EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(entity, player);
        }
        return true;
    }

    @Override
    protected void entityLeft(Entity entity) {
        ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
    }

    /** One tick of the level (times and entities), then random ticks for the blocks in the map. */
    @Override
    public void tick() {
        super.tick();
        for (Map.Entry<BlockPos, BlockState> entry : blockEntries()) {
            BlockState state = entry.getValue();
            if (state.isRandomlyTicking() && getRandom().nextInt(4096) < RANDOM_TICKS_PER_4096 && getBlockState(entry.getKey()) == state) {
                state.randomTick(this, entry.getKey(), getRandom());
            }
        }
    }

    public Entity getEntityInAnyDimension(UUID uuid) {
        Entity here = getEntity(uuid);
        if (here != null) {
            return here;
        }
        for (ServerLevel level : server.getAllLevels()) {
            Entity there = level == this ? null : level.getEntity(uuid);
            if (there != null) {
                return there;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByUUID(UUID uuid) {
        return super.getPlayerByUUID(uuid) instanceof ServerPlayer player ? player : null;
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        // No particle packet goes out and 0 players are reported, where Minecraft returns how many
        // players received it.
        return 0;
    }

    public <T extends ParticleOptions> int sendParticles(T particle, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z,
                                                         int count, double xDist, double yDist, double zDist, double speed) {
        return 0;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter, boolean alwaysShow,
                                                             double x, double y, double z, int count,
                                                             double xDist, double yDist, double zDist, double speed) {
        // Always false, as nothing is sent to the player.
        return false;
    }

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    /** The world spawn: the surface above 0, 0. */
    public LevelData.RespawnData getRespawnData() {
        // Minecraft reads the spawn kept in the level data instead.
        return new LevelData.RespawnData(getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, new BlockPos(0, 0, 0)), 0.0F, 0.0F);
    }

    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        // Only records the chunk in a set, with x in the high half (the reverse of
        // ChunkPos.asLong), so chunk 1, 2 gives 0x0000000100000002; no chunk is loaded or kept
        // ticking.
        long key = ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    /** No villages exist here. */
    public boolean isCloseToVillage(BlockPos pos, int sections) {
        return false;
    }
}
