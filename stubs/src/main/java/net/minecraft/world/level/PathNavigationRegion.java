// Stand-in for Minecraft's PathNavigationRegion: a read-only view of a level's blocks between two corners, handed to path finding.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class PathNavigationRegion implements BlockGetter {
    private final Level level;

    /**
     * The corners are ignored here, so reads reach the whole level; Minecraft answers air outside
     * the chunks between them.
     */
    public PathNavigationRegion(Level level, BlockPos from, BlockPos to) {
        this.level = level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }
}
