// Stand-in for Minecraft's LevelAccessor: read and write access to a level's blocks, entities and random.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean addFreshEntity(Entity entity);

    RandomSource getRandom();

    MinecraftServer getServer();
}
