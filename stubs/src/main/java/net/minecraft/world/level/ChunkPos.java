// Stand-in for Minecraft's ChunkPos: a 16x16 chunk column's coordinates.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public record ChunkPos(int x, int z) {
    public ChunkPos(BlockPos pos) {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public static ChunkPos containing(BlockPos pos) {
        return new ChunkPos(pos);
    }

    public BlockPos getMiddleBlockPosition(int y) {
        // Offset 8 here; Minecraft's middle block is at offset 7.
        return new BlockPos((x << 4) + 8, y, (z << 4) + 8);
    }
}
