// Stand-in for Minecraft's LightCoordsUtil: packed light values (no lighting is simulated: always full bright).
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class LightCoordsUtil {
    public static int getLightCoords(BlockGetter level, BlockPos pos) {
        return 15 << 20 | 15 << 4;
    }

    public static int lightCoordsWithEmission(int packed, int emission) {
        int block = Math.max((packed >> 4) & 0xF, emission);
        return (packed & 0xFFFF0000) | block << 4;
    }
}
