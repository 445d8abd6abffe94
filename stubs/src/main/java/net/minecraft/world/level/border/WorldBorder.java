// Stand-in for Minecraft's WorldBorder: the fixed vanilla limit of 29,999,984 blocks from the centre.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private static final int LIMIT = 29_999_984;

    public boolean isWithinBounds(BlockPos pos) {
        return Math.abs(pos.getX()) < LIMIT && Math.abs(pos.getZ()) < LIMIT;
    }
}
