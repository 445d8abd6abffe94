// Stand-in for Minecraft's WorldGenLevel: the level view handed to features and structure pieces.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface WorldGenLevel extends ServerLevelAccessor {
    /** Nothing here is limited to a generating region, so every position may be written. */
    default boolean ensureCanWrite(BlockPos pos) {
        return true;
    }
}
